package bratania.android.underdogs;

/**
 * Documentation only: the marked name is a parameter (an extra, a query parameter) of these types.
 */
public @interface Param {

    enum Type {
        INPUT, OUTPUT, IN_OUT
    }

    /**
     * The only element without a default, so every use must set it.
     */
    Class<?>[] dataTypes();

    Class<?>[] itemDataTypes() default {};

    Type type() default Type.INPUT;

    boolean required() default false;
}
