/*
 * Builds and pushes the views of inventory widgets, and removes a widget's stored data when it is
 * deleted. Each update picks the widget's stored theme, paints the theme's backgrounds, then reads
 * the widget's rows from the activities provider. For every row whose item order falls inside the
 * theme's slots, it fills that slot with the row's icon and a click that launches the row's
 * component through AppShortcutService. newAppWidgetsUpdater returns that per-widget work as a
 * Runnable instead of doing it in place. Deletion queues two separate batches, one for the
 * settings and one for the slot rows, because they live under different authorities.
 */
package com.pririrex.libs.app_widgets.inventory.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.providers.BaseAppWidgetProvider2;
import com.pririrex.libs.commons.services.AppShortcutService;
import com.pririrex.libs.commons.services.CPOExecutor;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.utils.CPOBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Inventory app widgets: each slot shows the icon of the activity stored for it, and a tap on the
 * slot starts that activity.
 */
public class InventoryAppWidgetProvider extends BaseAppWidgetProvider2 {

    /**
     * Log tag used when an icon cannot be loaded.
     */
    private static final String TAG = "InventoryAppWidget";

    /**
     * Deletes the widgets' settings and their slots' rows, one scheduled batch per provider.
     */
    @Override
    protected void deleteAppWidgetsSettings(Context context, @NonNull int[] appWidgetIds) {
        // The slot rows' content URI. Its authority is reused for the second batch, so the row
        // deletions go to the provider that owns that table.
        final Uri rows = SimpleContract.getContentUri(context, InventoryAppWidgetActivitiesProvider.class,
                InventoryAppWidgetActivities.class);
        // The operations are split by the provider they target, because each batch below is given
        // a single authority.
        final List<ContentProviderOperation> settingsCpos = new ArrayList<>();
        final List<ContentProviderOperation> rowsCpos = new ArrayList<>();
        // Each id adds one settings delete and one row delete. For an empty array, both batches
        // are still scheduled with no operations.
        for (int id : appWidgetIds) {
            settingsCpos.add(LibSettings.InventoryAppWidgets.getCpoToDeleteSettings(context, id));
            // Matches on the widget id as a bound argument, so id 7 deletes every slot row of
            // widget 7 and no other widget's rows.
            rowsCpos.add(CPOBuilder.newDelete(rows, InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID + "=?",
                    new String[]{Integer.toString(id)}).build());
        }
        // The settings batch goes to the authority of the LibSettings provider.
        new CPOExecutor.Builder(context)
                .authority(SimpleProvider.getAuthorities(context, LibSettings.class))
                .addOperations(settingsCpos)
                .schedule();
        // The row batch goes to the activities provider's authority, taken from the URI built
        // above.
        new CPOExecutor.Builder(context)
                .authority(rows.getAuthority())
                .addOperations(rowsCpos)
                .schedule();
    }

    /**
     * The ids are captured by the Runnable and updated one by one, in array order, whenever the
     * caller runs it.
     */
    @Override
    protected Runnable newAppWidgetsUpdater(final Context context, @NonNull final int[] appWidgetIds) {
        return new Runnable() {
            @Override
            public void run() {
                for (int id : appWidgetIds)
                    updateAppWidget(context, id);
            }
        };
    }

    /**
     * Builds a complete RemoteViews from scratch and replaces the widget's views with it. Any slot
     * not set here shows the layout's default image and has no click.
     */
    private static void updateAppWidget(Context context, int appWidgetId) {
        // The theme is picked as the editor picks it.
        final InventoryAppWidgetTheme[] themes = InventoryAppWidgetTheme.getThemes(context);
        final int themeIndex = LibSettings.InventoryAppWidgets.getThemeIndex(context, appWidgetId);
        // A stored index outside the list falls back to the first theme; with 3 themes, an index
        // of -1 or 5 gives theme 0.
        final InventoryAppWidgetTheme theme = themes[themeIndex >= 0 && themeIndex < themes.length ? themeIndex : 0];

        final RemoteViews views = new RemoteViews(context.getPackageName(), theme.appWidgetLayoutRes);
        // setInt calls the named setter on the remote view, here to set the content view's
        // background resource.
        views.setInt(theme.contentViewId, AppWidgetUtils.METHOD_NAME_setBackgroundResource, theme.backgroundRes);
        // Every slot's container gets its background, whether or not a row fills it.
        for (InventoryAppWidgetTheme.Slot slot : theme.slots)
            views.setInt(slot.containerId, AppWidgetUtils.METHOD_NAME_setBackgroundResource, slot.backgroundRes);

        // Empty slots keep the layout's empty image and no click.
        final Cursor cursor = context.getContentResolver().query(
                SimpleContract.getContentUri(context, InventoryAppWidgetActivitiesProvider.class,
                        InventoryAppWidgetActivities.class),
                new String[]{InventoryAppWidgetActivities.COLUMN_ITEM_ORDER, InventoryAppWidgetActivities.COLUMN_PACKAGE,
                        InventoryAppWidgetActivities.COLUMN_CLASS, InventoryAppWidgetActivities.COLUMN_ICON_URI},
                InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID + "=?", new String[]{Integer.toString(appWidgetId)}, null);
        // If the query returns null, no slot is filled, but the widget is still updated below, so
        // the theme change still applies.
        if (cursor != null) {
            try {
                // Columns are read by their position in the projection: 0 is the item order, 1 the
                // package, 2 the class, 3 the icon URI. Reordering the projection breaks these
                // reads.
                while (cursor.moveToNext()) {
                    // As in the editor, rows beyond the theme's slots are not shown.
                    if (cursor.getInt(0) >= theme.slots.length)
                        continue;
                    // The row's item order is used directly as the index of its slot.
                    final InventoryAppWidgetTheme.Slot slot = theme.slots[cursor.getInt(0)];

                    // The home screen cannot open the app's icon files, so the icon goes as a bitmap.
                    final Bitmap icon = loadIcon(context, cursor.getString(3));
                    // If the icon fails to load, the layout's image stays, but the click below is
                    // still set.
                    if (icon != null)
                        views.setImageViewBitmap(slot.slotId, icon);

                    final Intent intent = AppShortcutService.newIntentToLaunchAppShortcut(context,
                            new ComponentName(cursor.getString(1), cursor.getString(2)));
                    // From Android O on, the service is started as a foreground service; older
                    // versions use a plain service start. Both use request code 0 with
                    // FLAG_UPDATE_CURRENT.
                    views.setOnClickPendingIntent(slot.containerId, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                            : PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
            } finally {
                // Closing in finally releases the cursor even if building a slot throws.
                cursor.close();
            }
        }

        // Pushed even when no rows were found, so the theme and backgrounds are always applied.
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }

    /**
     * Returns null for a null or empty URI, and for any failure while opening or decoding the
     * file.
     */
    @Nullable
    private static Bitmap loadIcon(Context context, @Nullable String iconUri) {
        if (TextUtils.isEmpty(iconUri))
            return null;
        // try-with-resources closes the stream whether or not decoding succeeds.
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(iconUri))) {
            return BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            // Catching Throwable also covers errors such as running out of memory on a large
            // image. The widget then keeps its default image.
            Log.e(TAG, t.getMessage(), t);
            return null;
        }
    }
}
