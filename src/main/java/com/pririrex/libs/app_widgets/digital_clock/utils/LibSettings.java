/*
 * Stores per-widget and shared settings of a digital clock app widget in a settings content
 * provider, and loads the widget's visual themes from Android resources. Each accessor builds a
 * string key from a prefix, an optional widget id and a fixed name, then reads or writes it
 * through SimpleSettings bound to this provider class. All per-widget keys of one widget can be
 * removed together by one delete operation that matches that widget's key prefix. Themes are
 * parsed from a resource array of styles into Theme objects, each holding fonts, date and time
 * DateFormat lists and background data, and cached in static fields for the normal and alternate
 * sets. DateFormat turns a stored pattern into text through SimpleDateFormat and an optional case
 * change.
 */
package com.pririrex.libs.app_widgets.digital_clock.utils;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.pririrex.libs.app_widgets.digital_clock.R;
import com.pririrex.libs.commons.Themes;
import com.pririrex.libs.commons.utils.CommonRes;
import com.pririrex.libs.commons.utils.CommonSettings;

import bratania.android.res.Font;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Contains general settings for the library.
 */
public class LibSettings extends SimpleSettingsProvider {

    /**
     * Provider class passed to every settings read, write and content URI here, so all keys live
     * in the store this provider owns.
     */
    private static final Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;

    @Override
    protected String getDatabaseFileName() {
        // Database file name handed to the base provider for its settings storage.
        return "digital-clock-widget.lib-settings.33bc1bac-1c70-4075-acc1-23c04922bcac.sqlite";
    }

    /** Root of this library's assets. */
    public static final String ASSET_PATH_ROOT = CommonRes.applicationIdToAssetPathRoot("com.pririrex.libs.app_widgets.digital_clock");
    /** Path to fonts assets. */
    public static final String ASSET_PATH_FONTS = CommonRes.joinPaths(ASSET_PATH_ROOT, "fonts");

    /**
     * Settings for digital clock widgets, reached through INSTANCE. Most values are keyed per
     * widget id under the prefix from getKeyPrefix. The date and time format indices are shared by
     * all widgets because their keys omit the id.
     */
    public static final class DigitalClockAppWidgets extends AppWidgets {

        /**
         * Key names appended after the prefix and, for per-widget values, after the widget id;
         * renaming one leaves values already stored under the old key unread.
         */
        private static final String KEY_THEME_INDEX = "theme_index";
        private static final String KEY_DATE_FORMAT_INDEX = "date_format_index";
        private static final String KEY_TIME_FORMAT_INDEX = "time_format_index";
        private static final String KEY_FONT_INDEX = "font_index";
        private static final String KEY_AM_PM_FONT_INDEX = "am_pm_font_index";
        private static final String KEY_DATE_FONT_INDEX = "date_font_index";
        private static final String KEY_APP_SHORTCUT = "app_shortcut";
        private static final String KEY_SHOW_DATE = "show_date";
        private static final String KEY_HIGHLIGHT_DAY = "highlight_day";
        private static final String KEY_SHOW_BUTTON_SETTINGS = "show_button_settings";
        private static final String KEY_BACKGROUND_COLOR = "background_color";
        private static final String KEY_BACKGROUND_INDEX = "background_index";
        private static final String KEY_TEXT_COLOR = "text_color";

        /**
         * Single shared instance; the class is final and its constructor protected, so other code
         * uses this field.
         */
        public static final DigitalClockAppWidgets INSTANCE = new DigitalClockAppWidgets();

        protected DigitalClockAppWidgets() {}

        @Override
        protected String getKeyPrefix() {
            // Extends the base prefix to app_widgets.digital_clocks, so a per-widget key for
            // widget 7 reads app_widgets.digital_clocks.7.theme_index.
            return super.getKeyPrefix() + ".digital_clocks";
        }

        public final void setThemeIndex(Context context, int appWidgetId, int themeIndex) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_THEME_INDEX, themeIndex);
        }

        public final int getThemeIndex(Context context, int appWidgetId) {
            // A missing key yields 0, the first theme; the value is not range-checked here,
            // getTheme does that.
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_THEME_INDEX, 0);
        }

        public final Theme getTheme(Context context, int appWidgetId) {
            // The widget id decides whether the normal or alternate theme set is used, and the
            // stored index is read within that set.
            Theme[] themes = AppWidgets.getThemes(context, CommonSettings.isAppWidgetAlternate(appWidgetId));
            int theme_index = getThemeIndex(context, appWidgetId);
            // Falls back to the first theme when the stored index no longer fits, e.g. stored
            // index 5 with only 3 themes gives themes[0]. The set must hold at least one theme, or
            // themes[0] throws.
            if (theme_index < 0 || theme_index >= themes.length)
                theme_index = 0;
            return themes[theme_index];
        }

        public final boolean isDateShown(Context context, int appWidgetId) {
            // The date line stays hidden until it is turned on for this widget.
            return SimpleSettings.getBoolean(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_SHOW_DATE, false);
        }

        public final void setDateShown(Context context, int appWidgetId, boolean shown) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_SHOW_DATE, shown);
        }

        public final int getDateFormatIndex(Context context) {
            // Shared by all widgets: the key has no widget id
            // (app_widgets.digital_clocks.date_format_index), so getCpoToDeleteSettings leaves it
            // in place.
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + '.' + KEY_DATE_FORMAT_INDEX, 0);
        }

        public final void setDateFormatIndex(Context context, int format_index) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + '.' + KEY_DATE_FORMAT_INDEX, format_index);
        }

        public final boolean isHighlightDay(Context context, int appWidgetId) {
            // Defaults to true, unlike isDateShown.
            return SimpleSettings.getBoolean(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_HIGHLIGHT_DAY, true);
        }

        public final void setHighlightDay(Context context, int appWidgetId, boolean highlight_day) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_HIGHLIGHT_DAY, highlight_day);
        }

        public final int getTimeFormatIndex(Context context) {
            // Shared like the date format index; the result is not checked against any theme's
            // timeFormats length.
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + '.' + KEY_TIME_FORMAT_INDEX, 0);
        }

        public final void setTimeFormatIndex(Context context, int format_index) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + '.' + KEY_TIME_FORMAT_INDEX, format_index);
        }

        public final int getFontIndex(Context context, int appWidgetId) {
            // Index into a theme's font array, default 0; nothing here checks it against the
            // selected theme's font count.
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_FONT_INDEX, 0);
        }

        public final void setFontIndex(Context context, int appWidgetId, int fontIndex) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_FONT_INDEX, fontIndex);
        }

        public final int getAmpmFontIndex(Context context, int appWidgetId) {
            // Separate font choice for the AM/PM text, stored and defaulted like the main font
            // index.
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_AM_PM_FONT_INDEX, 0);
        }

        public final void setAmpmFontIndex(Context context, int appWidgetId, int ampmFontIndex) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_AM_PM_FONT_INDEX, ampmFontIndex);
        }

        public final int getDateFontIndex(Context context, int appWidgetId) {
            // Separate font choice for the date line, default 0, unchecked like the other font
            // indices.
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_DATE_FONT_INDEX, 0);
        }

        public final void setDateFontIndex(Context context, int appWidgetId, int dateFontIndex) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_DATE_FONT_INDEX, dateFontIndex);
        }

        public final ComponentName getAppShortcut(Context context, int appWidgetId) {
            // The component is stored as its flattened string form.
            String string = SimpleSettings.getValue(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_APP_SHORTCUT);
            // No stored value or an empty one means no shortcut, returned as null.
            if (TextUtils.isEmpty(string))
                return null;
            // The platform parser returns null for a string without a package/class separator, so
            // callers must handle null from this path too.
            return ComponentName.unflattenFromString(string);
        }

        public final void setAppShortcut(Context context, int appWidgetId, ComponentName cmp) {
            String key = getKeyPrefix() + '.' + appWidgetId + '.' + KEY_APP_SHORTCUT;
            // A null component removes the key instead of storing an empty string, so
            // getAppShortcut then returns null.
            if (cmp == null)
                SimpleSettings.deleteKey(context, CLASS, key);
            else
                SimpleSettings.setValue(context, CLASS, key, cmp.flattenToString());
        }

        public final boolean isButtonSettingsShown(Context context, int appWidgetId) {
            // The settings button is shown unless turned off for this widget.
            return SimpleSettings.getBoolean(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_SHOW_BUTTON_SETTINGS, true);
        }

        public final void setButtonSettingsShown(Context context, int appWidgetId, boolean show) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_SHOW_BUTTON_SETTINGS, show);
        }

        public final int getBackgroundColor(Context context, int appWidgetId, int defaultColor) {
            // The caller supplies the fallback used when this widget has no stored color.
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_BACKGROUND_COLOR, defaultColor);
        }

        public final void setBackgroundColor(Context context, int appWidgetId, int backgroundColor) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_BACKGROUND_COLOR, backgroundColor);
        }

        public final int getBackgroundIndex(Context context, int appWidgetId) {
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_BACKGROUND_INDEX, 0);
        }

        public final void setBackgroundIndex(Context context, int appWidgetId, int backgroundIndex) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_BACKGROUND_INDEX, backgroundIndex);
        }

        public final int getTextColor(Context context, int appWidgetId) {
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_TEXT_COLOR, 0);
        }

        public final void setTextColor(Context context, int appWidgetId, int textColor) {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + '.' + appWidgetId + '.' + KEY_TEXT_COLOR, textColor);
        }

        /**
         * Builds, but does not run, a delete against this provider's settings table; the caller
         * applies it. For widget 7 the selection is key LIKE 'app_widgets.digital_clocks.7.%',
         * which matches every per-widget key of widget 7 but not those of widget 17, because the
         * id is followed by a dot. The shared format indices carry no id and survive.
         */
        public final ContentProviderOperation getCpoToDeleteSettings(Context context, int appWidgetId) {
            return ContentProviderOperation
                    .newDelete(SimpleContract.getContentUri(context, CLASS, SimpleSettings.class))
                    .withSelection("key LIKE '" + getKeyPrefix() + '.' + appWidgetId + ".%'", null)
                    .build();
        }
    }

    /**
     * Base for widget settings groups: supplies the root key prefix and loads and caches the theme
     * arrays.
     */
    public static class AppWidgets {

        protected AppWidgets() {}

        /**
         * Root of all widget keys; DigitalClockAppWidgets appends to it.
         */
        protected String getKeyPrefix() {
            return "app_widgets";
        }

        /**
         * Values parsed from one theme style resource, held in final fields; only getThemes
         * creates instances, through the private constructor.
         */
        public static class Theme {

            /**
             * Smallest time text size in sp; through getTextSizeForDate it gives about 11.4 sp for
             * the date line.
             */
            public static final float TIME_MIN_TEXT_SIZE_SP = 40;
            /** Alpha of the app widget settings icon. */
            public static final int IC_APP_WIDGET_SETTINGS_ALPHA = 85;
            public static final float CONTENT_PADDING_DP = 2;
            /**
             * Values for backgroundShadowColorVerticalGravity; an unset style attribute reads as
             * 0, which is GRAVITY_TOP.
             */
            public static final int GRAVITY_TOP = 0;
            public static final int GRAVITY_BOTTOM = 1;

            @NonNull
            public final Themes.ColorScheme colorScheme;
            @NonNull
            public final Font<?>[] fonts;
            /**
             * Null when the style names no highlight font array.
             */
            @Nullable
            public final Font<?>[] highlightFonts;
            /**
             * In resource order; the shared date format index selects an entry from here.
             */
            @NonNull
            public final DateFormat[] dateFormats;
            @NonNull
            public final DateFormat[] timeFormats;
            /**
             * Drawable for the settings icon, or 0 when the style lacks the attribute.
             */
            public final int resIcAppWidgetSettings;
            @DrawableRes
            @Nullable
            public final int[] backgroundDrawableResIds;
            @StringRes
            @Nullable
            public final int[] backgroundDisplayNameResIds;
            /**
             * The style's color when the background is a color, else 0.
             */
            public final int backgroundColor;
            /** Use shape to render a background which theme does not have one. */
            public final boolean backgroundThemecraftShape;
            /**
             * Corner radius in pixels, as getDimension converts it; 0 unless the background is a
             * color.
             */
            public final float backgroundThemecraftShapeCornerRadius;
            public final int backgroundShadowColor;
            public final int backgroundShadowColorVerticalGravity;

            public static final float getTextSizeForDate(float timeTextSize) {
                // Date text is the time size divided by 3.5, e.g. 70 sp time gives 20 sp date.
                return timeTextSize / 3.5f;
            }

            private Theme(@NonNull Themes.ColorScheme colorScheme,
                          @NonNull Font<?>[] fonts,
                          @Nullable Font<?>[] highlightFonts,
                          @NonNull DateFormat[] dateFormats,
                          @NonNull DateFormat[] timeFormats,
                          int resIcAppWidgetSettings,
                          @DrawableRes @Nullable int[] backgroundDrawableResIds,
                          @StringRes @Nullable int[] backgroundDisplayNameResIds,
                          int backgroundColor,
                          boolean backgroundThemecraftShape,
                          float backgroundThemecraftShapeCornerRadius,
                          int backgroundShadowColor,
                          int backgroundShadowColorVerticalGravity
            ) {
                this.colorScheme = colorScheme;
                this.fonts = fonts;
                this.highlightFonts = highlightFonts;
                this.dateFormats = dateFormats;
                this.timeFormats = timeFormats;
                this.resIcAppWidgetSettings = resIcAppWidgetSettings;
                this.backgroundDrawableResIds = backgroundDrawableResIds;
                this.backgroundDisplayNameResIds = backgroundDisplayNameResIds;
                this.backgroundColor = backgroundColor;
                this.backgroundThemecraftShape = backgroundThemecraftShape;
                this.backgroundThemecraftShapeCornerRadius = backgroundThemecraftShapeCornerRadius;
                this.backgroundShadowColor = backgroundShadowColor;
                this.backgroundShadowColorVerticalGravity = backgroundShadowColorVerticalGravity;
            }

        }//class Theme

        /**
         * Caches for the normal and alternate sets, null until first built, then kept while the
         * class stays loaded whatever Context later calls pass.
         */
        private static Theme[] mThemes, mThemes_Alt;

        /**
         * Returns the cached set for the flag, or parses it: each entry of the theme array
         * resource is a style, read through the theme styleable into one Theme. The first
         * successful result is reused, so resource changes after that are not seen.
         */
        public static Theme[] getThemes(Context context, boolean alternate) {
            if (!alternate) {
                if (mThemes != null)
                    return mThemes;
            } else {
                if (mThemes_Alt != null)
                    return mThemes_Alt;
            }

            Theme[] result;
            int theme_res_array_id;
            if (!alternate)
                theme_res_array_id = R.array.nw__digital_clock_app_widget__app_widget_themes;
            else theme_res_array_id = R.array.nw__digital_clock_app_widget__app_widget_themes__alt;

            // Top-level array of theme style ids; the finally block recycles it even when parsing
            // throws.
            TypedArray array_themes = context.getResources().obtainTypedArray(theme_res_array_id);
            try {
                result = new Theme[array_themes.length()];
                for (int i = 0; i < result.length; ++i) {
                    int theme_style_id = array_themes.getResourceId(i, 0);
                    Themes.ColorScheme color_scheme = Themes.ColorScheme.getColorScheme(context, theme_style_id);
                    TypedArray a = context.obtainStyledAttributes(theme_style_id, R.styleable.Nw__DigitalClockAppWidget__Theme);
                    // Fonts come from an array resource named by the style; 0 is passed on when
                    // the attribute is missing.
                    Font<?>[] fonts = Font.fromArray(context, a.getResourceId(R.styleable.Nw__DigitalClockAppWidget__Theme_res_f869b0ab__fonts, 0));
                    Font<?>[] highlight_fonts = null;
                    int highlight_fonts_res_id = a.getResourceId(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__highlight_fonts, 0);
                    // An id of 0 means the style has no highlight fonts, leaving the field null.
                    if (highlight_fonts_res_id != 0)
                        highlight_fonts = Font.fromArray(context, highlight_fonts_res_id);

                    // Position 0 holds date formats and position 1 time formats; the Theme
                    // constructor call below relies on that order.
                    int[] style_IDs = new int[]{
                            R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__date_formats,
                            R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__time_formats
                    };
                    DateFormat[][] dateTimeFormatsAll = new DateFormat[style_IDs.length][];
                    for (int j = 0; j < style_IDs.length; ++j) {
                        // Each attribute names an array whose items are styles, one per format.
                        TypedArray date_array = context.getResources().obtainTypedArray(a.getResourceId(style_IDs[j], 0));
                        dateTimeFormatsAll[j] = new DateFormat[date_array.length()];
                        for (int k = 0; k < date_array.length(); ++k) {
                            TypedArray dtf_array = context.obtainStyledAttributes(date_array.getResourceId(k, 0), R.styleable.Nw_DigitalClockAppWidget_DateTimeFormat);
                            String pattern = dtf_array.getString(R.styleable.Nw_DigitalClockAppWidget_DateTimeFormat_nw__digital_clock_app_widget__datetime_format__pattern);
                            // The text array becomes strings entry by entry; a missing array stays
                            // null, and null items stay null in their slots.
                            String[] pattern_parts = null;
                            {//NPE guard :)
                                CharSequence[] arr = dtf_array.getTextArray(R.styleable.Nw_DigitalClockAppWidget_DateTimeFormat_nw__digital_clock_app_widget__datetime_format__pattern_parts);
                                if (arr != null) {
                                    pattern_parts = new String[arr.length];
                                    for (int L = 0; L < arr.length; ++L)
                                        if (arr[L] != null)
                                            pattern_parts[L] = arr[L].toString();
                                }
                            }
                            int[] pattern_fields = null;
                            int pattern_fields_res_id = dtf_array.getResourceId(R.styleable.Nw_DigitalClockAppWidget_DateTimeFormat_nw__digital_clock_app_widget__datetime_format__pattern_fields, 0);
                            // Only a positive resource id loads the int array; otherwise
                            // patternFields stays null.
                            if (pattern_fields_res_id > 0)
                                pattern_fields = context.getResources().getIntArray(pattern_fields_res_id);
                            // A missing attribute reads as 0, TEXT_STYLE_NORMAL.
                            int text_style = dtf_array.getInteger(R.styleable.Nw_DigitalClockAppWidget_DateTimeFormat_nw__digital_clock_app_widget__text_style, 0);
                            // Recycled after its last read and before the next item's styled
                            // attributes are obtained.
                            dtf_array.recycle();
                            dateTimeFormatsAll[j][k] = new DateFormat(pattern, pattern_parts, pattern_fields, text_style);
                        }
                        date_array.recycle();
                    }
                    int resIcAppWidgetSettings = a.getResourceId(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__icon__app_widget_settings, 0);

                    int backgroundType_Color = 0;
                    boolean backgroundThemecraftShape = false;
                    float backgroundThemecraftShapeCornerRadius = 0F;
                    int[] backgroundDrawableResIds = null;
                    int[] backgroundDisplayNameResIds = null;
                    TypedArray background_array;
                    int background_res_id = a.getResourceId(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr, 0);
                    // The type name of the background resource decides how it is read: a color
                    // resource as one color with an optional shape, any other type as an array of
                    // background item styles.
                    if (!TextUtils.equals("color", context.getResources().getResourceTypeName(background_res_id))) {
                        background_array = context.getResources().obtainTypedArray(background_res_id);
                        backgroundDrawableResIds = new int[background_array.length()];
                        // Sized from the drawable array so both arrays share indices.
                        backgroundDisplayNameResIds = new int[backgroundDrawableResIds.length];
                        for (int j = 0; j < background_array.length(); ++j) {
                            TypedArray background_item_array = context.obtainStyledAttributes(background_array.getResourceId(j, 0), R.styleable.Nw_DigitalClockAppWidget_Background);
                            backgroundDrawableResIds[j] = background_item_array.getResourceId(R.styleable.Nw_DigitalClockAppWidget_Background_nw__digital_clock_app_widget__bgr, 0);
                            backgroundDisplayNameResIds[j] = background_item_array.getResourceId(R.styleable.Nw_DigitalClockAppWidget_Background_nw__digital_clock_app_widget__display_name, 0);
                            background_item_array.recycle();
                        }
                        background_array.recycle();
                    } else {// theme uses a color for background
                        // Only this branch sets color and shape; the array branch leaves color 0
                        // and shape false.
                        backgroundType_Color = a.getColor(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr, 0);
                        backgroundThemecraftShape = a.getBoolean(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr__themecraft_shape, false);
                        backgroundThemecraftShapeCornerRadius = a.getDimension(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr__themecraft_shape__corner_radius, 0F);
                    }
                    // Shadow values are read for both background kinds.
                    int backgroundShadowColor = a.getColor(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr__shadow_color, 0);
                    int backgroundShadowColorVerticalGravity = a.getInteger(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr__shadow_color__vertical_gravity, 0);

                    // Recycled only after every attribute has been copied out into locals.
                    a.recycle();
                    // dateTimeFormatsAll[0] and [1] become dateFormats and timeFormats, following
                    // the order fixed in style_IDs.
                    result[i] = new Theme(color_scheme, fonts, highlight_fonts, dateTimeFormatsAll[0], dateTimeFormatsAll[1],
                            resIcAppWidgetSettings, backgroundDrawableResIds, backgroundDisplayNameResIds, backgroundType_Color,
                            backgroundThemecraftShape, backgroundThemecraftShapeCornerRadius, backgroundShadowColor, backgroundShadowColorVerticalGravity);
                }//for (int i = 0; ...)
            } finally {
                array_themes.recycle();
            }

            // The cache is set only after the whole set parsed, so a throw leaves it null and the
            // next call parses again.
            if (!alternate)
                mThemes = result;
            else mThemes_Alt = result;

            return result;
        }

    }//class AppWidgets

    /**
     * Pairs a SimpleDateFormat pattern with optional parts, fields and a case style; format here
     * uses only the pattern and case style.
     */
    public static class DateFormat {

        public static final int TEXT_STYLE_NORMAL = 0;
        /** Text must be displayed in UPPER CASE. */
        public static final int TEXT_STYLE_UPPER = 1;
        /** Text must be displayed in lower case. */
        public static final int TEXT_STYLE_LOWER = 2;

        /**
         * Fixed instant built in the default time zone; month, day, hour and minute all have two
         * digits, so samples show those fields at full width.
         */
        public static final Date SAMPLE_DATE = new GregorianCalendar(2099, GregorianCalendar.DECEMBER, 31, 23, 59, 0).getTime();

        /** See {@link SimpleDateFormat}'s patterns for more info. */
        @NonNull
        public final String pattern;
        /**
         * Null when the style has no parts; single items may also be null.
         */
        @Nullable
        public final String[] patternParts;
        /**
         * Null unless the style names an int array with a positive resource id.
         */
        @Nullable
        public final int[] patternFields;
        /** Just supports 3 styles: {@link #TEXT_STYLE_UPPER}, {@link #TEXT_STYLE_LOWER}, and default normal style. */
        public final int textStyle;

        public DateFormat(@NonNull String pattern, @Nullable String[] patternParts, @Nullable int[] patternFields, int textStyle) {
            this.pattern = pattern;
            this.patternParts = patternParts;
            this.patternFields = patternFields;
            this.textStyle = textStyle;
        }

        /**
         * Gets sample.
         * <p>In order to get current time, use {@link #format(Date)}.</p>
         *
         * @return the sample result.
         */
        public final String getSample() {
            // Formats SAMPLE_DATE, so the result does not follow the current clock.
            return format(SAMPLE_DATE);
        }

        /**
         * Formats given date.
         *
         * @param date specify date & time.
         * @return the formatted result.
         */
        public final String format(Date date) {
            // A new formatter with the default locale is made on each call, so no formatter is
            // shared between calls.
            String dtf = new SimpleDateFormat(pattern).format(date);
            // Any style value other than the two case styles, including 0, returns the text
            // unchanged.
            switch (textStyle) {
                case TEXT_STYLE_UPPER:
                    // Case changes use the default locale's rules.
                    return dtf.toUpperCase();

                case TEXT_STYLE_LOWER:
                    return dtf.toLowerCase();

                default:
                    return dtf;
            }//switch (textStyle)
        }

        /**
         * @param date the date in milliseconds format from Epoch.
         * @see #format(Date)
         */
        public final String format(long date) {
            // Wraps milliseconds since the epoch in a Date and takes the same path.
            return format(new Date(date));
        }

    }//class DateFormat

}
