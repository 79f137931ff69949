package bratania.android.underdogs;

/**
 * Documentation only: the API level the marked element needs.
 */
public @interface Api {

    /**
     * No retention is set, so reflection cannot read these values at runtime.
     */
    int level();

    boolean required() default true;
}
