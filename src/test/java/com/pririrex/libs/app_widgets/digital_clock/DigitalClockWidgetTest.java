/*
 * Tests the digital clock app widget end to end under Robolectric. HomeScreen places a widget,
 * sends broadcasts to the provider and holds the inflated view for each widget id. The helpers
 * read views and the clock bitmap from that view. Settings are read and written through the
 * DigitalClockAppWidgets singleton, and each redraw must go through HomeScreen.update or a service
 * before the views change. The settings activity is driven by clicks and spinner selections.
 * Deletion and disabling are checked against stored settings and the minute alarm.
 */
package com.pririrex.libs.app_widgets.digital_clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.Spinner;

import com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider;
import com.pririrex.libs.app_widgets.digital_clock.services.DigitalClockAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.DigitalClockAppWidgets;
import com.pririrex.libs.commons.ColorPicking;
import com.pririrex.libs.commons.HomeScreen;
import com.pririrex.libs.commons.ParcellingAppWidgetManager;
import com.pririrex.libs.commons.services.AppShortcutService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import bratania.android.Services;
import bratania.android.wls.WakeLockServices;

/**
 * ParcellingAppWidgetManager replaces Robolectric's AppWidgetManager shadow for this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ParcellingAppWidgetManager.class)
public class DigitalClockWidgetTest {

    private static final Class<DigitalClockAppWidgetProvider> PROVIDER = DigitalClockAppWidgetProvider.class;
    private final Context context = RuntimeEnvironment.getApplication();
    private final DigitalClockAppWidgets settings = DigitalClockAppWidgets.INSTANCE;

    /**
     * Looks the view up in the widget view that HomeScreen holds for this id.
     */
    private static View view(int id, int viewId) {
        return HomeScreen.widgets().getViewFor(id).findViewById(viewId);
    }

    /**
     * Fails the test if the clock image is not visible; the cast throws if its drawable is not a
     * BitmapDrawable.
     */
    private static Bitmap clock(int id) {
        ImageView image = (ImageView) view(id, R.id.nw__digital_clock_app_widget__image);
        assertEquals(View.VISIBLE, image.getVisibility());
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void aPlacedWidgetShowsTheTimeTheDateWhenOnAndTheGear() throws Exception {
        int id = HomeScreen.place(PROVIDER);
        HomeScreen.update(PROVIDER, id);
        Bitmap time = clock(id);
        // At least one pixel must be exactly the opaque colour 0xFFFFCE53 for the clock to count
        // as drawn.
        assertTrue(HomeScreen.countColor(time, 0xFFFFCE53) > 0);
        assertEquals(View.VISIBLE, view(id, R.id.nw__digital_clock_app_widget__image_settings).getVisibility());
        assertEquals(View.GONE, view(id, R.id.nw__digital_clock_app_widget__progress_bar).getVisibility());

        // Both settings take effect only with the redraw below.
        settings.setDateShown(context, id, true);
        settings.setButtonSettingsShown(context, id, false);
        HomeScreen.update(PROVIDER, id);
        try (FileOutputStream png = new FileOutputStream("target/clock-widget.png")) {
            HomeScreen.draw(id, 800, 300).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // Showing the date changes the bitmap, so it must differ from the first drawing.
        assertFalse(clock(id).sameAs(time));
        assertEquals(View.GONE, view(id, R.id.nw__digital_clock_app_widget__image_settings).getVisibility());
    }

    @Test
    public void aTapOpensTheChosenAppOrTheDateSettings() throws Exception {
        int id = HomeScreen.place(PROVIDER);
        HomeScreen.update(PROVIDER, id);
        view(id, R.id.nw__digital_clock_app_widget__root).performClick();
        // A tap starts a service, not an activity; with no app shortcut stored, it asks for the
        // date settings.
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppShortcutService.ACTION_LAUNCH_DATE_SETTINGS, tap.getAction());

        ComponentName app = new ComponentName("org.example", "org.example.Main");
        // Once a shortcut is stored and the widget redrawn, the tap carries that component as
        // EXTRA_APP_SHORTCUT.
        settings.setAppShortcut(context, id, app);
        HomeScreen.update(PROVIDER, id);
        view(id, R.id.nw__digital_clock_app_widget__root).performClick();
        tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppShortcutService.ACTION_LAUNCH_APP_SHORTCUT, tap.getAction());
        assertEquals(app, tap.getParcelableExtra(AppShortcutService.EXTRA_APP_SHORTCUT));
    }

    private ActivityController<ActivityAppWidgetSettings> openSettings(int id) {
        // The intent from newIntentToUpdateAppWidget names the widget; idling after setup runs the
        // activity's posted loading.
        ActivityController<ActivityAppWidgetSettings> controller = Robolectric.buildActivity(ActivityAppWidgetSettings.class,
                ActivityAppWidgetSettings.newIntentToUpdateAppWidget(context, id)).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Idling after setSelection runs any callback the selection posted, so the choice is applied
     * before the next step.
     */
    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsOkStoresTheChoicesAndRedrawsAndCancelStoresNothing() throws Exception {
        int id = HomeScreen.place(PROVIDER);
        HomeScreen.update(PROVIDER, id);
        // The width at the default time format is kept, so a change of format can be seen as a
        // change of width.
        int width24h = clock(id).getWidth();
        // Robolectric hands the screen's explicit update to every widget receiver, the battery's
        // too, which read the battery state that a device always has.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));

        Activity activity = openSettings(id).get();
        select(activity, R.id.nw__digital_clock_app_widget__spinner__themes, 1);
        select(activity, R.id.nw__digital_clock_app_widget__spinner__time_formats, 1);
        // The text-colour row opens the colour picker; the first swatch's colour is returned for
        // the later checks.
        activity.findViewById(R.id.nw__digital_clock_app_widget__text__text_color).performClick();
        int picked = ColorPicking.pickFirstSwatch((FragmentActivity) activity);

        // OK must return RESULT_OK with the widget id and store every choice before redrawing.
        activity.findViewById(R.id.nw__digital_clock_app_widget__button__ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(1, settings.getThemeIndex(context, id));
        // The time format index is read without a widget id, so it is one setting for all widgets.
        assertEquals(1, settings.getTimeFormatIndex(context));
        assertEquals(picked, settings.getTextColor(context, id));
        assertNotEquals(width24h, clock(id).getWidth());
        assertTrue(HomeScreen.countColor(clock(id), picked) > 0);

        // A second visit that changes the theme and cancels returns RESULT_CANCELED and leaves the
        // stored theme at 1.
        activity = openSettings(id).get();
        select(activity, R.id.nw__digital_clock_app_widget__spinner__themes, 0);
        activity.findViewById(R.id.nw__digital_clock_app_widget__button__cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(1, settings.getThemeIndex(context, id));
    }

    @Test
    public void deletingAWidgetDeletesItsSettingsAndTheLastOneStopsTheRefresh() throws Exception {
        int id = HomeScreen.place(PROVIDER);
        HomeScreen.update(PROVIDER, id);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The refresh alarm is set for the next whole minute: at 37.5 s past a minute it would
        // trigger at the following :00.000, so the trigger time divides by 60000.
        long next = shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs();
        assertEquals(0, next % 60000);
        assertTrue(next > System.currentTimeMillis());

        settings.setThemeIndex(context, id, 1);
        // The deletion broadcast only starts a service; runStartedServices has to run it before
        // the theme reads back as the default 0.
        HomeScreen.send(PROVIDER, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        Services.runStartedServices();
        assertEquals(0, settings.getThemeIndex(context, id));

        // Disabling means the last widget is gone, so the minute alarm is cancelled.
        HomeScreen.send(PROVIDER, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void theOlderUpdaterServiceDrawsTheWidget() throws Exception {
        int id = HomeScreen.place(PROVIDER);
        // The same drawing reached through the WakeLockService path, given the widget ids as an
        // array.
        WakeLockServices.run(DigitalClockAppWidgetsUpdaterService.class,
                DigitalClockAppWidgetsUpdaterService.newIntentToUpdateAppWidgets(context, new int[]{id}));
        assertNotNull(clock(id));
        assertTrue(HomeScreen.countColor(clock(id), 0xFFFFCE53) > 0);
    }
}
