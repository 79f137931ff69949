package bratania.android.underdogs;

/**
 * Documentation only: marks what its name says.
 */
public @interface BoolRes {
}
