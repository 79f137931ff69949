/*
 * Drives MainActivity under Robolectric through its home list, its first-start tutorial and its
 * changelog dialog. The start helper brings a fresh activity to the resumed state and runs its
 * posted work. The tutorial helper reads whatever fragment occupies the container. Tutorial and
 * changelog state outlive a single activity within a test, so later starts in the same test see
 * the effects of earlier ones.
 */
package com.pririrex.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.support.v7.widget.RecyclerView;

import com.pririrex.dashboard.tutorial.ThemesTutorialFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs create, start, resume and makes the window visible; idling afterwards runs
     * posted work, such as the tutorial's fragment transaction, before the test looks.
     */
    private static MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Returns null when no fragment is in R.id.container, which is how the tests detect a
     * dismissed tutorial.
     */
    private static Fragment tutorial(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void homeShowsOneBannerPerEntryAndATapOpensItsUrl() {
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.home), activity.getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.list);
        String[] urls = activity.getResources().getStringArray(R.array.homepage_urls);
        int banners = activity.getResources().obtainTypedArray(R.array.homepage_banners).length();
        assertEquals(banners, list.getAdapter().getItemCount());
        // Until it is measured and laid out, the RecyclerView has no child views and getChildAt
        // returns null; 1080x1920 gives room for at least two banners.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);

        // Child 1 is the second banner, so the started intent must carry urls[1].
        list.getChildAt(1).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(urls[1], started.getDataString());
        assertEquals(View.GONE, activity.findViewById(R.id.card).getVisibility());
    }

    @Test
    public void tutorialShowsOnFirstStartUntilSkipped() {
        MainActivity activity = start();
        Fragment shown = tutorial(activity);
        assertTrue(shown instanceof ThemesTutorialFragment);
        // A second resume stacks no second tutorial.
        activity.showTutorialIfNecessary();
        ShadowLooper.idleMainLooper();
        assertEquals(shown, tutorial(activity));

        shown.getView().findViewById(R.id.tvSkip).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(tutorial(activity));

        // A new activity in the same test shows no tutorial, because the skip is remembered beyond
        // the activity.
        assertNull(tutorial(start()));
    }

    @Test
    public void aTutorialRestoredAfterTheProcessDiedIsShownAnew() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Bundle state = new Bundle();
        // Writing the saved state to a Parcel and reading it back keeps only what survives
        // marshalling, as when the process dies. setDataPosition(0) rewinds before the read.
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        // The test's class loader is passed so that the app's own parcelable classes in the bundle
        // can be unmarshalled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .setup(parcel.readBundle(getClass().getClassLoader())).get();
        ShadowLooper.idleMainLooper();
        Fragment shown = tutorial(activity);
        assertTrue(shown instanceof ThemesTutorialFragment);
        shown.getView().findViewById(R.id.tvSkip).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(tutorial(activity));
    }

    @Test
    public void changelogShowsOncePerVersionCodeAndWhenForced() {
        MainActivity activity = start();
        // On a first start the changelog dialog is already showing after start().
        Dialog changelog = ShadowDialog.getLatestDialog();
        assertNotNull(changelog);
        assertTrue(changelog.isShowing());
        // Forcing the changelog while it is showing opens no second dialog; the latest dialog
        // stays the same object.
        activity.showChangelogIfNecessary(true);
        assertEquals(changelog, ShadowDialog.getLatestDialog());
        changelog.dismiss();

        // reset clears Robolectric's record of dialogs, so the next check sees only dialogs
        // created after it.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());

        // Forcing shows a new dialog even though this version's changelog was already seen.
        activity.showChangelogIfNecessary(true);
        assertFalse(changelog == ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
