/*
 * Keeps inventory app widget settings as key/value rows in a settings provider that has its own
 * SQLite file. Per-widget keys join a prefix, the widget id and a setting name with dots, so all
 * settings of one widget share the prefix "inventory_app_widgets.<id>.". getCpoToDeleteSettings
 * matches that prefix to remove them together. Component names are stored flattened to strings and
 * parsed back on read, and empty or unparsable values come back as null.
 */
package com.pririrex.libs.app_widgets.inventory.providers;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;

/**
 * Provide access to lib settings.
 *
 */
public class LibSettings extends SimpleSettingsProvider {

    /**
     * Passed to every SimpleSettings call so that reads and writes go to this provider's store.
     */
    private static final Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;

    @Override
    protected String getDatabaseFileName() {
        return "inventory-app-widget.cafd8269-f250-435a-a668-f5ca9136a95b.lib-settings.sqlite";
    }

    public static class InventoryAppWidgets {

        //-- KEYS for INVENTORY APP WIDGETS

        private static final String KEY_INITIAL_LAUNCHER_ACTIVITY_PROVIDER = "inventory_app_widgets.initial_launcher_activity_provider";

        private static final String KEY_PREFIX = "inventory_app_widgets";
        private static final String KEY_THEME_INDEX = "theme_index";
        private static final String KEY_LAUNCHER_ACTIVITY_PROVIDER = "launcher_activity_provider";

        @Nullable
        public static ComponentName getInitialLauncherActivityProvider(@NonNull Context context) {
            final String key = KEY_INITIAL_LAUNCHER_ACTIVITY_PROVIDER;
            String value = SimpleSettings.getValue(context, CLASS, key);
            // Null or empty means nothing is stored, so there is nothing to parse.
            if (TextUtils.isEmpty(value))
                return null;
            try {
                // A string without a '/' gives null here, and any exception is printed and also
                // turned into null, so callers only need to handle null.
                return ComponentName.unflattenFromString(value);
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }

        public static void setInitialLauncherActivityProvider(@NonNull Context context, @Nullable ComponentName componentName) {
            final String key = KEY_INITIAL_LAUNCHER_ACTIVITY_PROVIDER;
            // Storing null clears the component, and the getter then returns null.
            SimpleSettings.setValue(context, CLASS, key, componentName != null ? componentName.flattenToString() : null);
        }

        public static void setThemeIndex(@NonNull Context context, int appWidgetId, int index) {
            // For widget 7 the key is "inventory_app_widgets.7.theme_index", which falls under the
            // prefix removed by getCpoToDeleteSettings.
            String key = Strings.joinWith('.', KEY_PREFIX, appWidgetId, KEY_THEME_INDEX);
            SimpleSettings.setValue(context, CLASS, key, index);
        }

        public static int getThemeIndex(@NonNull Context context, int appWidgetId) {
            String key = Strings.joinWith('.', KEY_PREFIX, appWidgetId, KEY_THEME_INDEX);
            // Gives 0 when this widget has no stored theme index.
            return SimpleSettings.getInt(context, CLASS, key, 0);
        }

        @Nullable
        public static ComponentName getLauncherActivityProvider(@NonNull Context context, int appWidgetId) {
            final String key = Strings.joinWith('.', KEY_PREFIX, appWidgetId, KEY_LAUNCHER_ACTIVITY_PROVIDER);
            String value = SimpleSettings.getValue(context, CLASS, key);
            if (TextUtils.isEmpty(value))
                return null;
            try {
                return ComponentName.unflattenFromString(value);
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }

        public static void setLauncherActivityProvider(@NonNull Context context, int appWidgetId, @Nullable ComponentName componentName) {
            // Same key layout as the theme index, e.g.
            // "inventory_app_widgets.7.launcher_activity_provider" for widget 7.
            final String key = Strings.joinWith('.', KEY_PREFIX, appWidgetId, KEY_LAUNCHER_ACTIVITY_PROVIDER);
            SimpleSettings.setValue(context, CLASS, key, componentName != null ? componentName.flattenToString() : null);
        }

        @NonNull
        public static final ContentProviderOperation getCpoToDeleteSettings(@NonNull Context context, int appWidgetId) {
            // Only builds the delete; the caller must apply it. For widget 7 the clause is "key
            // LIKE 'inventory_app_widgets.7.%'", and the dot after the id keeps widget 70's keys
            // from matching.
            return CPOBuilder.newDelete(SimpleContract.getContentUri(context, CLASS, SimpleSettings.class),
                    Strings.join(SimpleSettings.COLUMN_KEY, "LIKE", "'" + KEY_PREFIX + '.' + appWidgetId + ".%'"))
                    .build();
        }

    }

}
