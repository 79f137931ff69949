/*
 * Tests how the default icon pack picks an icon for a launcher activity. Activities are first
 * registered with the package manager, then `LauncherActivityProvider.generateActivityIcon` is
 * called with `DefaultIconPackLauncherActivityProvider`. An activity listed by the pack is
 * expected to get a resource URI into the pack's drawables. Other installed activities get a
 * generated image file served through `LauncherIconFileProvider`, and an activity that was never
 * registered gets null.
 */
package com.pririrex.piptec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.pririrex.dashboard.R;
import com.pririrex.libs.app_db.providers.LauncherActivityProvider;
import com.pririrex.piptec.providers.DefaultIconPackLauncherActivityProvider;
import com.pririrex.piptec.providers.LauncherIconFileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;

import static com.pririrex.libs.app_db.LauncherActivitiesTest.NOTES;
import static com.pririrex.libs.app_db.LauncherActivitiesTest.SETTINGS;
import static com.pririrex.libs.app_db.LauncherActivitiesTest.addLauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class DefaultIconPackTest {

    @Test
    public void appfilterEntriesGetThePacksIconsAndOthersAGeneratedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        addLauncherActivity(SETTINGS);
        addLauncherActivity(NOTES);

        Uri packIcon = LauncherActivityProvider.generateActivityIcon(context, DefaultIconPackLauncherActivityProvider.class,
                SETTINGS.getPackageName(), SETTINGS.getClassName(), null);
        assertEquals("android.resource://com.exampledev.pastyicons/drawable/appfilter_settings", packIcon.toString());
        // Resolving the name from the URI, with the URI's authority as the package, must give the
        // same id as `R.drawable.appfilter_settings`, so the URI points at a drawable that exists.
        assertEquals(R.drawable.appfilter_settings,
                context.getResources().getIdentifier("appfilter_settings", "drawable", packIcon.getAuthority()));
        File outside = new File(context.getFilesDir(), "settings.png");
        // Given a file URI as the last argument for an activity the pack covers, the call is
        // expected to return null.
        assertNull(LauncherActivityProvider.generateActivityIcon(context, DefaultIconPackLauncherActivityProvider.class,
                SETTINGS.getPackageName(), SETTINGS.getClassName(), Uri.fromFile(outside)));
        // No file may be written at the given location either.
        assertFalse(outside.exists());

        Uri generated = LauncherActivityProvider.generateActivityIcon(context, DefaultIconPackLauncherActivityProvider.class,
                NOTES.getPackageName(), NOTES.getClassName(), null);
        // NOTES has no pack icon, so the returned URI maps to a generated file on disk.
        assertTrue(LauncherIconFileProvider.getFile(context, LauncherIconFileProvider.class, generated).isFile());
        try (InputStream in = context.getContentResolver().openInputStream(generated)) {
            assertNotNull(in);
            // Opening the URI through the content resolver must yield at least one byte.
            assertTrue(in.read() >= 0);
        }

        // This activity was never registered, so the test expects no icon at all.
        assertNull(LauncherActivityProvider.generateActivityIcon(context, DefaultIconPackLauncherActivityProvider.class,
                "org.example.absent", "org.example.absent.Main", null));
    }
}
