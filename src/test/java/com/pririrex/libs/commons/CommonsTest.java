/*
 * Robolectric tests of the commons library. Each test drives one component, such as a service, a
 * settings store, a dialog, the recycler fragment or the pager indicator, through Robolectric's
 * shadows and then checks what it started, stored, drew or sent. The dialog tests share state:
 * `provider` gives every dialog the same `messenger`, whose handler runs on the main looper and
 * copies each message into `received`. A dialog's result therefore shows up in `received` only
 * after `ShadowLooper.idleMainLooper()` has run the posted messages, which is why the tests idle
 * the looper between each action and each check.
 */
package com.pririrex.libs.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pririrex.libs.commons.fragments.ColorPickerDialog;
import com.pririrex.libs.commons.fragments.FragmentActivityPicker;
import com.pririrex.libs.commons.fragments.FragmentTextInput;
import com.pririrex.libs.commons.fragments.RecyclerFragment;
import com.pririrex.libs.commons.services.AppShortcutService;
import com.pririrex.libs.commons.services.CPOExecutor;
import com.pririrex.libs.commons.utils.BatterySavingUtils;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.libs.commons.widgets.ViewPagerIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import bratania.android.Services;
import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider.SimpleSettings;

/**
 * Robolectric runs each test against a fresh simulated Android, so settings, started activities
 * and fragments from one test do not carry over into the next.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonsTest {

    /**
     * The application context Robolectric builds for the test. Services, settings and utilities
     * all receive it, so everything they start shows up on the same shadow application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects the messages the dialogs send, in the order they arrive. Each test reads
     * `received.get(0)` as the first result that a dialog reported.
     */
    private final List<Message> received = new ArrayList<>();
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles `msg` once `handleMessage` returns, so a copy is kept; without
            // it, `what` and `obj` could be cleared before the test reads them.
            received.add(Message.obtain(msg));
        }
    });
    /**
     * Ignores its `Fad7` argument and returns the same messenger for every dialog, so all dialog
     * results end up in `received`.
     */
    private final MessengerProvider<Fad7> provider = fad7 -> messenger;

    @Test
    public void appShortcutServiceOpensTheChosenAppOrTheDateSettings() throws Exception {
        ComponentName app = new ComponentName("org.example", "org.example.Main");
        // Only the start request is made here; the test checks for an activity once
        // `Services.runStartedServices()` has run.
        context.startService(AppShortcutService.newIntentToLaunchAppShortcut(context, app));
        Services.runStartedServices();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(app, started.getComponent());
        // A service is not an activity context, and Android requires `FLAG_ACTIVITY_NEW_TASK` to
        // start an activity from such a context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        context.startService(AppShortcutService.newIntentToLaunchDateSettings(context));
        Services.runStartedServices();
        // `getNextStartedActivity` removes each intent it returns, so this call reads the second
        // start and not the app launch again.
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_DATE_SETTINGS, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void huaweisProtectedAppsScreenIsOfferedOnlyWhereItExists() {
        assertFalse(BatterySavingUtils.hasHuaweiProtectedAppsSetting(context));
        ComponentName protectedApps = new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(protectedApps);
        assertTrue(BatterySavingUtils.hasHuaweiProtectedAppsSetting(context));

        BatterySavingUtils.showHuaweiProtectedApps(context);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(protectedApps, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void cpoExecutorAppliesItsOperationsWhenTheDispatcherRunsIt() throws Exception {
        // The settings table's content URI; its authority tells the executor which provider
        // receives the batch.
        android.net.Uri settings = SimpleContract.getContentUri(context, CommonSettings.class, SimpleSettings.class);
        new CPOExecutor.Builder(context).authority(settings.getAuthority())
                .addOperation(ContentProviderOperation.newInsert(settings)
                        .withValue(SimpleSettings.COLUMN_KEY, "key").withValue(SimpleSettings.COLUMN_VALUE, "value").build())
                .schedule();
        // `schedule()` only queues the batch. The test expects the insert to be visible once the
        // started services have run.
        Services.runStartedServices();
        assertEquals("value", SimpleSettings.getValue(context, CommonSettings.class, "key"));
    }

    @Test
    public void settingsKeepTheirValues() {
        CommonSettings.setAppTheme(context, CommonSettings.APP_THEME_DARK);
        // The test expects the unrecognised value 7 to leave the dark theme in place.
        CommonSettings.setAppTheme(context, 7);
        assertEquals(CommonSettings.APP_THEME_DARK, CommonSettings.getAppTheme(context));

        SimpleSettings.setValue(context, CommonSettings.class, "int", 3);
        // The key "int" is written twice, so the read below expects the later value, 4.
        SimpleSettings.setValue(context, CommonSettings.class, "int", 4);
        SimpleSettings.setValue(context, CommonSettings.class, "float", 0.5f);
        SimpleSettings.setValue(context, CommonSettings.class, "boolean", true);
        assertEquals(4, SimpleSettings.getInt(context, CommonSettings.class, "int", 0));
        assertEquals(0.5f, SimpleSettings.getFloat(context, CommonSettings.class, "float", 0), 0);
        assertTrue(SimpleSettings.getBoolean(context, CommonSettings.class, "boolean", false));
        // Reading the float key as an int is expected to return the caller's default, 9, and not a
        // converted value.
        assertEquals(9, SimpleSettings.getInt(context, CommonSettings.class, "float", 9));

        SimpleSettings.deleteKey(context, CommonSettings.class, "int");
        assertNull(SimpleSettings.getValue(context, CommonSettings.class, "int"));
        // After the delete the key is absent, so `getValue` gives null and `getInt` falls back to
        // its default, 1.
        assertEquals(1, SimpleSettings.getInt(context, CommonSettings.class, "int", 1));
    }

    private AppCompatActivity newActivity() {
        // `setup()` takes the activity through create, start, resume and visible, so fragment
        // transactions can commit on it.
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void colorPickerReturnsThePickedColour() {
        ColorPickerDialog dialog = new ColorPickerDialog().setInitialColor(0xFF000000).addMessengerProviders(provider)
                .setPositiveButton(android.R.string.ok).show(newActivity().getSupportFragmentManager());
        // Runs the pending show transaction, so the dialog and its views exist before
        // `pickFirstSwatch` touches them.
        ShadowLooper.idleMainLooper();
        assertEquals(0xFFFF0000, ColorPicking.pickFirstSwatch(dialog));
        assertEquals(-3, received.get(0).what);
        // The message's `obj` is the dialog itself as a `Fad7`, read back here for the colour it
        // reports.
        assertEquals(0xFFFF0000, ((Fad7) received.get(0).obj).getIntValue(ColorPickerDialog.ID_COLOR));
    }

    @Test
    public void activityPickerReturnsThePickedActivity() {
        AppCompatActivity activity = newActivity();
        new FragmentActivityPicker(provider, 4).show(activity.getSupportFragmentManager());
        ShadowLooper.idleMainLooper();
        ShadowActivity shadowActivity = shadowOf(activity);
        // The picker opens the system activity chooser for a result, and the test captures that
        // request.
        ShadowActivity.IntentForResult pick = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());

        ComponentName picked = new ComponentName("org.example", "org.example.Main");
        // Feeds the chosen component back as the chooser's result. The idle call then delivers the
        // picker's message to `messenger`.
        shadowActivity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setComponent(picked));
        ShadowLooper.idleMainLooper();
        assertEquals(FragmentActivityPicker.MSG_OK, received.get(0).what);
        // The picked component travels in the `Fad7` arguments under
        // `EXTRA_ACTIVITY_COMPONENT_NAME`.
        assertEquals(picked, ((Fad7) received.get(0).obj).getArguments()
                .getParcelable(FragmentActivityPicker.EXTRA_ACTIVITY_COMPONENT_NAME));

        // Recreated while the chooser is open, the picker closes instead of opening a second one.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        new FragmentActivityPicker(provider, 5).show(controller.get().getSupportFragmentManager());
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());
        // Destroys and rebuilds the activity, and the fragment manager restores the picker into
        // the new instance.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // Null means the restored picker made no second chooser request from the new activity.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    /**
     * A fragment restored by the fragment manager must be a public static class with a public
     * no-argument constructor, so the test uses a named subclass and not an anonymous one.
     */
    public static class Recycler extends RecyclerFragment {
    }

    @Test
    public void recyclerFragmentShowsItsListOrItsEmptyTextAsTheAdapterChanges() {
        AppCompatActivity activity = newActivity();
        Recycler fragment = new Recycler();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The cursor starts with no rows, so the adapter reports an empty list.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        RecyclerFragment.BaseCursorAdapter<RecyclerView.ViewHolder> adapter = new RecyclerFragment.BaseCursorAdapter<RecyclerView.ViewHolder>(activity) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }
        };
        adapter.changeCursor(cursor);
        fragment.setEmptyText("empty");
        fragment.setAdapter(adapter);
        // With an empty adapter, the test expects the list to be hidden (`GONE`) in favour of the
        // empty text.
        assertEquals(View.GONE, fragment.getRecyclerView().getVisibility());

        cursor.addRow(new Object[]{1});
        // Adding a row to a `MatrixCursor` notifies no one; `notifyItemInserted` tells the
        // adapter's observers, and the fragment is expected to show the list.
        adapter.notifyItemInserted(0);
        assertEquals(View.VISIBLE, fragment.getRecyclerView().getVisibility());
        adapter.changeCursor(cursor);
        // Passing the cursor the adapter already holds must not close it.
        assertFalse(cursor.isClosed());

        // A new view of the fragment takes the same adapter again.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        // Detach and attach give the fragment a new view, so the adapter is set on the new
        // `RecyclerView`. Since the cursor still has a row, the list is expected to be visible.
        fragment.setAdapter(adapter);
        assertEquals(View.VISIBLE, fragment.getRecyclerView().getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewPagerIndicatorDrawsItsCirclesInsideItsPaddingWithTheirBorderSize() {
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Two pages give two circles; the first page is the selected one.
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return false;
            }
        });
        ViewPagerIndicator indicator = new ViewPagerIndicator(context);
        indicator.setViewPager(pager);
        indicator.setCircleRadius(10);
        indicator.setCircleBorderSize(4);
        indicator.setPadding(20, 20, 20, 20);
        indicator.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        // The layout matches the measured 100 × 60 and the bitmap has the same size, so bitmap
        // pixels map one to one onto view coordinates.
        indicator.layout(0, 0, 100, 60);
        Bitmap bitmap = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));

        // The selected first page's circle is filled around (30, 30); the padding stays empty.
        assertTrue(Color.alpha(bitmap.getPixel(30, 30)) > 0);
        // (10, 10) lies inside the 20-pixel padding.
        assertEquals(0, Color.alpha(bitmap.getPixel(10, 10)));
        // The second page's ring, centred at (55, 30), is 4 pixels thick: from 4 to 8 off its centre.
        assertTrue(Color.alpha(bitmap.getPixel(59, 30)) > 0);
        // The second page is not selected, so its circle is only a ring and its centre stays
        // transparent.
        assertEquals(0, Color.alpha(bitmap.getPixel(55, 30)));
    }

    @Test
    public void textInputGivesTrimmedTextOrNullWhenBlank() {
        AppCompatActivity activity = newActivity();
        // Starts with whitespace only; `show` returns the dialog, so its value can be read without
        // a click.
        FragmentTextInput blank = FragmentTextInput.newInstance(provider, "   ").show(activity.getSupportFragmentManager());
        ShadowLooper.idleMainLooper();
        // Text that trims to nothing is expected to read as null.
        assertNull(blank.getCharSequenceValue(FragmentTextInput.ID_VALUE_TEXT));
        // Dismissed without a click, so this dialog sends nothing, and `received.get(0)` below
        // comes from the second dialog.
        blank.dismiss();

        FragmentTextInput dialog = FragmentTextInput.newInstance(provider, "  text  ").show(activity.getSupportFragmentManager());
        ShadowLooper.idleMainLooper();
        // The positive button sends the dialog's result through `messenger`; the idle call
        // delivers it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(-3, received.get(0).what);
        // The surrounding spaces of "  text  " are expected to be trimmed away.
        assertEquals("text", dialog.getCharSequenceValue(FragmentTextInput.ID_VALUE_TEXT).toString());
    }
}
