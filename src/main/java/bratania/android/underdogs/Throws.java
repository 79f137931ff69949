package bratania.android.underdogs;

/**
 * Documentation only: what using the marked element can throw, and why.
 */
public @interface Throws {

    Class<? extends Throwable>[] exceptions();

    /**
     * Optional, unlike exceptions, which every use must set.
     */
    String[] reasons() default {};
}
