package bratania.android.simpleprovider.utils;

import bratania.android.underdogs.NonNull;

/**
 * String helpers.
 */
public final class Strings {

    private Strings() {
    }

    /**
     * Joins the parts' {@link String#valueOf(Object) string values} with single spaces.
     */
    @NonNull
    public static String join(@NonNull Object... parts) {
        // Delegates with a space, so join("a", 1) gives "a 1".
        return joinWith(' ', parts);
    }

    /**
     * Joins the parts' {@link String#valueOf(Object) string values} with the separator.
     */
    @NonNull
    public static String joinWith(char separator, @NonNull Object... parts) {
        StringBuilder result = new StringBuilder();
        // The separator goes only between parts, so no parts give an empty result and a null part
        // appears as "null".
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) result.append(separator);
            result.append(parts[i]);
        }
        return result.toString();
    }
}
