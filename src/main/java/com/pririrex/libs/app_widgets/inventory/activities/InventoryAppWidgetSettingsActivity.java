/*
 * Edits one widget's inventory. The fragment set on the base class shows the slots. This activity
 * lists the chosen provider's launcher activities as icons that can be dragged. Slot changes
 * arrive as local broadcasts, and the receiver writes each one to the activities table at once: it
 * deletes the slot's row, then inserts a new row if the slot now holds an activity. OK stores the
 * theme index and the provider and refreshes the widget. Nothing in this class rolls back the slot
 * rows on Cancel.
 */
package com.pririrex.libs.app_widgets.inventory.activities;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pririrex.libs.app_db.providers.LauncherActivityProvider;
import com.pririrex.libs.app_widgets.inventory.R;
import com.pririrex.libs.app_widgets.inventory.fragments.InventoryAppWidgetFragment;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.receivers.InventoryAppWidgetProvider;
import com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;

/**
 * The inventory editor of one app widget: its slots, and the launcher activities that can be
 * dragged into them; each change of a slot is stored at once.
 */
public class InventoryAppWidgetSettingsActivity extends BaseActivityAppWidgetSettings {

    /**
     * Prefix for the broadcast action and extra keys below.
     */
    private static final String CLASSNAME = InventoryAppWidgetSettingsActivity.class.getName();

    /** Local broadcast of the editor: a slot was filled (with {@link #EXTRA_SLOT_INTENT}) or emptied. */
    public static final String ACTION_INVENTORY_VIEW_SLOT_CHANGED = CLASSNAME + ".INVENTORY_VIEW_SLOT_CHANGED";
    /** The slot's index. */
    public static final String EXTRA_SLOT_INDEX = CLASSNAME + ".SLOT_INDEX";
    /** The activity now in the slot (component and icon URI as data), absent when it was emptied. */
    public static final String EXTRA_SLOT_INTENT = CLASSNAME + ".SLOT_INTENT";

    /**
     * The component of the provider whose launcher activities are offered. onCreate takes the
     * widget's stored setting first, then the initial setting, then this app's
     * LauncherActivityProvider. OK saves it for the widget.
     */
    private ComponentName mLauncherActivityProvider;

    private final BroadcastReceiver mSlotChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing index becomes "-1". Both values are strings so they can serve as selection
            // arguments and as column values.
            final String slot = Integer.toString(intent.getIntExtra(EXTRA_SLOT_INDEX, -1));
            final String appWidgetId = Integer.toString(getAppWidgetId());
            final Uri uri = SimpleContract.getContentUri(context, InventoryAppWidgetActivitiesProvider.class,
                    InventoryAppWidgetActivities.class);
            // Deleting first means that refilling a slot replaces its row instead of adding a
            // second one. For an emptied slot this delete is the whole change.
            getContentResolver().delete(uri, InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID + "=? AND "
                    + InventoryAppWidgetActivities.COLUMN_ITEM_ORDER + "=?", new String[]{appWidgetId, slot});

            final Intent activity = intent.getParcelableExtra(EXTRA_SLOT_INTENT);
            // No intent, or one without a component, means the slot was emptied. The package and
            // class columns are not null, so no row is inserted.
            if (activity == null || activity.getComponent() == null) return;
            final ContentValues values = new ContentValues();
            values.put(InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID, appWidgetId);
            values.put(InventoryAppWidgetActivities.COLUMN_ITEM_ORDER, slot);
            values.put(InventoryAppWidgetActivities.COLUMN_PACKAGE, activity.getComponent().getPackageName());
            values.put(InventoryAppWidgetActivities.COLUMN_CLASS, activity.getComponent().getClassName());
            // The icon URI set as data in offerLauncherActivities. It may be null, which this
            // column allows.
            values.put(InventoryAppWidgetActivities.COLUMN_ICON_URI, activity.getDataString());
            getContentResolver().insert(uri, values);
        }
    };

    private final View.OnLongClickListener mOfferedActivityOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The clip item carries the icon's tag intent (component plus icon URI) and is
            // labelled with the slot-icon MIME type.
            v.startDrag(new ClipData(null, new String[]{InventoryAppWidgetTheme.MIMETYPE_SLOT_ICON},
                    new ClipData.Item((Intent) v.getTag())), new View.DragShadowBuilder(v), null, 0);
            // Returning true consumes the long click.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An index out of range, such as 5 with three themes or -1, falls back to theme 0.
        final InventoryAppWidgetTheme[] themes = InventoryAppWidgetTheme.getThemes(this);
        final int themeIndex = LibSettings.InventoryAppWidgets.getThemeIndex(this, getAppWidgetId());
        final Bundle fragmentArgs = new Bundle();
        fragmentArgs.putParcelable(InventoryAppWidgetFragment.EXTRA_INVENTORY_THEME,
                themes[themeIndex >= 0 && themeIndex < themes.length ? themeIndex : 0]);
        fragmentArgs.putInt(InventoryAppWidgetFragment.EXTRA_APP_WIDGET_ID, getAppWidgetId());
        // Set up before super.onCreate runs. The layout must hold the OK and Cancel buttons and
        // the launcher-activities group looked up below.
        assignIntentBuilder().setLayoutId(R.layout.iaw_f26c9f3d__activity__inventory_app_widget_settings)
                .setFragment(InventoryAppWidgetFragment.class, fragmentArgs);
        super.onCreate(savedInstanceState);
        // If the base class has already finished the activity, no views are touched and no
        // receiver is registered.
        if (isFinishing()) return;

        mLauncherActivityProvider = LibSettings.InventoryAppWidgets.getLauncherActivityProvider(this, getAppWidgetId());
        if (mLauncherActivityProvider == null)
            mLauncherActivityProvider = LibSettings.InventoryAppWidgets.getInitialLauncherActivityProvider(this);
        if (mLauncherActivityProvider == null)
            mLauncherActivityProvider = new ComponentName(this, LauncherActivityProvider.class);
        offerLauncherActivities();

        // Registered only after the early return, and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSlotChangedReceiver,
                new IntentFilter(ACTION_INVENTORY_VIEW_SLOT_CHANGED));
        findViewById(R.id.iaw_f26c9f3d__button__ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the index as it was read at start, not the clamped one used to pick the
                // theme. For example, a stored 5 with three themes shows theme 0 but stores 5
                // again.
                LibSettings.InventoryAppWidgets.setThemeIndex(InventoryAppWidgetSettingsActivity.this, getAppWidgetId(), themeIndex);
                LibSettings.InventoryAppWidgets.setLauncherActivityProvider(InventoryAppWidgetSettingsActivity.this,
                        getAppWidgetId(), mLauncherActivityProvider);
                // Runs after both settings are written, so the widget is redrawn with them.
                AppWidgetUtils.updateAppWidget(InventoryAppWidgetSettingsActivity.this,
                        InventoryAppWidgetProvider.class, getAppWidgetId());
                finishWithResultOk();
            }
        });
        findViewById(R.id.iaw_f26c9f3d__button__cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only finishes. Slot rows that the receiver already wrote stay as they are.
                finishWithResultCancelled();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops slot changes from reaching the table once the editor is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSlotChangedReceiver);
        super.onDestroy();
    }

    /**
     * Shows an icon for each launcher activity of the provider, to be dragged into a slot.
     */
    private void offerLauncherActivities() {
        final ViewGroup offered = (ViewGroup) findViewById(R.id.iaw_f26c9f3d__launcher_activities);
        // The URI is built from the authorities declared for the chosen provider component.
        final Uri uri = SimpleContract.getContentUri(SimpleProvider.getAuthorities(this, mLauncherActivityProvider),
                LauncherActivityProvider.LauncherActivities.class);
        final Cursor cursor = getContentResolver().query(uri, new String[]{LauncherActivityProvider.LauncherActivities.COLUMN_PACKAGE,
                LauncherActivityProvider.LauncherActivities.COLUMN_CLASS, LauncherActivityProvider.LauncherActivities.COLUMN_ICON_URI}, null, null, null);
        // Without a cursor the offered list stays empty.
        if (cursor == null) return;
        try {
            final int size = getResources().getDimensionPixelSize(R.dimen.iaw_f26c9f3d__icon_size);
            while (cursor.moveToNext()) {
                final Intent activity = new Intent().setClassName(cursor.getString(0), cursor.getString(1));
                // An empty or null icon URI leaves the data unset, and the icon then shows no
                // image.
                if (!TextUtils.isEmpty(cursor.getString(2))) activity.setData(Uri.parse(cursor.getString(2)));
                final ImageView icon = new ImageView(this);
                icon.setImageURI(activity.getData());
                // The tag is the intent that the long-click listener puts into the drag.
                icon.setTag(activity);
                icon.setOnLongClickListener(mOfferedActivityOnLongClickListener);
                // Each icon is a square of the icon-size dimension.
                offered.addView(icon, new ViewGroup.LayoutParams(size, size));
            }
        } finally {
            cursor.close();
        }
    }
}
