/*
 * Checks two things. Fonts read from a resource array keep their names, styles, vertical offsets
 * and typefaces. Intents.buildUri builds a data URI from an intent's component, action and extras,
 * so intents that differ only in an extra value get different URIs.
 */
package bratania.android.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;

import com.pririrex.dashboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bratania.android.res.intents.Intents;

@RunWith(RobolectricTestRunner.class)
public class FontTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fontsAreReadFromStylesWithTheirAssetTypefaces() {
        Font<?>[] fonts = Font.fromArray(context, R.array.nw__digital_clock_app_widget__fonts, null);
        assertEquals(2, fonts.length);
        assertEquals("Roboto Bold", fonts[0].toString());
        assertEquals(Typeface.BOLD, fonts[0].toTypefaceStyle());
        assertEquals(Typeface.NORMAL, fonts[1].toTypefaceStyle());
        // The second font's vertical offset must equal 0.05 exactly, since the tolerance is 0.
        assertEquals(0.05f, fonts[1].dy, 0);
        assertNotNull(fonts[0].getTypeface(context));
        assertNotEquals(fonts[0], fonts[1]);
    }

    @Test
    public void builtUrisTellIntentsApartByComponentActionAndSortedExtras() {
        Intent first = Intents.buildUri(context, new Intent("act").setClassName(context, "a.B").putExtra("y", 2).putExtra("x", 1), "res");
        // The component's class forms the path, followed by the action. The extras, put as y then
        // x, appear in key order as x=1&y=2, so insertion order does not change the URI.
        assertEquals("res://com.exampledev.pastyicons/a.B/act?x=1&y=2", first.getDataString());
        Intent second = Intents.buildUri(context, new Intent("act").setClassName(context, "a.B").putExtra("y", 3), "res");
        // Same component and action, but the extra values differ (y=2 against y=3), so the data
        // URIs differ too.
        assertNotEquals(first.getData(), second.getData());
    }
}
