package bratania.android.simpleprovider;

/**
 * Switches of this library.
 */
public final class Sp {

    /** Whether the providers and services log what they do. */
    public static final boolean DEBUG = false;

    /**
     * Only constants live here, so no instance is ever made.
     */
    private Sp() {
    }
}
