/*
 * Builds the dashboard screen. On creation it adds the home page to the container unless a
 * restored page is already there, titles itself from that page, and removes any restored tutorial
 * fragment. showChangelogIfNecessary and showTutorialIfNecessary are not called from this class.
 * The changelog check shows the changelog once per version code. The tutorial check shows the
 * tutorial until it has been dismissed. The page sits in the support fragment manager and the
 * tutorial in the platform one, and both share the container id.
 */
package com.pririrex.dashboard;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pririrex.dashboard.fragments.HomeBannersFragment;
import com.pririrex.dashboard.fragments.base.BasePageFragment;
import com.pririrex.dashboard.tutorial.TutorialHelper;

/**
 * The app's start: shows the Home page, and over it the changelog and the first-run tutorial
 * when they are due.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Keys in the activity's own preferences: the version code whose changelog was last shown, and
     * whether the tutorial was dismissed.
     */
    private static final String PREF_CHANGELOG_VERSION_CODE = "changelog_version_code";
    private static final String PREF_TUTORIAL_SEEN = "tutorial_seen";

    /**
     * Kept so that a call made while the dialog is still showing does not open a second one.
     */
    private AlertDialog mChangelogDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On a fresh start the container is empty and the home page is added. After recreation the
        // restored page is reused rather than stacked on a new one.
        BasePageFragment page = (BasePageFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (page == null) {
            page = new HomeBannersFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, page).commit();
        }
        setTitle(page.getTitle());

        // A restored tutorial has lost its options, so it goes before its view is built; the next
        // resume shows a new one if still due.
        Fragment tutorial = getFragmentManager().findFragmentById(R.id.container);
        if (tutorial != null) {
            getFragmentManager().beginTransaction().remove(tutorial).commit();
            // Makes the removal take effect now instead of later on the main thread.
            getFragmentManager().executePendingTransactions();
        }
    }

    public void showChangelogIfNecessary(boolean force) {
        if (mChangelogDialog != null && mChangelogDialog.isShowing()) {
            return;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Example: a stored 0 (never shown) differs from a VERSION_CODE of 12, so the dialog
        // shows. With 12 stored it returns unless force is true.
        if (!force && preferences.getInt(PREF_CHANGELOG_VERSION_CODE, 0) == BuildConfig.VERSION_CODE) {
            return;
        }
        // The version is saved before the dialog appears, so it counts as seen even if the dialog
        // is dismissed without OK.
        preferences.edit().putInt(PREF_CHANGELOG_VERSION_CODE, BuildConfig.VERSION_CODE).apply();
        mChangelogDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.changelog_title) + " " + BuildConfig.VERSION_NAME)
                .setMessage(R.string.changelog)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void showTutorialIfNecessary() {
        // Skipped once the tutorial is dismissed, or while a platform fragment fills the
        // container, so repeated calls show only one tutorial.
        if (getPreferences(MODE_PRIVATE).getBoolean(PREF_TUTORIAL_SEEN, false)
                || getFragmentManager().findFragmentById(R.id.container) != null) {
            return;
        }
        TutorialHelper.show(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On dismissal it removes the tutorial fragment and records it as seen, so later
                // checks return early.
                Fragment tutorial = getFragmentManager().findFragmentById(R.id.container);
                if (tutorial != null) {
                    getFragmentManager().beginTransaction().remove(tutorial).commit();
                }
                getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_TUTORIAL_SEEN, true).apply();
            }
        });
    }
}
