/*
 * Loads inventory widget themes from Android resources and passes them between processes as
 * Parcelables. getThemes reads an array of style ids once, parses each style and caches the
 * result. parse reads a theme style's layout, content view id and background, plus a reference to
 * an array of slot styles. Each slot style then becomes a Slot holding a slot view id, a container
 * view id and a background. Both classes write their fields to a Parcel in a fixed order, and
 * their CREATORs read them back in that same order.
 */
package com.pririrex.libs.app_widgets.inventory.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

import com.pririrex.libs.app_widgets.inventory.R;

public class InventoryAppWidgetTheme implements Parcelable {


    /**
     * <p>
     * What: Mimetype of inventory slot icons.
     * </p>
     * <p>
     * How: <code>cafd8269-f250-435a-a668-com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme/slot-icon</code>.
     * </p>
     */
    public static final String MIMETYPE_SLOT_ICON = "cafd8269-f250-435a-a668-f5ca9136a95b." + InventoryAppWidgetTheme.class.getName() + "/slot-icon";

    /**
     * Filled on the first getThemes call and never reset. Every later call returns this same array
     * instance, so any change a caller makes to it is seen by all callers.
     */
    private static InventoryAppWidgetTheme[] mThemes;

    @NonNull
    public static synchronized InventoryAppWidgetTheme[] getThemes(@NonNull Context context) {
        if (mThemes == null) {
            TypedArray arr = context.getResources()
                    .obtainTypedArray(R.array.iaw_f26c9f3d__inventory_app_widget__themes);
            mThemes = new InventoryAppWidgetTheme[arr.length()];
            for (int i = 0; i < arr.length(); i++)
                mThemes[i] = InventoryAppWidgetTheme.parse(context, arr.getResourceId(i, 0));
            arr.recycle();
        }

        return mThemes;
    }

    @NonNull
    public static InventoryAppWidgetTheme parse(@NonNull Context context, @StyleRes int styleId) {
        // Reads the theme attributes from the style itself. Any attribute the style does not set
        // makes the lookups below return 0.
        TypedArray theme = context.obtainStyledAttributes(styleId,
                R.styleable.Iaw_f26c9f3d__InventoryViewTheme);
        try {
            @LayoutRes
            int appWidgetLayoutRes
                    = theme.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewTheme_iaw_f26c9f3d__app_widget_layout, 0);
            @IdRes
            int contentViewId = theme.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewTheme_iaw_f26c9f3d__content_id, 0);
            @DrawableRes
            int backgroundRes = theme.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewTheme_iaw_f26c9f3d__background, 0);
            /*-
             * For arrays: typed array is array of "resource ID" so we need more tricky...
             */
            TypedArray typedArrSlots = context.getResources()
                    .obtainTypedArray(theme.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewTheme_iaw_f26c9f3d__slots, 0));
            // Sized from the referenced array, so a theme with N slot styles gets exactly N Slot
            // entries.
            Slot[] slots = new Slot[typedArrSlots.length()];
            try {
                for (int i = 0; i < typedArrSlots.length(); i++) {
                    // Each array entry is a style resource describing one slot, read with the slot
                    // attribute set.
                    TypedArray typedArrSlotEntry = context.obtainStyledAttributes(typedArrSlots.getResourceId(i, 0),
                            R.styleable.Iaw_f26c9f3d__InventoryViewSlot);
                    slots[i] = new Slot(typedArrSlotEntry.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewSlot_iaw_f26c9f3d__slot_id, 0),
                            typedArrSlotEntry.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewSlot_iaw_f26c9f3d__container_id, 0),
                            typedArrSlotEntry.getResourceId(R.styleable.Iaw_f26c9f3d__InventoryViewSlot_iaw_f26c9f3d__background, 0));
                    typedArrSlotEntry.recycle();
                }
            } finally {
                // The nested finally blocks recycle the slot array and then the theme attributes,
                // even when parsing throws.
                typedArrSlots.recycle();
            }

            return new InventoryAppWidgetTheme(appWidgetLayoutRes, contentViewId, backgroundRes, slots);
        } finally {
            theme.recycle();
        }
    }

    @LayoutRes
    public final int appWidgetLayoutRes;

    @IdRes
    public final int contentViewId;

    @DrawableRes
    public final int backgroundRes;

    @NonNull
    public final Slot[] slots;

    private InventoryAppWidgetTheme(@LayoutRes int appWidgetLayoutRes,
                                    @IdRes int contentViewId,
                                    @DrawableRes int backgroundRes,
                                    @NonNull Slot[] slots) {
        super();
        this.appWidgetLayoutRes = appWidgetLayoutRes;
        this.contentViewId = contentViewId;
        this.backgroundRes = backgroundRes;
        // The slots array is kept as passed in, so the parsed theme and its holder share one
        // array.
        this.slots = slots;
    }

    //-- CLASS Slot

    public static class Slot implements Parcelable {

        @IdRes
        public final int slotId;

        @IdRes
        public final int containerId;

        @DrawableRes
        public final int backgroundRes;

        private Slot(int slotId, int containerId, int backgroundRes) {
            super();
            this.slotId = slotId;
            this.containerId = containerId;
            this.backgroundRes = backgroundRes;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order here must match the readInt calls in CREATOR. Java evaluates those
            // arguments left to right, so they fill slotId, containerId and backgroundRes in turn.
            dest.writeInt(slotId);
            dest.writeInt(containerId);
            dest.writeInt(backgroundRes);
        }

        public static final Parcelable.Creator<Slot> CREATOR = new Parcelable.Creator<Slot>() {

            @Override
            public Slot createFromParcel(Parcel source) {
                return new Slot(source.readInt(), source.readInt(), source.readInt());
            }

            @Override
            public Slot[] newArray(int size) {
                return new Slot[size];
            }

        };// new Parcelable.Creator<Slot>() {

    }// public static class Slot implements Parcelable
    //-- END CLASS Slot

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three ints come before the slot array, and createFromParcel reads them in this same
        // order.
        dest.writeInt(appWidgetLayoutRes);
        dest.writeInt(contentViewId);
        dest.writeInt(backgroundRes);
        // Each Slot is written with its class name, so reading it back needs a class loader that
        // can find Slot.
        dest.writeParcelableArray(slots, 0);
    }

    public static final Parcelable.Creator<InventoryAppWidgetTheme> CREATOR = new Parcelable.Creator<InventoryAppWidgetTheme>() {

        @Override
        public InventoryAppWidgetTheme createFromParcel(Parcel source) {
            int appWidgetLayoutRes = source.readInt();
            int contentViewId = source.readInt();
            int backgroundRes = source.readInt();
            // The same order as writeToParcel: three ints, then the slots, read with the class
            // loader that knows Slot.
            Parcelable[] parcelables = source.readParcelableArray(Slot.class.getClassLoader());
            // readParcelableArray returns a Parcelable[], which cannot be cast to Slot[], so the
            // elements are copied into a new Slot[] one by one.
            Slot[] slots = new Slot[parcelables.length];
            for (int i = 0; i < parcelables.length; i++)
                slots[i] = (Slot) parcelables[i];
            return new InventoryAppWidgetTheme(appWidgetLayoutRes, contentViewId, backgroundRes, slots);
        }

        @Override
        public InventoryAppWidgetTheme[] newArray(int size) {
            return new InventoryAppWidgetTheme[size];
        }

    };// public static final Creator<InventoryAppWidgetTheme> CREATOR

}
