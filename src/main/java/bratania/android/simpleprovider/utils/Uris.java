package bratania.android.simpleprovider.utils;

import android.net.Uri;
import android.text.TextUtils;

import bratania.android.underdogs.NonNull;

/**
 * Helper, related to {@linkplain android.net.Uri Uri} methods, which are not defined in the original one.
 */
public final class Uris {

    /**
     * Gets the <c>int</c> value of a {@linkplain android.net.Uri Uri}'s query parameter. If there's no parameter
     * exists, it will return <c>defaultValue</c>.
     *
     * @param uri
     *         The {@linkplain android.net.Uri Uri}.
     * @param key
     *         The query parameter.
     * @param defaultValue
     *         Value to return is <c>key</c> doesn't exist.
     * @return an <c>int</c> value of the query parameter; precisely, we use
     * {@linkplain Integer#parseInt(String)} to parse the value.
     */
    public static int getIntQueryParameter(@NonNull Uri uri,
                                           @NonNull String key,
                                           int defaultValue) {
        // getQueryParameter returns the first value when the key is repeated, and null when the
        // key is absent.
        String value = uri.getQueryParameter(key);
        // Both an absent key and an empty value such as "?n=" give defaultValue. Any other value
        // that is not a valid int, such as "abc", "1.5" or "3000000000", makes parseInt throw
        // NumberFormatException instead of falling back to the default.
        return TextUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value);
    }//getIntQueryParameter()

    /**
     * Gets the <c>int</c> value of a {@linkplain android.net.Uri Uri}'s query parameter. If there's no parameter
     * exists, it will return <c>0</c>.
     *
     * @param uri
     *         The {@linkplain android.net.Uri Uri}.
     * @param key
     *         The query parameter.
     * @return an <c>int</c> value of the query parameter; precisely, we use {@linkplain Integer#parseInt(String)} to
     * parse the value.
     */
    public static int getIntQueryParameter(@NonNull Uri uri,
                                           @NonNull String key) {
        // The default is 0, so callers cannot tell a missing key from an explicit "n=0".
        return getIntQueryParameter(uri, key, 0);
    }//getIntQueryParameter()

    /**
     * Gets the <c>long</c> value of a {@linkplain android.net.Uri Uri}'s query parameter. If there's no parameter
     * exists, it will return <c>defaultValue</c>.
     *
     * @param uri
     *         The {@linkplain android.net.Uri Uri}.
     * @param key
     *         The query parameter.
     * @param defaultValue
     *         Value to return is <c>key</c> doesn't exist.
     * @return a <c>long</c> value of the query parameter; precisely, we use
     * {@linkplain Long#parseLong(String)} to parse the value.
     */
    public static long getLongQueryParameter(@NonNull Uri uri,
                                             @NonNull String key,
                                             long defaultValue) {
        String value = uri.getQueryParameter(key);
        // Accepts the full signed 64-bit range, for example "3000000000", which the int variant
        // rejects. Values outside that range or with a decimal point throw NumberFormatException.
        return TextUtils.isEmpty(value) ? defaultValue : Long.parseLong(value);
    }//getLongQueryParameter()

    /**
     * Gets the <c>long</c> value of a {@linkplain android.net.Uri Uri}'s query parameter. If there's no parameter
     * exists, it will return <c>0</c>.
     *
     * @param uri
     *         The {@linkplain android.net.Uri Uri}.
     * @param key
     *         The query parameter.
     * @return a <c>long</c> value of the query parameter; precisely, we use {@linkplain Long#parseLong(String)} to
     * parse the value.
     */
    public static long getLongQueryParameter(@NonNull Uri uri,
                                             @NonNull String key) {
        // The int literal 0 widens to 0L, which is the default when the key is missing or empty.
        return getLongQueryParameter(uri, key, 0);
    }//getLongQueryParameter()

    /**
     * Gets the <c>float</c> value of a {@linkplain android.net.Uri Uri}'s query parameter. If there's no parameter
     * exists, it will return <c>defaultValue</c>.
     *
     * @param uri
     *         The {@linkplain android.net.Uri Uri}.
     * @param key
     *         The query parameter.
     * @param defaultValue
     *         Value to return is <c>key</c> doesn't exist.
     * @return a <c>float</c> value of the query parameter; precisely, we use
     * {@linkplain Float#parseFloat(String)} to parse the value.
     */
    public static float getFloatQueryParameter(@NonNull Uri uri,
                                               @NonNull String key,
                                               float defaultValue) {
        String value = uri.getQueryParameter(key);
        // parseFloat accepts forms such as "1e3" = 1000.0, "NaN" and "Infinity", and ignores
        // leading and trailing whitespace. Blank but non-empty text such as "%20" still throws
        // NumberFormatException.
        return TextUtils.isEmpty(value) ? defaultValue : Float.parseFloat(value);
    }//getFloatQueryParameter()

    /**
     * Gets the <c>float</c> value of a {@linkplain android.net.Uri Uri}'s query parameter. If there's no parameter
     * exists, it will return <c>0</c>.
     *
     * @param uri
     *         The {@linkplain android.net.Uri Uri}.
     * @param key
     *         The query parameter.
     * @return a <c>float</c> value of the query parameter; precisely, we use {@linkplain Float#parseFloat(String)} to
     * parse the value.
     */
    public static float getFloatQueryParameter(@NonNull Uri uri,
                                               @NonNull String key) {
        // The int literal 0 widens to 0.0f.
        return getFloatQueryParameter(uri, key, 0);
    }//getFloatQueryParameter()

    /**
     * Gets the <c>double</c> value of a {@linkplain android.net.Uri Uri}'s query parameter. If there's no parameter
     * exists, it will return <c>defaultValue</c>.
     *
     * @param uri
     *         The {@linkplain android.net.Uri Uri}.
     * @param key
     *         The query parameter.
     * @param defaultValue
     *         Value to return is <c>key</c> doesn't exist.
     * @return a <c>double</c> value of the query parameter; precisely, we use
     * {@linkplain Double#parseDouble(String)} to parse the value.
     */
    public static double getDoubleQueryParameter(@NonNull Uri uri,
                                                 @NonNull String key,
                                                 double defaultValue) {
        String value = uri.getQueryParameter(key);
        // Same parsing rules as the float variant but in double precision, so "0.1" keeps more
        // digits than it would as a float.
        return TextUtils.isEmpty(value) ? defaultValue : Double.parseDouble(value);
    }//getDoubleQueryParameter()

    /**
     * Gets the <c>double</c> value of a {@linkplain android.net.Uri Uri}'s query parameter. If there's no parameter
     * exists, it will return <c>0</c>.
     *
     * @param uri
     *         The {@linkplain android.net.Uri Uri}.
     * @param key
     *         The query parameter.
     * @return a <c>double</c> value of the query parameter; precisely, we use {@linkplain Double#parseDouble(String)}
     * to parse the value.
     */
    public static double getDoubleQueryParameter(@NonNull Uri uri,
                                                 @NonNull String key) {
        // The int literal 0 widens to 0.0, which is returned for a missing or empty parameter.
        return getDoubleQueryParameter(uri, key, 0);
    }//getDoubleQueryParameter()

    /**
     * Static helpers only; this class is never instantiated.
     */
    private Uris() {}
}//Uris
