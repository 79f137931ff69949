/*
 * Names Java KeyStore types and reports which of them are expected on the running Android API
 * level. It builds that set once per process and caches it in an atomic reference that only
 * getSupportedTypes reads and writes.
 */
package bratania.android.jrae;

import android.os.Build;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public final class KeyStores {

    @Api(level = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static final String TYPE_ANDROID_CA_STORE = "AndroidCAStore";
    @Api(level = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static final String TYPE_ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * @deprecated Only available on level 8 and below.
     */
    @Deprecated
    public static final String TYPE_BCPKCS12 = "BCPKCS12";
    public static final String TYPE_BKS = "BKS";
    public static final String TYPE_BOUNCY_CASTLE = "BouncyCastle";
    public static final String TYPE_PKCS12 = "PKCS12";
    /**
     * @deprecated Only available on level 8 and below.
     */
    @Deprecated
    public static final String TYPE_PKCS12_DEF = "PKCS12-DEF";

    private KeyStores() {}

    /**
     * Stays null until the first getSupportedTypes call publishes the set, and is never reset.
     */
    private static final AtomicReference<Set<String>> SUPPORTED_TYPES = new AtomicReference<>();

    /**
     * Gets all supported types.
     * <ul>
     * <li>The list returned {@linkplain Collections#unmodifiableSet(Set) is not modifiable}.</li>
     * <li>The list is cached, so it is only built once.</li>
     * </ul>
     */
    @NonNull
    public static Set<String> getSupportedTypes() {
        if (SUPPORTED_TYPES.get() != null) return SUPPORTED_TYPES.get();

        @SuppressWarnings("UnnecessaryLocalVariable")
        final Set<String> result = new HashSet<>();
        // Levels are checked at run time. API 14 and up adds the CA store, and API 18 and up adds
        // the Android key store.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) result.add(TYPE_ANDROID_CA_STORE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) result.add(TYPE_ANDROID_KEY_STORE);
        // Only API 8 and below add the two legacy types.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            result.add(TYPE_BCPKCS12);
            result.add(TYPE_PKCS12_DEF);
        }
        // These three types are added on every level.
        result.add(TYPE_BKS);
        result.add(TYPE_BOUNCY_CASTLE);
        result.add(TYPE_PKCS12);

        @SuppressWarnings("UnnecessaryLocalVariable")
        final Set<String> unmodifiableSet = Collections.unmodifiableSet(result);
        // Two threads may both build a set, but compareAndSet lets only the first publish it. The
        // other thread returns the published set, so every caller gets the same instance.
        return SUPPORTED_TYPES.compareAndSet(null, unmodifiableSet) ? unmodifiableSet : SUPPORTED_TYPES
                .get();
    }

}
