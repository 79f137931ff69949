package bratania.android.underdogs;

/**
 * Documentation only: the permissions the marked element uses.
 */
public @interface Permissions {

    /**
     * Has no default, so every use must list the names.
     */
    String[] names();

    String description() default "";

    boolean required() default true;
}
