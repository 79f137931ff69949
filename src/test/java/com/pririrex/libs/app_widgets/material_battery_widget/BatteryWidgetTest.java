/*
 * Robolectric tests drive the battery widgets through a simulated home screen. Each test places a
 * widget, asks its provider to update, then inspects the widget's views or the bitmap it shows.
 * The battery level comes from a sticky ACTION_BATTERY_CHANGED broadcast, set to 57 of 100 before
 * every test, so each update reads that level unless a test changes it. Per-widget settings are
 * read and written through AppWidgetsSettings, keyed by widget id. The settings activity is opened
 * with the same id, so its OK, restore and cancel buttons act on that widget's stored values.
 */
package com.pririrex.libs.app_widgets.material_battery_widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.pririrex.libs.app_widgets.material_battery_widget.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.BaseBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.CircleBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.material_battery_widget.services.MaterialBatteryAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;
import com.pririrex.libs.commons.ColorPicking;
import com.pririrex.libs.commons.HomeScreen;
import com.pririrex.libs.commons.ParcellingAppWidgetManager;
import com.pririrex.libs.commons.services.AppShortcutService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import bratania.android.Services;
import bratania.android.wls.WakeLockServices;

/**
 * NATIVE graphics mode makes drawing produce real pixels, so the pixel counts and sameAs
 * comparisons below compare rendered content. The ParcellingAppWidgetManager shadow applies to
 * every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ParcellingAppWidgetManager.class)
public class BatteryWidgetTest {

    /**
     * Shorthand for the circle provider, which every test after the all-shapes loop uses.
     */
    private static final Class<CircleBatteryAppWidgetProvider> CIRCLE = CircleBatteryAppWidgetProvider.class;
    /**
     * The application context the widget code also runs in, so sticky broadcasts and settings
     * written here are the ones the providers read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The broadcast is sticky, so it stays available to code that reads the battery state later. A
     * scale of 100 makes the level a percentage: 57 means 57 of 100. Idling the main looper
     * delivers the broadcast before the method returns.
     */
    private void setLevel(int level) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void setUp() {
        // Every test starts from 57, so the drop to 10 in the first test is a clear decrease.
        setLevel(57);
    }

    private static View view(int id, int viewId) {
        // Looks up one child view inside the view the home screen built for widget id.
        return HomeScreen.widgets().getViewFor(id).findViewById(viewId);
    }

    private static Bitmap image(int id) {
        // Fails the test unless the widget has finished drawing, with the image visible and the
        // progress bar gone. The cast to BitmapDrawable expects the image to have been set from a
        // bitmap.
        ImageView image = (ImageView) view(id, R.id.mbw_31f102d8__image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, view(id, R.id.mbw_31f102d8__progress_bar).getVisibility());
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyShapeDrawsTheLevelAndBatteryLowRedraws() throws Exception {
        // The strip holds six 200-pixel tiles side by side. Any tile past the sixth would fall
        // outside the bitmap.
        Bitmap all = Bitmap.createBitmap(1200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(all);
        int x = 0;
        for (Class<?> shape : BaseBatteryAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES) {
            // The unchecked casts are needed because the list's element type is Class<?>.
            int id = HomeScreen.place((Class<? extends AppWidgetProvider>) shape);
            HomeScreen.update((Class<? extends AppWidgetProvider>) shape, id);
            // Called only for its visibility assertions; the bitmap itself is drawn again on the
            // next line at 200 by 200.
            image(id);
            canvas.drawBitmap(HomeScreen.draw(id, 200, 200), x, 0, null);
            x += 200;
        }
        // Writes the combined strip for inspection. FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream png = new FileOutputStream("target/battery-widgets.png")) {
            all.compress(Bitmap.CompressFormat.PNG, 100, png);
        }

        int id = HomeScreen.place(CIRCLE);
        HomeScreen.update(CIRCLE, id);
        // Counts pixels of one colour in the circle at level 57, as the baseline for the
        // comparison after the level drops.
        int progress57 = HomeScreen.countColor(image(id), 0xFF4CAF50);
        setLevel(10);
        // ACTION_BATTERY_LOW goes only to the circle provider. Its redraw must pick up the new
        // level of 10 set just before.
        HomeScreen.send(CIRCLE, new Intent(Intent.ACTION_BATTERY_LOW));
        int progress10 = HomeScreen.countColor(image(id), 0xFF4CAF50);
        // The count at 10 must be above zero and below a third of the baseline. For example, a
        // baseline of 3000 pixels allows 1 to 999, and 10/57 is about 0.18, well under the bound.
        assertTrue(progress10 > 0 && progress10 < progress57 / 3);
    }

    @Test
    public void aTapOpensTheChosenAppOrTheSettings() throws Exception {
        int id = HomeScreen.place(CIRCLE);
        HomeScreen.update(CIRCLE, id);
        view(id, R.id.mbw_31f102d8__root).performClick();
        // getNextStartedActivity removes the intent from the queue, so a later call sees only
        // newer starts.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityAppWidgetSettings.class.getName(), settings.getComponent().getClassName());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, settings.getAction());
        // The default of -1 makes a missing extra fail rather than match.
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        ComponentName app = new ComponentName("org.example", "org.example.Main");
        // Stored per widget id; the component only has to round-trip through settings into the tap
        // intent.
        AppWidgetsSettings.setAppShortcut(context, id, app);
        // The click action is rebuilt from the stored shortcut only on an update, so the widget
        // must be updated before the second click.
        HomeScreen.update(CIRCLE, id);
        view(id, R.id.mbw_31f102d8__root).performClick();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppShortcutService.ACTION_LAUNCH_APP_SHORTCUT, tap.getAction());
        assertEquals(app, tap.getParcelableExtra(AppShortcutService.EXTRA_APP_SHORTCUT));
    }

    private Activity openSettings(int id) {
        // Builds the settings activity for widget id, runs it through setup, and idles the looper
        // so posted work finishes before views are read.
        Intent intent = ActivityAppWidgetSettings.IntentBuilder.newAppWidgetUpdater(context, id).build();
        Activity activity = Robolectric.buildActivity(ActivityAppWidgetSettings.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void settingsOkStoresTheChangesRestoreBringsBackTheThemeAndCancelStoresNothing() throws Exception {
        int id = HomeScreen.place(CIRCLE);
        HomeScreen.update(CIRCLE, id);
        // Kept to show that OK redraws the widget with the new settings.
        Bitmap before = image(id);
        // The circle theme's defaults are what restore must bring back.
        AppWidgetTheme theme = AppWidgetTheme.getInstance(context, CIRCLE);

        Activity activity = openSettings(id);
        assertEquals(View.GONE, activity.findViewById(R.id.mbw_31f102d8__card__protected_apps).getVisibility());
        ((SeekBar) activity.findViewById(R.id.mbw_31f102d8__seek_bar__text_size)).setProgress(45);
        activity.findViewById(R.id.mbw_31f102d8__cmd_view__text_color__low).performClick();
        // Opens the low-text colour picker and returns the colour chosen, which the stored value
        // must equal.
        int picked = ColorPicking.pickFirstSwatch((FragmentActivity) activity);
        ((CompoundButton) activity.findViewById(R.id.mbw_31f102d8__button_settings)).setChecked(false);

        activity.findViewById(R.id.mbw_31f102d8__button__ok).performClick();
        // Idling lets work posted by OK, such as the widget redraw, finish before the asserts.
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Seek bar progress 45 is stored as a ratio of 0.45, which is progress divided by 100.
        assertEquals(0.45f, AppWidgetsSettings.getTextSizeRatio(context, id), 0.001f);
        assertEquals(picked, AppWidgetsSettings.getTextColorLow(context, id));
        assertFalse(AppWidgetsSettings.isButtonSettingsShown(context, id));
        assertFalse(image(id).sameAs(before));
        // Unchecking the settings switch hides the settings image on the widget.
        assertEquals(View.GONE, view(id, R.id.mbw_31f102d8__image_settings).getVisibility());

        activity = openSettings(id);
        // Restore resets the controls to the theme; nothing is stored until OK is clicked on the
        // next line.
        shadowOf(activity).clickMenuItem(R.id.mbw_31f102d8__action__restore);
        activity.findViewById(R.id.mbw_31f102d8__button__ok).performClick();
        assertEquals(theme.textSizeRatio, AppWidgetsSettings.getTextSizeRatio(context, id), 0.001f);
        assertEquals(theme.baseColor, AppWidgetsSettings.getTextColorLow(context, id));

        activity = openSettings(id);
        ((SeekBar) activity.findViewById(R.id.mbw_31f102d8__seek_bar__text_size)).setProgress(20);
        // Cancel after moving the seek bar to 20 must leave the restored theme ratio stored, not
        // 0.20.
        activity.findViewById(R.id.mbw_31f102d8__button__cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(theme.textSizeRatio, AppWidgetsSettings.getTextSizeRatio(context, id), 0.001f);
    }

    @Test
    public void deletingAWidgetDeletesItsSettings() throws Exception {
        int id = HomeScreen.place(CIRCLE);
        AppWidgetsSettings.setTextSizeRatio(context, id, 0.45f);
        // The neighbouring id checks that only the deleted widget's settings are removed.
        AppWidgetsSettings.setTextSizeRatio(context, id + 1, 0.45f);
        HomeScreen.send(CIRCLE, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Runs the services started by the broadcast so that their work has finished before the
        // checks.
        Services.runStartedServices();
        // assertNotEquals with a delta fails if the ratio is still within 0.001 of 0.45.
        assertNotEquals(0.45f, AppWidgetsSettings.getTextSizeRatio(context, id), 0.001f);
        assertEquals(0.45f, AppWidgetsSettings.getTextSizeRatio(context, id + 1), 0.001f);
    }

    @Test
    public void theOlderUpdaterServiceDrawsTheWidget() throws Exception {
        int id = HomeScreen.place(CIRCLE);
        // Builds the updater intent, adds the array of widget ids to update, and runs the service
        // with it through WakeLockServices.
        WakeLockServices.run(MaterialBatteryAppWidgetsUpdaterService.class,
                MaterialBatteryAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(context)
                        .build().putExtra(MaterialBatteryAppWidgetsUpdaterService.EXTRA_APP_WIDGET_IDS, new int[]{id}));
        // Any pixels of the progress colour show that the service drew the level.
        assertTrue(HomeScreen.countColor(image(id), 0xFF4CAF50) > 0);
    }
}
