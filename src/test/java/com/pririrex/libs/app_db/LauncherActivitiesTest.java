/*
 * Exercises LauncherActivityProvider against launcher activities registered in Robolectric's
 * package manager. It covers querying, icon files, rebuilding the table on a locale change, and
 * the updater and cleaner jobs. Activities must be registered before the first query, because
 * later registrations stay unseen until something refreshes the table. The public components and
 * addLauncherActivity are shared with InventoryEditorTest.
 */
package com.pririrex.libs.app_db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.pririrex.libs.app_db.providers.LauncherActivityProvider;
import com.pririrex.libs.app_db.services.LauncherActivitiesUpdaterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import bratania.android.Services;
import bratania.android.simpleprovider.SimpleContract;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivitiesTest {

    public static final ComponentName SETTINGS = new ComponentName("com.android.settings", "com.android.settings.Settings");
    public static final ComponentName NOTES = new ComponentName("org.example.notes", "org.example.notes.Main");
    private static final ComponentName TODO = new ComponentName("org.example.notes", "org.example.notes.Todo");

    private final Context context = RuntimeEnvironment.getApplication();
    private final Uri uri = SimpleContract.getContentUri(context, LauncherActivityProvider.class,
            LauncherActivityProvider.LauncherActivities.class);

    /**
     * The MAIN/LAUNCHER filter is what makes the package manager return the component as a
     * launcher activity; addActivityIfNotPresent lets repeated registrations of one component be
     * harmless.
     */
    public static void addLauncherActivity(ComponentName component) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /** @return icon URI by "package/class" of every row */
    private Map<String, String> rows(boolean raw) {
        // Keys use the "package/class" form, matching ComponentName.flattenToString, so the tests
        // can look rows up by component; duplicate keys keep the last row read.
        Map<String, String> rows = new HashMap<>();
        // The raw flag is sent as a query parameter; the updater test reads its rows this way
        // after running the jobs.
        Uri query = raw ? uri.buildUpon().appendQueryParameter(LauncherActivityProvider.PARAM_RAW_QUERY, "true").build() : uri;
        try (Cursor cursor = context.getContentResolver().query(query, new String[]{"package", "class", "icon_uri"}, null, null, null)) {
            while (cursor.moveToNext()) rows.put(cursor.getString(0) + "/" + cursor.getString(1), cursor.getString(2));
        }
        return rows;
    }

    @Test
    public void aQueryListsLauncherActivitiesWithIconFilesAndCommandsAnswer() {
        addLauncherActivity(SETTINGS);
        addLauncherActivity(NOTES);
        Map<String, String> rows = rows(false);
        assertTrue(rows.containsKey(NOTES.flattenToString()));
        // icon_uri is a file URI whose path must point to an existing file.
        assertTrue(new File(Uri.parse(rows.get(SETTINGS.flattenToString())).getPath()).isFile());
        // A selection that matches nothing leaves the table as it is.
        try (Cursor none = context.getContentResolver().query(uri, null, "package=?", new String[]{"org.example.absent"}, null)) {
            assertEquals(0, none.getCount());
        }
        try (Cursor all = context.getContentResolver().query(uri, null, null, null, null)) {
            // The unfiltered count equals the map size only if no two rows share package and
            // class.
            assertEquals(rows.size(), all.getCount());
        }

        // sayHi answers true when called with this provider class.
        assertTrue(LauncherActivityProvider.sayHi(context, LauncherActivityProvider.class));
        // A null target lets the provider pick where the icon file goes; the returned URI's path
        // is that file.
        Uri icon = LauncherActivityProvider.generateActivityIcon(context, LauncherActivityProvider.class,
                NOTES.getPackageName(), NOTES.getClassName(), null);
        File iconFile = new File(icon.getPath());
        assertTrue(iconFile.isFile());
        // Deleting an icon the provider made returns true and removes the file. The files folder
        // itself is refused and yields false.
        assertTrue(LauncherActivityProvider.deleteIconUri(context, LauncherActivityProvider.class, icon));
        assertFalse(iconFile.exists());
        assertFalse(LauncherActivityProvider.deleteIconUri(context, LauncherActivityProvider.class, Uri.fromFile(context.getFilesDir())));
        // Icons are written to the provider's icon folder only.
        File outside = new File(context.getFilesDir(), "icon.png");
        assertNull(LauncherActivityProvider.generateActivityIcon(context, LauncherActivityProvider.class,
                NOTES.getPackageName(), NOTES.getClassName(), Uri.fromFile(outside)));
        assertFalse(outside.exists());
    }

    @Test
    public void aNewDeviceLanguageRebuildsTheTable() {
        addLauncherActivity(SETTINGS);
        assertTrue(rows(false).containsKey(SETTINGS.flattenToString()));
        addLauncherActivity(NOTES);
        // The first query filled the table, so NOTES, registered afterwards, is not listed;
        // queries do not re-read the package manager each time.
        assertFalse(rows(false).containsKey(NOTES.flattenToString()));

        // Switching the locale qualifier to French makes the next query rebuild the table, which
        // now finds NOTES.
        RuntimeEnvironment.setQualifiers("fr");
        assertTrue(rows(false).containsKey(NOTES.flattenToString()));
    }


    @Test
    public void theUpdaterRefreshesAPackageAndTheCleanerEmptiesTheTable() throws Exception {
        addLauncherActivity(SETTINGS);
        addLauncherActivity(NOTES);
        assertTrue(rows(false).containsKey(SETTINGS.flattenToString()));

        shadowOf(context.getPackageManager()).removePackage(SETTINGS.getPackageName());
        addLauncherActivity(TODO);
        LauncherActivitiesUpdaterService.schedulePackageUpdater(context, SETTINGS.getPackageName());
        LauncherActivitiesUpdaterService.schedulePackageUpdater(context, NOTES.getPackageName());
        // The updater and cleaner are scheduled as jobs, so nothing changes until runStartedJobs
        // runs them.
        Services.runStartedJobs();
        Map<String, String> rows = rows(true);
        assertFalse(rows.containsKey(SETTINGS.flattenToString()));
        assertNotNull(rows.get(NOTES.flattenToString()));
        assertNotNull(rows.get(TODO.flattenToString()));

        // The cleaner is given the provider's component and empties its whole table.
        LauncherActivitiesUpdaterService.scheduleDatabaseCleaner(context, new ComponentName(context, LauncherActivityProvider.class));
        Services.runStartedJobs();
        assertEquals(0, rows(true).size());
    }
}
