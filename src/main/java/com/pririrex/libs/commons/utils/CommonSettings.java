package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseBooleanArray;

import com.pririrex.libs.commons.R;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.utils.Strings;

/**
 * Common settings.
 *
 */
public class CommonSettings extends SimpleSettingsProvider {

    /**
     * Used as the provider class for every SimpleSettings call in this class.
     */
    private static final Class<? extends SimpleSettingsProvider> CLASS = CommonSettings.class;

    // Here, we declare the preference keys ...
    private static final String KEY_APP_THEME = "app_theme";

    /** Light app theme. */
    public static final int APP_THEME_LIGHT = 0;
    /** Dark app theme. */
    public static final int APP_THEME_DARK = 1;

    /** You need to implement this method, because of unknown database name. */
    @Override
    protected String getDatabaseFileName() {
        // The file name is the three parts joined with commas.
        return Strings.joinWith(',', new Object[]{"commons", "dac3b8b7-2e33-4c08-ad74-9630608c2d70",
                "common-settings.sqlite"});
    }

    /**
     * Sets app theme. Supported values are {@link #APP_THEME_LIGHT} and {@link #APP_THEME_DARK}. Any other values will
     * be ignored.
     *
     * @param context any {@link Context}.
     * @param value   supported values are {@link #APP_THEME_LIGHT} and {@link #APP_THEME_DARK}.
     */
    public static void setAppTheme(@NonNull Context context, int value) {
        // Values other than the two theme constants are dropped without storing anything.
        switch (value) {
            case APP_THEME_LIGHT:
            case APP_THEME_DARK:
                SimpleSettings.setValue(context, CLASS, KEY_APP_THEME, value);
                break;
        }
    }

    /**
     * Gets app theme. The return value can be one of {@link #APP_THEME_LIGHT} and {@link #APP_THEME_DARK}.
     *
     * @param context any {@link Context}.
     * @return one of {@link #APP_THEME_LIGHT} and {@link #APP_THEME_DARK}.
     */
    public static int getAppTheme(@NonNull Context context) {
        // -1 marks a missing or unknown stored value so the resource default is used below.
        int result = SimpleSettings.getInt(context, CLASS, KEY_APP_THEME, -1);

        switch (result) {
            case APP_THEME_LIGHT:
            case APP_THEME_DARK:
                break;
            default:
                // The stored preference takes priority; if there is none, the configured theme
                // resource decides, and a value matching neither theme resource maps to light.
                result = context.getResources().getInteger(R.integer.nw_commons__theme);
                if (result == context.getResources().getInteger(R.integer.nw_commons__theme_light))
                    result = APP_THEME_LIGHT;
                else if (result == context.getResources().getInteger(R.integer.nw_commons__theme_dark))
                    result = APP_THEME_DARK;
                else result = APP_THEME_LIGHT;
        }

        return result;
    }

    /**
     * Kept only in memory and not synchronized; entries are lost when the process ends.
     */
    private static final SparseBooleanArray APP_WIDGETS_VARIANTS = new SparseBooleanArray();

    /**
     * For the widget, sets alternate views for that. You should imagine that an application provides a lot of widgets.
     * And some of them have more than one layout, and depend on users' selecting.
     *
     * @param appWidgetId any ID from {@link AppWidgetManager}.
     * @param alternate   {@code true} to indicate that the {@code appWidgetId} widget has an alternate view,
     *                    {@code false} otherwise.
     */
    public static void setAppWidgetAlternate(int appWidgetId, boolean alternate) {
        // append is efficient for ascending IDs and still correct for any order.
        APP_WIDGETS_VARIANTS.append(appWidgetId, alternate);
    }

    /**
     * Checks whether the widget has an alternate view or not.
     *
     * @param appWidgetId any ID from {@link AppWidgetManager}.
     * @return {@code true} if the widget has an alternate view, {@code false} otherwise.
     */
    public static boolean isAppWidgetAlternate(int appWidgetId) {
        return APP_WIDGETS_VARIANTS.get(appWidgetId, false);
    }
}
