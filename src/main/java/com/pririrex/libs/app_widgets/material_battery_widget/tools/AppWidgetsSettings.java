package com.pririrex.libs.app_widgets.material_battery_widget.tools;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.DatabaseUtils;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;

/**
 * Per-widget settings stored as keys made of the widget ID plus 46, written as decimal and
 * followed by the key name. For widget 7 the text size key is "53text_size_ratio".
 */
public class AppWidgetsSettings extends SimpleSettingsProvider {
    /*
     *===========================================================================
     * Constants
     *===========================================================================
     */

    /**
     * The key for getting last calculated battery percent of an app widget.
     *
     * @see #setLastBatteryPercent(Context, int, int)
     * @see #getLastBatteryPercent(Context, int)
     */
    private static final String KEY_LAST_BATTERY_PERCENT = "last_battery_percent";

    /**
     * @see #setTextSizeRatio(Context, int, float)
     * @see #getTextSizeRatio(Context, int)
     */
    private static final String KEY_TEXT_SIZE_RATIO = "text_size_ratio";
    private static final String KEY_BORDER_SIZE_RATIO = "border_size_ratio";
    private static final String KEY_PROGRESS_SIZE_RATIO = "progress_size_ratio";

    /**
     * @see #setBackgroundColorLow(Context, int, int)
     * @see #getBackgroundColorLow(Context, int)
     */
    private static final String KEY_BACKGROUND_COLOR_LOW = "background_color_low";

    /**
     * @see #setBackgroundColorFull(Context, int, int)
     * @see #getBackgroundColorFull(Context, int)
     */
    private static final String KEY_BACKGROUND_COLOR_FULL = "background_color_full";

    private static final String KEY_TEXT_COLOR_LOW = "text_color_low";
    private static final String KEY_TEXT_COLOR_FULL = "text_color_full";
    private static final String KEY_BORDER_COLOR_LOW = "border_color_low";
    private static final String KEY_BORDER_COLOR_FULL = "border_color_full";
    private static final String KEY_PROGRESS_COLOR_LOW = "progress_color_low";
    private static final String KEY_PROGRESS_COLOR_FULL = "progress_color_full";

    /**
     * The shortcut for each app widget.
     *
     * @see #getAppShortcut(Context, int)
     * @see #setAppShortcut(Context, int, ComponentName)
     */
    private static final String KEY_APP_SHORTCUT = "app_shortcut";

    /**
     * @see #isButtonSettingsShown(Context, int)
     * @see #setButtonSettingsShown(Context, int, boolean)
     */
    private static final String KEY_SHOW_BUTTON_SETTINGS = "show_button_settings";

    /*
     *===========================================================================
     * Level: Battery percent
     *===========================================================================
     */

    /**
     * Sets the last battery percent for an app widget.
     *
     * @param context the app widget context.
     * @param appWidgetId the app widget ID.
     * @param percent the percent.
     * @see #getLastBatteryPercent(Context, int)
     */
    public static void setLastBatteryPercent(@NonNull Context context, int appWidgetId, int percent) {
        // The prefix is (appWidgetId + 46) added as a number first, since int plus int is
        // evaluated before string concatenation. Key formats here must stay matched with the GLOB
        // in getDeleteCpo.
        SimpleSettings.setValue(context, CLASS, appWidgetId + 46 + KEY_LAST_BATTERY_PERCENT, percent);
    }

    /**
     * Gets the last battery percent for an app widget.
     *
     * @param context the app widget context.
     * @param appWidgetId the app widget ID.
     * @see #setLastBatteryPercent(Context, int, int)
     */
    public static int getLastBatteryPercent(@NonNull Context context, int appWidgetId) {
        // Returns -1 when no percent has been stored yet.
        return SimpleSettings.getInt(context, CLASS, appWidgetId + 46 + KEY_LAST_BATTERY_PERCENT, -1);
    }

    /*
     *===========================================================================
     * Level: Settings
     *===========================================================================
     */

    public static void setTextSizeRatio(@NonNull Context context, int appWidgetId, float size) {
        SimpleSettings.setValue(context, CLASS, appWidgetId + 46 + KEY_TEXT_SIZE_RATIO, size);
    }

    public static float getTextSizeRatio(@NonNull Context context, int appWidgetId) {
        // -1 marks an unset value; NaN also fails both comparisons, so it falls back to the theme
        // as well.
        float textSizeRatio = SimpleSettings.getFloat(context, CLASS, appWidgetId + 46 + KEY_TEXT_SIZE_RATIO, -1f);
        // Only values in (0, 100] are taken; anything else, such as 0, negative or 150, yields the
        // theme ratio.
        if (!(textSizeRatio > 0f) || !(textSizeRatio <= 100f)) return AppWidgetTheme.getInstance(context, appWidgetId).textSizeRatio;
        else return textSizeRatio;
    }

    public static void setBorderSizeRatio(@NonNull Context context, int appWidgetId, float size) {
        SimpleSettings.setValue(context, CLASS, appWidgetId + 46 + KEY_BORDER_SIZE_RATIO, size);
    }

    public static float getBorderSizeRatio(@NonNull Context context, int appWidgetId) {
        float borderSizeRatio = SimpleSettings.getFloat(context, CLASS, appWidgetId + 46 + KEY_BORDER_SIZE_RATIO, -1f);
        // Same (0, 100] range check as the text size; out of range values use the theme border
        // ratio.
        if (!(borderSizeRatio > 0f) || !(borderSizeRatio <= 100f)) return AppWidgetTheme.getInstance(context, appWidgetId).borderSizeRatio;
        else return borderSizeRatio;
    }

    public static void setProgressSizeRatio(@NonNull Context context, int appWidgetId, float size) {
        SimpleSettings.setValue(context, CLASS, appWidgetId + 46 + KEY_PROGRESS_SIZE_RATIO, size);
    }

    public static float getProgressSizeRatio(@NonNull Context context, int appWidgetId) {
        float progressSizeRatio = SimpleSettings.getFloat(context, CLASS, appWidgetId + 46 + KEY_PROGRESS_SIZE_RATIO, -1f);
        // Same (0, 100] range check; out of range values use the theme progress ratio.
        if (!(progressSizeRatio > 0f) || !(progressSizeRatio <= 100f)) return AppWidgetTheme.getInstance(context, appWidgetId).progressSizeRatio;
        else return progressSizeRatio;
    }

    public static void setBackgroundColorLow(@NonNull Context context, int appWidgetId, int color) {
        SimpleSettings.setValue(context, CLASS, appWidgetId + 46 + KEY_BACKGROUND_COLOR_LOW, color);
    }

    public static void setBackgroundColorFull(@NonNull Context context, int appWidgetId, int color) {
        SimpleSettings.setValue(context, CLASS, appWidgetId + 46 + KEY_BACKGROUND_COLOR_FULL, color);
    }

    /**
     * @return The background color low for this widget. If color isn't set, the returned value is {@link
     * com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme#getInstance(Context, int)}.{@link
     * com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme#backgroundColor}.
     */
    public static int getBackgroundColorLow(@NonNull Context context, int appWidgetId) {
        // 0 means unset, so fully transparent black can never be stored as a custom color; it
        // always reads back as the theme color.
        int color = SimpleSettings.getInt(context, CLASS, appWidgetId + 46 + KEY_BACKGROUND_COLOR_LOW, 0);
        // Both low and full background colors fall back to the same theme backgroundColor.
        return color == 0 ? AppWidgetTheme.getInstance(context, appWidgetId).backgroundColor : color;
    }

    /**
     * @return The background color full for this widget. If color isn't set, the returned value is {@link
     * com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme#getInstance(Context, int)}.{@link
     * com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme#backgroundColor}.
     */
    public static int getBackgroundColorFull(@NonNull Context context, int appWidgetId) {
        int color = SimpleSettings.getInt(context, CLASS, appWidgetId + 46 + KEY_BACKGROUND_COLOR_FULL, 0);
        return color == 0 ? AppWidgetTheme.getInstance(context, appWidgetId).backgroundColor : color;
    }

    public static void setTextColorLow(@NonNull Context context, int appWidgetId, int color) {
        SimpleSettings.setValue(context, CLASS, appWidgetId + 46 + KEY_TEXT_COLOR_LOW, color);
    }

    /**
     * @return The text color low for this widget. If color isn't set, the returned value is {@link
     * com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme#getInstance(Context, int)}.{@link
     * com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme#baseColor}.
     */
    public static int getTextColorLow(@NonNull Context context, int appWidgetId) {
        // Text colors fall back to the theme baseColor when the stored value is 0.
        int color = SimpleSettings.getInt(context, CLASS, appWidgetId + 46 + KEY_TEXT_COLOR_LOW, 0);
        return color == 0 ? AppWidgetTheme.getInstance(context, appWidgetId).baseColor : color;
    }

    public static void setTextColorFull(@NonNull Context context, int appWidgetId, int color) {
        SimpleSettings.setValue(context, CLASS, appWidgetId + 46 + KEY_TEXT_COLOR_FULL, color);
    }

    /**
     * @return The text color full for this widget. If color isn't set, the returned value is {@link
     * com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme#getInstance(Context, int)}.{@link
     * com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme#baseColor}.
     */
    public static int getTextColorFull(@NonNull Context context, int appWidgetId) {
        int color = SimpleSettings.getInt(context, CLASS, appWidgetId + 46 + KEY_TEXT_COLOR_FULL, 0);
        return color == 0 ? AppWidgetTheme.getInstance(context, appWidgetId).baseColor : color;
    }

    public static void setBorderColorLow(@NonNull Context context, int appWidgetId, int color) {
        SimpleSettings.setValue(context, CLASS, appWidgetId + 46 + KEY_BORDER_COLOR_LOW, color);
    }

    /**
     * @return The border color low for this widget. If color isn't set, the returned value is {@link
     * com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme#getInstance(Context, int)}.{@link
     * com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme#borderColor}.
     */
    public static int getBorderColorLow(@NonNull Context context, int appWidgetId) {
        // Border colors fall back to the theme borderColor when the stored value is 0.
        int color = SimpleSettings.getInt(context, CLASS, appWidgetId + 46 + KEY_BORDER_COLOR_LOW, 0);
        return color == 0 ? AppWidgetTheme.getInstance(context, appWidgetId).borderColor : color;
    }

    public static void setBorderColorFull(@NonNull Context context, int appWidgetId, int color) {
        SimpleSettings.setValue(context, CLASS, appWidgetId + 46 + KEY_BORDER_COLOR_FULL, color);
    }

    /**
     * @return The border color full for this widget. If color isn't set, the returned value is {@link
     * com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme#getInstance(Context, int)}.{@link
     * com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme#borderColor}.
     */
    public static int getBorderColorFull(@NonNull Context context, int appWidgetId) {
        int color = SimpleSettings.getInt(context, CLASS, appWidgetId + 46 + KEY_BORDER_COLOR_FULL, 0);
        return color == 0 ? AppWidgetTheme.getInstance(context, appWidgetId).borderColor : color;
    }

    public static void setProgressColorLow(@NonNull Context context, int appWidgetId, int color) {
        SimpleSettings.setValue(context, CLASS, appWidgetId + 46 + KEY_PROGRESS_COLOR_LOW, color);
    }

    /**
     * @return The progress color low for this widget. If color isn't set, the returned value is {@link
     * com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme#getInstance(Context, int)}.{@link
     * com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme#progressColor}.
     */
    public static int getProgressColorLow(@NonNull Context context, int appWidgetId) {
        // Progress colors fall back to the theme progressColor when the stored value is 0.
        int color = SimpleSettings.getInt(context, CLASS, appWidgetId + 46 + KEY_PROGRESS_COLOR_LOW, 0);
        return color == 0 ? AppWidgetTheme.getInstance(context, appWidgetId).progressColor : color;
    }

    public static void setProgressColorFull(@NonNull Context context, int appWidgetId, int color) {
        SimpleSettings.setValue(context, CLASS, appWidgetId + 46 + KEY_PROGRESS_COLOR_FULL, color);
    }

    /**
     * @return The progress color full for this widget. If color isn't set, the returned value is {@link
     * com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme#getInstance(Context, int)}.{@link
     * com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme#progressColor}.
     */
    public static int getProgressColorFull(@NonNull Context context, int appWidgetId) {
        int color = SimpleSettings.getInt(context, CLASS, appWidgetId + 46 + KEY_PROGRESS_COLOR_FULL, 0);
        return color == 0 ? AppWidgetTheme.getInstance(context, appWidgetId).progressColor : color;
    }

    public static ComponentName getAppShortcut(Context context, int appWidgetId) {
        // The value is a flattened ComponentName, as written by setAppShortcut.
        String value = SimpleSettings.getValue(context, CLASS, appWidgetId + 46 + KEY_APP_SHORTCUT);
        // A missing or empty value gives null instead of trying to unflatten it.
        if (TextUtils.isEmpty(value)) return null;
        else return ComponentName.unflattenFromString(value);
    }

    public static void setAppShortcut(Context context, int appWidgetId, ComponentName value) {
        // A null component deletes the key, so getAppShortcut then returns null.
        String key = appWidgetId + 46 + KEY_APP_SHORTCUT;
        if (value == null) SimpleSettings.deleteKey(context, CLASS, key);
        else SimpleSettings.setValue(context, CLASS, key, value.flattenToString());
    }

    /**
     * @param context Context.
     * @param appWidgetId App widget ID.
     * @return Whether the settings button is shown on the specified app widget. Default is {@code false}.
     * @see #setButtonSettingsShown(Context, int, boolean)
     */
    public static boolean isButtonSettingsShown(Context context, int appWidgetId) {
        // Defaults to false when the widget has no stored value.
        return SimpleSettings.getBoolean(context, CLASS, appWidgetId + 46 + KEY_SHOW_BUTTON_SETTINGS, false);
    }

    public static void setButtonSettingsShown(Context context, int appWidgetId, boolean shown) {
        SimpleSettings.setValue(context, CLASS, appWidgetId + 46 + KEY_SHOW_BUTTON_SETTINGS, shown);
    }

    /**
     * @param context Context.
     * @param appWidgetId App widget ID.
     * @return The {@link ContentProviderOperation} to delete all settings of the specified app widget.
     */
    public static ContentProviderOperation getDeleteCpo(@NonNull Context context, int appWidgetId) {
        // Keys are the number (appWidgetId + 46) directly followed by a key name starting with a letter.
        return CPOBuilder.newDelete(
                SimpleContract.getContentUri(context, CLASS, SimpleSettings.class))
                .withSelection(Strings.join(SimpleSettings.COLUMN_KEY, "GLOB",
                        DatabaseUtils.sqlEscapeString((appWidgetId + 46) + "[a-z]*")), null)
                .build();
    }

    /**
     * Changing this file name starts a new, empty settings database, losing all stored widget
     * settings.
     */
    @Override
    protected String getDatabaseFileName() {
        return "material-battery-widget.app-widgets-settings.b000ebbf_e35d_4390_8892_d37096d149c9.sqlite";
    }

    /**
     * The provider class that every SimpleSettings call here uses to select its store.
     */
    private static final Class<? extends SimpleSettingsProvider> CLASS = AppWidgetsSettings.class;
}
