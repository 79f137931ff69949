/*
 * Decides whether any network that can reach the Internet is up, and opens HTTP connections with
 * fixed timeouts. The availability check walks every network the connectivity service reports and
 * looks up each network's type in INTERNET_NETWORK_TYPES. That lookup is a binary search, so the
 * static initializer must sort the array before any check runs. Newer platforms are asked per
 * Network object, older ones through their network-info list.
 */
package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Networks utilities.
 *
 */
public class Networks {

    @SuppressWarnings("ConstantConditions")
    private static final String CLASSNAME = Networks.class.getName();

    private static final Uri DUMMY_URI = new Uri.Builder().scheme("content").authority(CLASSNAME).build();

    public static final String USER_AGENT_MOZILLA_FIREFOX_FEDORA_23_64BIT =
            "Mozilla/5.0 (X11; Fedora; Linux x86_64; rv:45.0) Gecko/20100101 Firefox/45.0";

    public static final String HEADER_USER_AGENT = "User-Agent";

    public static final int NETWORK_IO_BUFFER_SIZE = 8 * 1024;
    /**
     * 30 000 ms, applied to both the connect and the read timeout in openHttpConnection.
     */
    public static final int NETWORK_IO_TIMEOUT = 30 * 1000;

    /**
     * Network types (according to {@link NetworkInfo#getType()}) that are treated as Internet networks. The array is
     * sorted in the static initializer, for binary search.
     */
    @SuppressWarnings("deprecation")
    private static final int[] INTERNET_NETWORK_TYPES = {
            ConnectivityManager.TYPE_ETHERNET,
            ConnectivityManager.TYPE_MOBILE,
            ConnectivityManager.TYPE_MOBILE_DUN,
            ConnectivityManager.TYPE_VPN,
            ConnectivityManager.TYPE_WIFI,
            ConnectivityManager.TYPE_WIMAX
    };

    static {
        // Arrays.binarySearch needs ascending order, and the constants above are not guaranteed to
        // be listed that way, so without this sort a valid type could be missed.
        Arrays.sort(INTERNET_NETWORK_TYPES);
    }

    private Networks() {
    }

    /**
     * Checks whether Internet available or not.
     *
     * @param context any {@link Context}.
     * @return {@code true} if Internet available, {@code false} otherwise.
     */
    public static boolean isInternetAvailable(Context context) {
        final ConnectivityManager cnm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Network[] networks = cnm.getAllNetworks();
            // A null network array is treated the same as having no connection at all.
            if (networks == null)
                return false;

            for (Network n : networks) {
                ni = cnm.getNetworkInfo(n);
                // A network counts only when it is available, connected and of a listed type;
                // binarySearch returns a non-negative index only on a match.
                if (ni != null && ni.isAvailable() && ni.isConnected()
                        && Arrays.binarySearch(INTERNET_NETWORK_TYPES, ni.getType()) >= 0)
                    return true;
            }
        } else {
            for (NetworkInfo n : cnm.getAllNetworkInfo()) {
                if (n.isAvailable() && n.isConnected() && Arrays.binarySearch(INTERNET_NETWORK_TYPES, n.getType()) >= 0)
                    return true;
            }
        }

        return false;
    }

    /**
     * Opens HTTP connection.
     *
     * @param urlStr URL string.
     * @return a HTTP connection.
     * @throws IOException
     */
    public static HttpURLConnection openHttpConnection(String urlStr) throws IOException {
        HttpURLConnection result;

        // openConnection does not connect yet, so the caller can still set headers such as
        // HEADER_USER_AGENT before connecting or reading.
        result = (HttpURLConnection) new URL(urlStr).openConnection();
        result.setConnectTimeout(NETWORK_IO_TIMEOUT);
        result.setReadTimeout(NETWORK_IO_TIMEOUT);

        return result;
    }

}
