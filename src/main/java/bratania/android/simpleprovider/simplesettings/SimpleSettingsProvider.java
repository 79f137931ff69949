/*
 * Provides a key/value store as one SimpleProvider table whose values are all kept as text. The
 * table is declared by the nested SimpleSettings class. getTableClassesContainers lists that
 * class's container next to the concrete subclass, so both this table and any tables the subclass
 * declares are found. SimpleSettings's static methods address the store through a provider class.
 * Writes insert with PARAM_REPLACE set to true, and the key column is unique. Reads query by key,
 * and the typed getters convert the text back or fall back to a default.
 */
package bratania.android.simpleprovider.simplesettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * A key/value settings store. Subclasses name their database file; the values are read and written
 * through {@link SimpleSettings}.
 */
public abstract class SimpleSettingsProvider extends SimpleProvider {

    /**
     * Declared abstract again, so every concrete settings provider must name its own database
     * file.
     */
    @Override
    protected abstract String getDatabaseFileName();

    @Override
    protected Class<?>[] getTableClassesContainers() {
        // The settings table is declared here, not in the subclass.
        return new Class<?>[]{SimpleSettingsProvider.class, getClass()};
    }

    /**
     * The settings table: one row a key, its value kept as text.
     */
    @Table("simple_settings")
    public static final class SimpleSettings implements BaseTable {

        /**
         * Unique and not null, so each key has at most one row.
         */
        @Column(type = Column.Type.TEXT, notNull = true, unique = true)
        public static final String COLUMN_KEY = "key";

        /**
         * Nullable: storing null makes getValue return null, the same as for a key that is not
         * set.
         */
        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_VALUE = "value";

        /**
         * Only the static members are used, so the class is never instantiated.
         */
        private SimpleSettings() {
        }

        @NonNull
        private static Uri getContentUri(@NonNull Context context, @NonNull Class<? extends SimpleSettingsProvider> clazz) {
            return SimpleContract.getContentUri(context, clazz, SimpleSettings.class);
        }

        public static void setValue(@NonNull Context context, @NonNull Class<? extends SimpleSettingsProvider> clazz,
                                    @NonNull String key, @Nullable String value) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_KEY, key);
            values.put(COLUMN_VALUE, value);
            // The key and value go in as one row, with PARAM_REPLACE set on the URI.
            context.getContentResolver().insert(getContentUri(context, clazz).buildUpon()
                    .appendQueryParameter(PARAM_REPLACE, SimpleContract.TRUE_AS_STRING).build(), values);
        }

        public static void setValue(@NonNull Context context, @NonNull Class<? extends SimpleSettingsProvider> clazz,
                                    @NonNull String key, int value) {
            // Numbers are stored as decimal text: 42 becomes "42", and 1.5f becomes "1.5".
            setValue(context, clazz, key, Integer.toString(value));
        }

        public static void setValue(@NonNull Context context, @NonNull Class<? extends SimpleSettingsProvider> clazz,
                                    @NonNull String key, float value) {
            setValue(context, clazz, key, Float.toString(value));
        }

        public static void setValue(@NonNull Context context, @NonNull Class<? extends SimpleSettingsProvider> clazz,
                                    @NonNull String key, boolean value) {
            // Stored as "true" or "false", which getBoolean reads back.
            setValue(context, clazz, key, Boolean.toString(value));
        }

        /**
         * @return the key's value, or {@code null} if the key is not set
         */
        @Nullable
        public static String getValue(@NonNull Context context, @NonNull Class<? extends SimpleSettingsProvider> clazz,
                                      @NonNull String key) {
            // The key is passed as a bound selection argument, so quotes in it need no escaping.
            Cursor cursor = context.getContentResolver().query(getContentUri(context, clazz),
                    new String[]{COLUMN_VALUE}, COLUMN_KEY + "=?", new String[]{key}, null);
            // A null cursor is treated like a missing key.
            if (cursor == null) return null;
            try {
                // Reads only the first row; the unique key means there is at most one.
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                // Closes the cursor in finally, so it is released even if reading throws.
                cursor.close();
            }
        }

        public static int getInt(@NonNull Context context, @NonNull Class<? extends SimpleSettingsProvider> clazz,
                                 @NonNull String key, int defaultValue) {
            try {
                // Integer.parseInt(null) throws NumberFormatException, so an unset key gives the
                // default; so does text such as "1.5" that was written by the float setter.
                return Integer.parseInt(getValue(context, clazz, key));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public static float getFloat(@NonNull Context context, @NonNull Class<? extends SimpleSettingsProvider> clazz,
                                     @NonNull String key, float defaultValue) {
            try {
                // Float.parseFloat(null) throws NullPointerException, hence both catches; "42"
                // written by the int setter reads back as 42.0f.
                return Float.parseFloat(getValue(context, clazz, key));
            } catch (NullPointerException | NumberFormatException e) {
                return defaultValue;
            }
        }

        public static boolean getBoolean(@NonNull Context context, @NonNull Class<? extends SimpleSettingsProvider> clazz,
                                         @NonNull String key, boolean defaultValue) {
            String value = getValue(context, clazz, key);
            // parseBoolean is true only for "true" in any letter case, so stored text such as "1"
            // gives false, not the default.
            return value != null ? Boolean.parseBoolean(value) : defaultValue;
        }

        public static void deleteKey(@NonNull Context context, @NonNull Class<? extends SimpleSettingsProvider> clazz,
                                     @NonNull String key) {
            // After deletion, getValue returns null and the typed getters return their defaults.
            context.getContentResolver().delete(getContentUri(context, clazz), COLUMN_KEY + "=?", new String[]{key});
        }
    }
}
