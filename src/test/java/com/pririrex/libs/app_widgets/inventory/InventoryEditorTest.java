/*
 * Tests the inventory widget's editor, the placed widget, and the deletion of its settings. Slot
 * contents live as rows in InventoryAppWidgetActivitiesProvider, keyed by widget id and
 * item_order, and the slot helpers read them back. Drags are simulated on slot containers by first
 * sending ACTION_DRAG_STARTED and then the real event. The settle helper waits after each drag
 * because the editor's effects are not visible at once. Launcher activities come from
 * LauncherActivitiesTest's helpers, so the editor's list and the icons reflect those
 * registrations.
 */
package com.pririrex.libs.app_widgets.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pririrex.libs.app_db.LauncherActivitiesTest;
import com.pririrex.libs.app_db.providers.LauncherActivityProvider;
import com.pririrex.libs.app_widgets.inventory.activities.InventoryAppWidgetSettingsActivity;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.receivers.InventoryAppWidgetProvider;
import com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme;
import com.pririrex.libs.commons.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import bratania.android.Services;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider.SimpleSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InventoryEditorTest {

    /**
     * A fixed widget id for the editor test, which opens the editor without placing a widget.
     */
    private static final int WIDGET = 7;
    private final Context context = RuntimeEnvironment.getApplication();
    private final Uri rows = SimpleContract.getContentUri(context, InventoryAppWidgetActivitiesProvider.class,
            InventoryAppWidgetActivities.class);
    /**
     * Index i in both arrays names slot i: images are read from the slot views, while drag events
     * go to their containers.
     */
    private final int[] slotIds = {R.id.iaw_f26c9f3d__slot_1, R.id.iaw_f26c9f3d__slot_2, R.id.iaw_f26c9f3d__slot_3, R.id.iaw_f26c9f3d__slot_4};
    private final int[] containerIds = {R.id.iaw_f26c9f3d__slot_container_1, R.id.iaw_f26c9f3d__slot_container_2,
            R.id.iaw_f26c9f3d__slot_container_3, R.id.iaw_f26c9f3d__slot_container_4};

    /**
     * Thirty rounds of idling and 10 ms sleeps give background work about 300 ms to post back to
     * the main thread; the budget is fixed and waits on no condition.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** @return the class in the widget's slot, or null */
    private String slot(int index) {
        return slot(WIDGET, index);
    }

    /**
     * selectionArgs must be strings, hence the "" + int. Only the first matching row is read, and
     * a slot with no row gives null.
     */
    private String slot(int widget, int index) {
        try (Cursor cursor = context.getContentResolver().query(rows, new String[]{"class"},
                "app_widget_id=? AND item_order=?", new String[]{"" + widget, "" + index}, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** @return whether the slot's image shows an icon */
    private boolean showsIcon(Activity activity, int slot) {
        Drawable icon = ((ImageView) activity.findViewById(slotIds[slot])).getDrawable();
        // An empty slot may hold no drawable or one that is not a bitmap; both count as no icon.
        return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null;
    }

    /**
     * sourceSlot becomes the drag's local state: null for an item dropped from the list, or an
     * Integer slot index for a move between slots.
     */
    private void drop(Activity activity, int slot, Object sourceSlot, Intent item) throws InterruptedException {
        ClipData data = new ClipData(null, new String[]{InventoryAppWidgetTheme.MIMETYPE_SLOT_ICON}, new ClipData.Item(item));
        dispatch(activity, slot, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(sourceSlot)
                .setClipDescription(data.getDescription()).setClipData(data).build());
    }

    /** Starts a drag on the slot's container, as the system does first, then hands it the event. */
    private void dispatch(Activity activity, int slot, DragEvent event) throws InterruptedException {
        View container = activity.findViewById(containerIds[slot]);
        // Android delivers later drag events only to views that accepted ACTION_DRAG_STARTED, so
        // the start has to come first. It carries only the slot-icon description, as the system's
        // start does.
        ClipData slotIcon = new ClipData(null, new String[]{InventoryAppWidgetTheme.MIMETYPE_SLOT_ICON}, new ClipData.Item(""));
        container.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(slotIcon.getDescription()).build());
        container.dispatchDragEvent(event);
        settle();
    }

    @Test
    public void theEditorShowsTheStoredIconsAndDragsFillMoveAndEmptySlots() throws Exception {
        // The SETTINGS icon is generated and its row inserted straight into slot 1, so the editor
        // must show it from storage.
        LauncherActivitiesTest.addLauncherActivity(LauncherActivitiesTest.SETTINGS);
        LauncherActivitiesTest.addLauncherActivity(LauncherActivitiesTest.NOTES);
        Uri icon = LauncherActivityProvider.generateActivityIcon(context, LauncherActivityProvider.class,
                LauncherActivitiesTest.SETTINGS.getPackageName(), LauncherActivitiesTest.SETTINGS.getClassName(), null);
        ContentValues stored = new ContentValues();
        stored.put("app_widget_id", WIDGET);
        stored.put("item_order", 1);
        stored.put("package", LauncherActivitiesTest.SETTINGS.getPackageName());
        stored.put("class", LauncherActivitiesTest.SETTINGS.getClassName());
        stored.put("icon_uri", icon.toString());
        context.getContentResolver().insert(rows, stored);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET);
        Activity activity = Robolectric.buildActivity(InventoryAppWidgetSettingsActivity.class, configure).setup().get();
        settle();
        assertTrue(showsIcon(activity, 1));
        assertFalse(showsIcon(activity, 0));
        // Each offered item's tag is its launch Intent. The loop steps past SETTINGS whatever the
        // list order, so notes ends as the first other entry.
        ViewGroup offered = (ViewGroup) activity.findViewById(R.id.iaw_f26c9f3d__launcher_activities);
        Intent notes = (Intent) offered.getChildAt(0).getTag();
        for (int i = 0; notes.getComponent().equals(LauncherActivitiesTest.SETTINGS); i++)
            notes = (Intent) offered.getChildAt(i + 1).getTag();

        // A drop from the list (null local state) fills slot 2 with that class.
        drop(activity, 2, null, notes);
        assertEquals(notes.getComponent().getClassName(), slot(2));
        assertTrue(showsIcon(activity, 2));

        // Local state 2 marks a move: slot 2 is emptied and slot 3 filled. A copy of the intent is
        // dropped.
        drop(activity, 3, 2, new Intent(notes));
        assertNull(slot(2));
        assertEquals(notes.getComponent().getClassName(), slot(3));

        // A drag from slot 3 that ends with result false, that is, not dropped on a slot, empties
        // slot 3 and leaves slot 1 untouched.
        dispatch(activity, 3, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setLocalState(3)
                .setResult(false).build());
        assertNull(slot(3));
        assertFalse(showsIcon(activity, 3));
        assertEquals(LauncherActivitiesTest.SETTINGS.getClassName(), slot(1));

        // The editor is drawn at 800x600 to target/inventory-editor.png; only the file is written,
        // nothing is asserted on it.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 800, 600);
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream("target/inventory-editor.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }

        // OK returns the widget id and records which launcher activity provider the widget uses.
        activity.findViewById(R.id.iaw_f26c9f3d__button__ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(WIDGET, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(new ComponentName(context, LauncherActivityProvider.class),
                LibSettings.InventoryAppWidgets.getLauncherActivityProvider(context, WIDGET));
    }

    @Test
    public void thePlacedWidgetShowsTheDraggedAppAndStartsItAndItsDeletionRemovesItsSlots() throws Exception {
        LauncherActivitiesTest.addLauncherActivity(LauncherActivitiesTest.NOTES);
        LauncherActivitiesTest.addLauncherActivity(LauncherActivitiesTest.SETTINGS);
        int id = HomeScreen.place(InventoryAppWidgetProvider.class);
        // The configure component is taken from the placed widget's info, so the activity is
        // opened as the widget host would open it.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(AppWidgetManager.getInstance(context).getAppWidgetInfo(id).configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity activity = Robolectric.buildActivity(InventoryAppWidgetSettingsActivity.class, configure).setup().get();
        settle();
        ViewGroup offered = (ViewGroup) activity.findViewById(R.id.iaw_f26c9f3d__launcher_activities);
        // The tags are collected up front; each is then dropped by component, NOTES into slot 2
        // and SETTINGS into slot 0.
        java.util.List<Intent> apps = new java.util.ArrayList<>();
        for (int i = 0; i < offered.getChildCount(); i++) apps.add((Intent) offered.getChildAt(i).getTag());
        for (Intent app : apps) {
            if (app.getComponent().equals(LauncherActivitiesTest.NOTES)) drop(activity, 2, null, app);
            if (app.getComponent().equals(LauncherActivitiesTest.SETTINGS)) drop(activity, 0, null, app);
        }
        activity.findViewById(R.id.iaw_f26c9f3d__button__ok).performClick();
        // Settling after OK lets the widget's update reach the view held by HomeScreen.
        settle();

        View widget = HomeScreen.widgets().getViewFor(id);
        assertTrue(((ImageView) widget.findViewById(slotIds[2])).getDrawable() instanceof BitmapDrawable);
        assertFalse(((ImageView) widget.findViewById(slotIds[1])).getDrawable() instanceof BitmapDrawable);
        try (FileOutputStream png = new FileOutputStream("target/inventory-widget.png")) {
            HomeScreen.draw(id, 320, 88).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // A tap on a filled slot starts a service that starts the app, so the activity appears
        // only after runStartedServices.
        widget.findViewById(containerIds[2]).performClick();
        Services.runStartedServices();
        assertEquals(LauncherActivitiesTest.NOTES, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
        widget.findViewById(containerIds[0]).performClick();
        Services.runStartedServices();
        assertEquals(LauncherActivitiesTest.SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
        // performClick returns false when the view has no click listener, which is the case for
        // the empty slot 1.
        assertFalse(widget.findViewById(containerIds[1]).performClick());

        // Deletion runs through a started service, which removes the widget's slot rows and its
        // stored provider.
        HomeScreen.send(InventoryAppWidgetProvider.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        Services.runStartedServices();
        assertNull(slot(id, 2));
        assertNull(LibSettings.InventoryAppWidgets.getLauncherActivityProvider(context, id));
    }

    @Test
    public void theDeleteOperationRemovesOneWidgetsKeysOnly() throws Exception {
        // Widget 70 starts with the digits of 7, so the check also catches a delete that matches
        // keys by prefix.
        LibSettings.InventoryAppWidgets.setThemeIndex(context, 7, 1);
        LibSettings.InventoryAppWidgets.setThemeIndex(context, 70, 1);
        java.util.ArrayList<android.content.ContentProviderOperation> delete = new java.util.ArrayList<>();
        delete.add(LibSettings.InventoryAppWidgets.getCpoToDeleteSettings(context, 7));
        // The batch is applied to the settings provider's authority, taken from its SimpleSettings
        // content URI.
        context.getContentResolver().applyBatch(SimpleContract.getContentUri(context, LibSettings.class, SimpleSettings.class).getAuthority(), delete);
        // A deleted theme index reads back as 0, while widget 70 keeps its 1.
        assertEquals(0, LibSettings.InventoryAppWidgets.getThemeIndex(context, 7));
        assertEquals(1, LibSettings.InventoryAppWidgets.getThemeIndex(context, 70));
    }
}
