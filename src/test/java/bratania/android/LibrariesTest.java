/*
 * Checks round trips through several libraries under Robolectric. A geohash point is encoded to a
 * string and a long, and both decode back to the same point. JrAE returns the decrypted bytes only
 * when given the matching digest of the plaintext. Base36 turns byte arrays into strings and back,
 * and Gi3 delivers a broadcast to a receiver registered for its action.
 */
package bratania.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import bratania.android.geohash12.Geohash12;
import bratania.android.gi3.Gi3;
import bratania.android.jrae.Base36;
import bratania.android.jrae.JrAE;

@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {

    @Test
    public void geohashEncodesAndDecodes() {
        assertEquals("u09tvw0f64r7", Geohash12.encode(48.8566, 2.3522));
        long hash = Geohash12.encodeInt(48.8566, 2.3522);
        assertEquals(937093827425145575L, hash);
        // decode returns latitude first and longitude second, as the assertions read them.
        double[] point = Geohash12.decode(hash);
        assertEquals(48.8566, point[0], 1e-6);
        assertEquals(2.3522, point[1], 1e-6);
        // The string and long forms decode to the same point, within 1e-9.
        assertArrayEquals(point, Geohash12.decode("u09tvw0f64r7"), 1e-9);
    }

    @Test
    public void jraeDecryptsWhatItEncryptedAndChecksTheDigest() throws Exception {
        byte[] password = "password".getBytes(StandardCharsets.UTF_8);
        byte[] iv = "iv".getBytes(StandardCharsets.UTF_8);
        byte[] data = "some secret text".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = JrAE.encrypt(password, iv, data);
        // Decryption is given the SHA-1 digest of the expected plaintext; when it matches, the
        // original bytes come back.
        assertArrayEquals(data, JrAE.decrypt(password, iv, encrypted, JrAE.digest(JrAE.SHA1, data)));
        // A digest that does not match the decrypted data makes decrypt return null instead of the
        // bytes.
        assertNull(JrAE.decrypt(password, iv, encrypted, new byte[20]));
        // The hex result is pinned, so any change in how hexDigest hashes its input fails here.
        assertEquals("2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b",
                JrAE.hexDigest(JrAE.SHA256, "secret".getBytes(StandardCharsets.UTF_8), 1));

        // Base36 keeps leading zero and 0xFF bytes, and reads its earlier strings as before.
        for (byte[] bytes : new byte[][]{{0, 5}, {-1, -1, 5}, {0, 0}, {1, 2}})
            assertArrayEquals(bytes, Base36.toBytes(Base36.toBase36(bytes)));
        assertArrayEquals(new byte[]{1, 2}, Base36.toBytes("76"));
    }

    @Test
    public void gi3BroadcastsReachGi3Receivers() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> received = new ArrayList<>();
        Gi3.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction());
            }
        }, Gi3.newIntentFilter(null, "test.ACTION"));
        // Gi3 delivers on the main looper, so the test idles it before counting; exactly one
        // delivery is expected.
        Gi3.sendBroadcast(context, new Intent("test.ACTION"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
    }
}
