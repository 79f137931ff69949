package bratania.android.simpleprovider.database;

/**
 * The base of every table type: a table with no columns of its own.
 */
public interface BaseEmptyTable {
}
