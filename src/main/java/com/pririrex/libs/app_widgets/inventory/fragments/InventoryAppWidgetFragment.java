/*
 * Shows an inventory-style app widget whose slot layout comes from a parcelable theme kept in the
 * fragment arguments, and lets the user rearrange slot icons by drag and drop. The arguments
 * bundle is the shared state: the setters fill it, and onViewCreated, onActivityCreated, the
 * listeners and the receiver read the theme, slot intents and widget id back from it. When a
 * widget id is present, a cursor loader queries the activities provider for that widget's rows,
 * and changeCursorData turns them into slot intents indexed by item order; a local broadcast can
 * also replace them. Each path ends in updateSlotsIcons, which paints the image views. Drops are
 * not applied here; they are reported as slot-changed local broadcasts.
 */
package com.pririrex.libs.app_widgets.inventory.fragments;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.pririrex.libs.app_widgets.inventory.R;
import com.pririrex.libs.app_widgets.inventory.activities.InventoryAppWidgetSettingsActivity;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities;
import com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme;
import com.pririrex.libs.commons.utils.Views;

import bratania.android.fad7.Fad7;
import bratania.android.res.Ids;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;

/**
 * Common fragment for displaying app widgets.
 */
public class InventoryAppWidgetFragment extends Fad7
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Prefix for every extra and action key below, so the keys are unique to this class.
     */
    private static final String CLASSNAME = "com.pririrex.libs.app_widgets.inventory.fragments.InventoryAppWidgetFragment";

    /**
     * Extra.
     * Type: {@link InventoryAppWidgetTheme}
     */
    public static final String EXTRA_INVENTORY_THEME = CLASSNAME + ".INVENTORY_THEME";
    /**
     * Extra.
     * Type: <code>Intent[]</code>
     */
    public static final String EXTRA_SLOTS_ICONS = CLASSNAME + ".SLOTS_ICONS";
    /**
     * Extra.
     * Type: <code>int</code>
     */
    public static final String EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID";

    /**
     * Broadcast action.
     * Extra: {@link #EXTRA_SLOTS_ICONS}
     */
    public static final String ACTION_UPDATE_SLOTS_ICONS = CLASSNAME + ".UPDATE_SLOTS_ICONS";

    /**
     * Key put on the dragged slot intent with the index it was lifted from; the drag listener
     * itself reads the source index from the drag's local state instead.
     */
    private static final String EXTRA_SOURCE_INDEX = CLASSNAME + ".SOURCE_INDEX";

    /**
     * Set inventory theme.
     *
     * @param inventoryTheme the theme.
     * @param <T>            the class of this fragment.
     * @return this.
     */
    public <T extends InventoryAppWidgetFragment> T setInventoryTheme(
            @NonNull InventoryAppWidgetTheme inventoryTheme) {
        // Writes into the arguments bundle rather than a field, so the value survives fragment
        // recreation and is read back in onViewCreated; the unchecked generic cast returns this
        // typed as the caller's subclass for chaining.
        getArguments().putParcelable(EXTRA_INVENTORY_THEME, inventoryTheme);
        return (T) this;
    }

    /**
     * Set slots' icons.
     *
     * @param slotsIcons the icons.
     * @param <T>        the class of this fragment.
     * @return this.
     */
    public <T extends InventoryAppWidgetFragment> T setSlotsIcons(@Nullable Intent[] slotsIcons) {
        // A null array removes the key, so updateSlotsIcons takes its clear-all branch instead of
        // painting a stale array.
        if (slotsIcons != null)
            getArguments().putParcelableArray(EXTRA_SLOTS_ICONS, slotsIcons);
        else
            getArguments().remove(EXTRA_SLOTS_ICONS);

        return (T) this;
    }

    /**
     * Set app widget id.
     *
     * @param appWidgetId the ID.
     * @param <T>         the class of this fragment.
     * @return this.
     */
    public <T extends InventoryAppWidgetFragment> T setAppWidgetId(int appWidgetId) {
        // Only the presence of this key, not its value, decides in onActivityCreated whether the
        // loader starts.
        getArguments().putInt(EXTRA_APP_WIDGET_ID, appWidgetId);
        return (T) this;
    }

    /*
     * *********************************************************************
     *                              LIFECYCLE
     * *********************************************************************
     */

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle inState) {
        // The layout holds only a stub; the real widget layout is chosen from the theme in
        // onViewCreated.
        return inflater.inflate(R.layout.iaw_f26c9f3d__fragment__inventory_app_widget, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle inState) {
        super.onViewCreated(view, inState);
        //------------------------------------------------------------------------

        final InventoryAppWidgetTheme theme = getArguments().getParcelable(EXTRA_INVENTORY_THEME);

        //------------------------------------------------------------------------
        final ViewStub stub = (ViewStub) view.findViewById(R.id.iaw_f26c9f3d__stub);
        // The layout must be set before inflate; inflate replaces the stub and returns the
        // inflated root, so the lookups below search the theme's layout.
        stub.setLayoutResource(theme.appWidgetLayoutRes);
        //------------------------------------------------------------------------
        view = stub.inflate();
        final View content = view.findViewById(theme.contentViewId);
        content.setBackgroundResource(theme.backgroundRes);
        //------------------------------------------------------------------------
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        // Forces the content to wrap its slots instead of filling the fragment; views without
        // layout params are left as they are.
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            content.setLayoutParams(lp);
        }
        //------------------------------------------------------------------------
        mContainerViews = new View[theme.slots.length];
        // Both arrays are sized to the theme's slots, and index i in them and in the slot intent
        // array always means the same slot; the drag and long-click listeners rely on this to map
        // a view back to its index.
        mImageViews = new ImageView[theme.slots.length];
        for (int i = 0; i < theme.slots.length; i++) {
            mContainerViews[i] = view.findViewById(theme.slots[i].containerId);
            mContainerViews[i].setBackgroundResource(theme.slots[i].backgroundRes);
            // One listener instance serves every container; it identifies the slot by comparing
            // the view against mContainerViews.
            mContainerViews[i].setOnDragListener(mContainerViewsOnDragListener);
            //------------------------------------------------------------------------
            mImageViews[i] = (ImageView) view.findViewById(theme.slots[i].slotId);
            mImageViews[i].setOnLongClickListener(mImageViewsOnLongClickListener);
        }
        // Paints any icons already in the arguments, e.g. from setSlotsIcons or restored state,
        // before a loader result arrives.
        updateSlotsIcons();
    }

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);
        //------------------------------------------------------------------------
        LocalBroadcastManager
                .getInstance(getContext())
                .registerReceiver(mInternalReceiver, new IntentFilter(ACTION_UPDATE_SLOTS_ICONS));
        //------------------------------------------------------------------------
        if (getArguments().containsKey(EXTRA_APP_WIDGET_ID)) {
            // The loader id is kept in mIdLoaderData so the callbacks can tell their own loader
            // apart from any other on the same manager.
            mIdLoaderData = Ids.newUid();
            getLoaderManager().initLoader(mIdLoaderData, null, this);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onActivityCreated so the receiver stops repainting once
        // the fragment is destroyed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mInternalReceiver);
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle inState) {
        if (id == mIdLoaderData) {
            final Context context = getContext();
            final int appWidgetId = getArguments().getInt(EXTRA_APP_WIDGET_ID);
            // Queries the provider's activities table, restricted by a selection joining the
            // app-widget-id column, '=' and this widget's id; the projection holds the four
            // columns changeCursorData looks up by name.
            return new CursorLoader(
                    context,
                    SimpleContract.getContentUri(context,
                            InventoryAppWidgetActivitiesProvider.class,
                            InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities.class),
                    new String[]{
                            InventoryAppWidgetActivities.COLUMN_CLASS,
                            InventoryAppWidgetActivities.COLUMN_ICON_URI,
                            InventoryAppWidgetActivities.COLUMN_ITEM_ORDER,
                            InventoryAppWidgetActivities.COLUMN_PACKAGE},
                    Strings.join(InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID, '=', appWidgetId),
                    null,
                    null);
        }

        // Any other loader id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results from other loaders are ignored.
        if (loader.getId() == mIdLoaderData)
            changeCursorData(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A reset passes null, which clears the stored slot array and blanks every icon.
        if (loader.getId() == mIdLoaderData)
            changeCursorData(null);
    }

    /*
     * *********************************************************************
     *                              PRIVATE STUFF
     * *********************************************************************
     */

    private int mIdLoaderData;
    /**
     * Last delivered cursor, kept only so it can be closed when the next one arrives.
     */
    private Cursor mCursorData;

    private View[] mContainerViews;
    private ImageView[] mImageViews;

    private void updateSlotsIcons() {
        final InventoryAppWidgetTheme theme = getArguments().getParcelable(EXTRA_INVENTORY_THEME);
        final Parcelable[] slotsIcons = getArguments().getParcelableArray(EXTRA_SLOTS_ICONS);
        if (slotsIcons != null) {
            Intent icon;
            // Bounded by both lengths: with 4 theme slots and 6 icons only slots 0 to 3 are
            // painted; with 2 icons only slots 0 and 1 are touched and slots 2 and 3 keep their
            // current image.
            for (int i = 0; i < Math.min(theme.slots.length, slotsIcons.length); i++) {
                icon = (Intent) slotsIcons[i];
                // The intent's data URI is the icon image; a null entry or an intent without data
                // shows an empty slot.
                if (icon != null && icon.getData() != null)
                    mImageViews[i].setImageURI(icon.getData());
                else
                    mImageViews[i].setImageBitmap(null);
            }
        } else {
            // With no array at all, every slot is blanked.
            for (final ImageView imgView : mImageViews)
                imgView.setImageBitmap(null);
        }
    }

    /**
     * Handles drags over slot containers, sending slot-changed local broadcasts to
     * InventoryAppWidgetSettingsActivity.
     */
    private final View.OnDragListener mContainerViewsOnDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Returning false here means this view gets no further events for the drag, so
                    // only slot-icon drags highlight or drop on a slot.
                    return event.getClipDescription().hasMimeType(InventoryAppWidgetTheme.MIMETYPE_SLOT_ICON);

                case DragEvent.ACTION_DRAG_LOCATION:
                case DragEvent.ACTION_DRAG_ENTERED:
                    // The pressed state highlights the hovered slot; LOCATION keeps it set while
                    // the pointer moves inside.
                    v.setPressed(true);
                    return true;

                case DragEvent.ACTION_DROP:
                    final ClipData clipData = event.getClipData();
                    // Only single-item clips carrying an intent are acted on; any other drop just
                    // falls through to clear the pressed state.
                    if (clipData.getItemCount() == 1) {
                        final Intent slotIntent = clipData.getItemAt(0).getIntent();
                        if (slotIntent != null) {
                            //this may be the slot that we are going to put it in
                            for (int i = 0; i < mContainerViews.length; i++) {
                                if (mContainerViews[i] == v) {
                                    //we've found the destination slot, is it the same as the source slot?
                                    final int sourceSlotIndex = event.getLocalState() instanceof Integer ? (Integer) event.getLocalState() : -1;
                                    // Dropping a slot back on itself sends nothing.
                                    if (sourceSlotIndex != i) {
                                        //destination slot != source slot
                                        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
                                        // A move from another slot sends two broadcasts: first the
                                        // source index alone, then the destination with the
                                        // intent. Dragging slot 1 onto slot 3 sends {index 1},
                                        // then {index 3, intent}.
                                        if (sourceSlotIndex >= 0)
                                            //-- MIGHT NEED TO UPDATE THE DATABASE
                                            lbm.sendBroadcast(new Intent(InventoryAppWidgetSettingsActivity.ACTION_INVENTORY_VIEW_SLOT_CHANGED)
                                                    .putExtra(InventoryAppWidgetSettingsActivity.EXTRA_SLOT_INDEX, sourceSlotIndex));
                                        lbm.sendBroadcast(new Intent(InventoryAppWidgetSettingsActivity.ACTION_INVENTORY_VIEW_SLOT_CHANGED)
                                                .putExtra(InventoryAppWidgetSettingsActivity.EXTRA_SLOT_INDEX, i)
                                                .putExtra(InventoryAppWidgetSettingsActivity.EXTRA_SLOT_INTENT, slotIntent));
                                        Views.shortVibrate(getContext());
                                    }
                                    // This break leaves only the for loop; execution then falls
                                    // through to the pressed-state reset below.
                                    break;
                                }
                            }
                        }
                    }
                    // no break here
                case DragEvent.ACTION_DRAG_EXITED:
                    // Returning true from a drop marks it handled, so getResult is true in the
                    // DRAG_ENDED event that follows.
                    v.setPressed(false);
                    return true;

                case DragEvent.ACTION_DRAG_ENDED:
                    // A drag that started on one of these slots but ended without a handled drop
                    // sends the source index alone, the same message as the source half of a move.
                    if (!event.getResult() && event.getLocalState() instanceof Integer)
                        //-- MIGHT NEED TO UPDATE THE DATABASE
                        LocalBroadcastManager
                                .getInstance(getContext())
                                .sendBroadcast(
                                        new Intent(InventoryAppWidgetSettingsActivity.ACTION_INVENTORY_VIEW_SLOT_CHANGED)
                                                .putExtra(InventoryAppWidgetSettingsActivity.EXTRA_SLOT_INDEX,
                                                        (Integer) event.getLocalState()));
                    v.setPressed(false);
                    return true;
            }

            // All other drag actions are left unhandled.
            return false;
        }
    };

    /**
     * Starts a drag from a slot's image, using the slot's intent as the clip and its index as
     * local state.
     */
    private final View.OnLongClickListener mImageViewsOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            for (int i = 0; i < mImageViews.length; i++) {
                if (mImageViews[i] == v) {
                    //set up the view for dragging
                    final Parcelable[] slotsIcons = getArguments().getParcelableArray(EXTRA_SLOTS_ICONS);
                    // Only slots that hold an intent can be dragged; long clicks on empty slots
                    // are still consumed.
                    if (slotsIcons != null && i < slotsIcons.length && slotsIcons[i] != null) {
                        final ClipData clipData = new ClipData(null,
                                new String[]{InventoryAppWidgetTheme.MIMETYPE_SLOT_ICON},
                                new ClipData.Item(((Intent) slotsIcons[i])
                                        .putExtra(EXTRA_SOURCE_INDEX, i)));
                        // The index i becomes the drag's local state, read back by the drop and
                        // drag-ended handlers.
                        v.startDrag(clipData, new View.DragShadowBuilder(v), i, 0);
                        Views.shortVibrate(getContext());
                    }
                    break;
                }
            }

            // Every long click is reported as handled, whether or not a drag started.
            return true;
        }
    };

    private final BroadcastReceiver mInternalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Replaces the stored array and repaints; a broadcast without the extra stores null,
            // which clears all icons.
            if (ACTION_UPDATE_SLOTS_ICONS.equals(action)) {
                getArguments().putParcelableArray(EXTRA_SLOTS_ICONS,
                        intent.getParcelableArrayExtra(EXTRA_SLOTS_ICONS));
                updateSlotsIcons();
            }
        }
    };

    /**
     * @param data the new cursor, can be <code>null</code>
     */
    private void changeCursorData(@Nullable Cursor data) {
        // The previous cursor is closed before the new one is kept.
        if (mCursorData != null)
            mCursorData.close();

        mCursorData = data;
        Intent[] slotsIcons = null;
        // A null or empty cursor leaves slotsIcons null, which clears every slot.
        if (data != null && data.moveToFirst()) {
            final InventoryAppWidgetTheme theme = getArguments().getParcelable(EXTRA_INVENTORY_THEME);
            slotsIcons = new Intent[theme.slots.length];
            final int iconUriIndex = data.getColumnIndex(InventoryAppWidgetActivities.COLUMN_ICON_URI),
                    orderIndex = data.getColumnIndex(InventoryAppWidgetActivities.COLUMN_ITEM_ORDER),
                    pkgIndex = data.getColumnIndex(InventoryAppWidgetActivities.COLUMN_PACKAGE),
                    clsIndex = data.getColumnIndex(InventoryAppWidgetActivities.COLUMN_CLASS);
            String iconUri, pkg, cls;
            int order;
            do {
                iconUri = data.getString(iconUriIndex);
                order = data.getInt(orderIndex);
                pkg = data.getString(pkgIndex);
                cls = data.getString(clsIndex);
                // Item order is the slot index; rows with an order beyond the slot count are
                // skipped and a later row with the same order overwrites an earlier one. With 3
                // slots and rows ordered 0 and 2, slot 1 stays null.
                if (order < slotsIcons.length) {
                    slotsIcons[order] = new Intent().setClassName(pkg, cls);
                    // An empty icon URI gives an intent without data, so the slot is painted blank
                    // but can still be dragged.
                    if (!TextUtils.isEmpty(iconUri))
                        slotsIcons[order].setData(Uri.parse(iconUri));
                }
            } while (data.moveToNext());
            //no need to close cursor here, it gets closed on the next call of this method
        }

        // Stored in the arguments so the long-click listener and later repaints read the same
        // array.
        getArguments().putParcelableArray(EXTRA_SLOTS_ICONS, slotsIcons);
        updateSlotsIcons();
    }
}
