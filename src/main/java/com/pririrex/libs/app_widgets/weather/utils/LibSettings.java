/*
 * Stores the weather widgets' settings as key/value entries in a SimpleSettingsProvider database,
 * with typed getters and setters grouped in AppWidgets. Per-widget keys are built by key() as
 * "weather_app_widgets.<id>.<name>", so all of one widget's keys share a prefix, which
 * getCpoToDeleteSettings matches with LIKE. Global keys (measurement system, wind speed, server
 * URL and API key) have fixed names with no id. Each getter supplies its own default for a missing
 * key: a constant, a caller's value, or a string resource. Enums are stored by name() and read
 * back with valueOf.
 */
package com.pririrex.libs.app_widgets.weather.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.support.annotation.NonNull;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.commons.utils.CommonSettings;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;

/**
 * Settings of the weather app widgets: per widget, and global (units, the weather server).
 */
public class LibSettings extends SimpleSettingsProvider {

    /**
     * Passed as the provider class to every SimpleSettings call in this file.
     */
    private static final Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;

    @Override
    protected String getDatabaseFileName() {
        // The settings live in the database file with this name; changing it points the provider
        // at another file, and settings in the old one are no longer read.
        return "weather-app-widget.lib-settings.3de48709-aa4a-4b07-8f7f-f3a76b854a66.sqlite";
    }

    /**
     * Holds the key names and the typed accessors. Getters return their default when a key has
     * never been set.
     */
    public static class AppWidgets {

        /**
         * The global keys start with the same prefix but have no id after it, so the per-widget
         * delete pattern never matches them.
         */
        private static final String KEY_PREFIX = "weather_app_widgets";
        private static final String KEY_MEASUREMENT_SYSTEM = "weather_app_widgets.measurement_system";
        private static final String KEY_WIND_SPEED = "weather_app_widgets.wind_speed";
        private static final String KEY_SERVER_BASE_URL = "weather_app_widgets.server_base_url";
        private static final String KEY_SERVER_API_KEY = "weather_app_widgets.server_api_key";

        /**
         * Per-widget names; key() puts them after the widget id.
         */
        private static final String KEY_CITY_ID = "city_id";
        private static final String KEY_AUTO_FIND_CITY = "auto_find_city";
        private static final String KEY_SHOW_HEADER = "show_header";
        private static final String KEY_SHOW_PRESSURE_HUMIDITY_WIND = "show_pressure_humidity_wind";
        private static final String KEY_SHOW_5_DAY_FORECAST = "show_5_day_forecast";
        private static final String KEY_SHOW_SUNRISE_SUNSET = "show_sunrise_sunset";
        private static final String KEY_OPEN_SETTINGS_ON_TAP = "open_settings_on_tap";
        private static final String KEY_THEME_INDEX = "theme_index";
        private static final String KEY_SHOW_TEXT_SHADOW = "show_text_shadow";
        private static final String KEY_SHOW_BACKGROUND = "show_background";
        private static final String KEY_BACKGROUND_TRANSPARENCY = "background_transparency";
        private static final String KEY_NORMAL_FONT_INDEX = "normal_font_index";
        private static final String KEY_TEMPERATURE_FONT_INDEX = "temperature_font_index";
        private static final String KEY_WEATHER_ICON_FILTER_COLOR = "weather_icon_filter_color";

        /** The background's default transparency; the settings offer 0..0.5. */
        private static final float DEFAULT_BACKGROUND_TRANSPARENCY = 0.3f;

        /**
         * Wind speed units. toString returns the display unit, so a printed constant shows, e.g.,
         * "km/h".
         */
        public enum WindSpeed {
            METERS_PER_SECOND("m/s"), KILOMETRES_PER_HOUR("km/h"), MILES_PER_HOUR("mph");

            public final String displayUnit;

            WindSpeed(String displayUnit) {
                this.displayUnit = displayUnit;
            }

            @Override
            public String toString() {
                return displayUnit;
            }
        }

        /** Spinner positions are the ordinals: keep METRIC, IMPERIAL in this order. */
        public enum MeasurementSystem {
            /**
             * METRIC offers m/s and km/h; IMPERIAL offers only mph.
             */
            METRIC(WindSpeed.METERS_PER_SECOND, WindSpeed.KILOMETRES_PER_HOUR),
            IMPERIAL(WindSpeed.MILES_PER_HOUR);

            /** The wind speed units that go with this system. */
            public final WindSpeed[] windSpeeds;

            /**
             * Keeps the units exactly as listed in the constant's declaration.
             */
            MeasurementSystem(WindSpeed... windSpeeds) {
                this.windSpeeds = windSpeeds;
            }

            /**
             * Example: 300 K gives 26.85 °C.
             */
            public static double kelvinToCelsius(double kelvin) {
                return kelvin - 273.15;
            }

            /**
             * Example: 300 K gives 300 × 9 / 5 = 540, minus 459.67, which is 80.33 °F.
             */
            public static double kelvinToFahrenheit(double kelvin) {
                return kelvin * 9 / 5 - 459.67;
            }

            /**
             * A mile is 1609.344 m, so 10,000 m gives about 6.21 miles.
             */
            public static double metersToMiles(double meters) {
                return meters / 1609.344;
            }
        }

        /**
         * Example: widget 7 and "city_id" give "weather_app_widgets.7.city_id".
         */
        private static String key(int appWidgetId, String name) {
            return Strings.joinWith('.', KEY_PREFIX, appWidgetId, name);
        }

        /**
         * A missing key gives -1, which WeatherUpdaterJob treats as no city. A stored value that
         * is not a number throws NumberFormatException.
         */
        public static long getCityId(@NonNull Context context, int appWidgetId) {
            String value = SimpleSettings.getValue(context, CLASS, key(appWidgetId, KEY_CITY_ID));
            return value != null ? Long.parseLong(value) : -1L;
        }

        public static void setCityId(@NonNull Context context, int appWidgetId, long cityId) {
            // Stored as a decimal string, which getCityId parses back.
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, KEY_CITY_ID), Long.toString(cityId));
        }

        public static boolean isUsingAutoFindCity(@NonNull Context context, int appWidgetId) {
            // Auto-find is off until it is set.
            return SimpleSettings.getBoolean(context, CLASS, key(appWidgetId, KEY_AUTO_FIND_CITY), false);
        }

        public static void setUseAutoFindCity(@NonNull Context context, int appWidgetId, boolean use) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, KEY_AUTO_FIND_CITY), use);
        }

        /**
         * The header, pressure/humidity/wind, forecast and sunrise/sunset sections all default to
         * shown.
         */
        public static boolean isShowingHeader(@NonNull Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS, key(appWidgetId, KEY_SHOW_HEADER), true);
        }

        public static void setShowHeader(@NonNull Context context, int appWidgetId, boolean show) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, KEY_SHOW_HEADER), show);
        }

        public static boolean isShowingPressureHumidityWind(@NonNull Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS, key(appWidgetId, KEY_SHOW_PRESSURE_HUMIDITY_WIND), true);
        }

        public static void setShowPressureHumidityWind(@NonNull Context context, int appWidgetId, boolean show) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, KEY_SHOW_PRESSURE_HUMIDITY_WIND), show);
        }

        public static boolean isShowing5dayForecast(@NonNull Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS, key(appWidgetId, KEY_SHOW_5_DAY_FORECAST), true);
        }

        public static void setShow5dayForecast(@NonNull Context context, int appWidgetId, boolean show) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, KEY_SHOW_5_DAY_FORECAST), show);
        }

        public static boolean isShowingSunriseSunset(@NonNull Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS, key(appWidgetId, KEY_SHOW_SUNRISE_SUNSET), true);
        }

        public static void setShowSunriseSunset(@NonNull Context context, int appWidgetId, boolean show) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, KEY_SHOW_SUNRISE_SUNSET), show);
        }

        /**
         * A tap opens the settings unless this is set to false.
         */
        public static boolean getOpenSettingsOnTap(@NonNull Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS, key(appWidgetId, KEY_OPEN_SETTINGS_ON_TAP), true);
        }

        public static void setOpenSettingsOnTap(@NonNull Context context, int appWidgetId, boolean open) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, KEY_OPEN_SETTINGS_ON_TAP), open);
        }

        public static int getThemeIndex(@NonNull Context context, int appWidgetId) {
            // Defaults to 0; the value is not range-checked here, only in getTheme.
            return SimpleSettings.getInt(context, CLASS, key(appWidgetId, KEY_THEME_INDEX), 0);
        }

        public static void setThemeIndex(@NonNull Context context, int appWidgetId, int index) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, KEY_THEME_INDEX), index);
        }

        /**
         * @return the widget's theme from the normal or the alternate list; a stored index out of
         * the list gives the first theme
         */
        @NonNull
        public static AppWidgetTheme getTheme(@NonNull Context context, int appWidgetId) {
            // The alternate flag is read per widget from CommonSettings, so the same index can
            // pick different themes from the two lists.
            AppWidgetTheme[] themes = AppWidgetTheme.getThemes(context, CommonSettings.isAppWidgetAlternate(appWidgetId));
            int index = getThemeIndex(context, appWidgetId);
            // Example: a stored 4 with 3 themes falls back to theme 0.
            return themes[index >= 0 && index < themes.length ? index : 0];
        }

        /**
         * The default comes from the caller, so each caller can choose the default used when
         * nothing is stored.
         */
        public static boolean isShowingTextShadow(@NonNull Context context, int appWidgetId, boolean defaultValue) {
            return SimpleSettings.getBoolean(context, CLASS, key(appWidgetId, KEY_SHOW_TEXT_SHADOW), defaultValue);
        }

        public static void setShowTextShadow(@NonNull Context context, int appWidgetId, boolean show) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, KEY_SHOW_TEXT_SHADOW), show);
        }

        public static boolean isShowingBackground(@NonNull Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS, key(appWidgetId, KEY_SHOW_BACKGROUND), true);
        }

        public static void setShowBackground(@NonNull Context context, int appWidgetId, boolean show) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, KEY_SHOW_BACKGROUND), show);
        }

        public static float getBackgroundTransparency(@NonNull Context context, int appWidgetId) {
            // Gives 0.3 until a value is stored.
            return SimpleSettings.getFloat(context, CLASS, key(appWidgetId, KEY_BACKGROUND_TRANSPARENCY), DEFAULT_BACKGROUND_TRANSPARENCY);
        }

        public static void setBackgroundTransparency(@NonNull Context context, int appWidgetId, float transparency) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, KEY_BACKGROUND_TRANSPARENCY), transparency);
        }

        /**
         * The default comes from the caller; the stored index is returned without a range check.
         */
        public static int getNormalFontIndex(@NonNull Context context, int appWidgetId, int defaultIndex) {
            return SimpleSettings.getInt(context, CLASS, key(appWidgetId, KEY_NORMAL_FONT_INDEX), defaultIndex);
        }

        public static void setNormalFontIndex(@NonNull Context context, int appWidgetId, int index) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, KEY_NORMAL_FONT_INDEX), index);
        }

        /**
         * The same as the normal font index, under its own key.
         */
        public static int getTemperatureFontIndex(@NonNull Context context, int appWidgetId, int defaultIndex) {
            return SimpleSettings.getInt(context, CLASS, key(appWidgetId, KEY_TEMPERATURE_FONT_INDEX), defaultIndex);
        }

        public static void setTemperatureFontIndex(@NonNull Context context, int appWidgetId, int index) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, KEY_TEMPERATURE_FONT_INDEX), index);
        }

        /**
         * The colour is stored as an int, and the caller supplies the default.
         */
        public static int getWeatherIconFilterColor(@NonNull Context context, int appWidgetId, int defaultColor) {
            return SimpleSettings.getInt(context, CLASS, key(appWidgetId, KEY_WEATHER_ICON_FILTER_COLOR), defaultColor);
        }

        public static void setWeatherIconFilterColor(@NonNull Context context, int appWidgetId, int color) {
            SimpleSettings.setValue(context, CLASS, key(appWidgetId, KEY_WEATHER_ICON_FILTER_COLOR), color);
        }

        @NonNull
        public static MeasurementSystem getMeasurementSystem(@NonNull Context context) {
            String value = SimpleSettings.getValue(context, CLASS, KEY_MEASUREMENT_SYSTEM);
            // Defaults to METRIC. valueOf throws IllegalArgumentException if the stored name
            // matches no constant, e.g. after a rename.
            return value != null ? MeasurementSystem.valueOf(value) : MeasurementSystem.METRIC;
        }

        public static void setMeasurementSystem(@NonNull Context context, @NonNull MeasurementSystem measurementSystem) {
            SimpleSettings.setValue(context, CLASS, KEY_MEASUREMENT_SYSTEM, measurementSystem.name());
        }

        @NonNull
        public static WindSpeed getWindSpeed(@NonNull Context context) {
            String value = SimpleSettings.getValue(context, CLASS, KEY_WIND_SPEED);
            // Defaults to m/s. It is stored separately from the measurement system, and this
            // getter does not check it against that system's windSpeeds.
            return value != null ? WindSpeed.valueOf(value) : WindSpeed.METERS_PER_SECOND;
        }

        public static void setWindSpeed(@NonNull Context context, @NonNull WindSpeed windSpeed) {
            SimpleSettings.setValue(context, CLASS, KEY_WIND_SPEED, windSpeed.name());
        }

        /** The weather server's base address, e.g. "https://host"; the default is a string resource. */
        @NonNull
        public static String getServerBaseUrl(@NonNull Context context) {
            String value = SimpleSettings.getValue(context, CLASS, KEY_SERVER_BASE_URL);
            // WeatherUpdaterJob appends paths starting with "/data/2.5/" to this value.
            return value != null ? value : context.getString(R.string.nw__weather_app_widget__server_base_url);
        }

        public static void setServerBaseUrl(@NonNull Context context, @NonNull String baseUrl) {
            SimpleSettings.setValue(context, CLASS, KEY_SERVER_BASE_URL, baseUrl);
        }

        /** The weather server's API key; the default is a string resource. */
        @NonNull
        public static String getServerApiKey(@NonNull Context context) {
            String value = SimpleSettings.getValue(context, CLASS, KEY_SERVER_API_KEY);
            // WeatherUpdaterJob URL-encodes this value before adding it to each request.
            return value != null ? value : context.getString(R.string.nw__weather_app_widget__server_api_key);
        }

        public static void setServerApiKey(@NonNull Context context, @NonNull String apiKey) {
            SimpleSettings.setValue(context, CLASS, KEY_SERVER_API_KEY, apiKey);
        }

        /**
         * @return the operation that deletes all the widget's settings, e.g. widget 7's keys
         * "weather_app_widgets.7.*" (and not widget 70's)
         */
        @NonNull
        public static ContentProviderOperation getCpoToDeleteSettings(@NonNull Context context, int appWidgetId) {
            // key(appWidgetId, "%") gives "weather_app_widgets.7.%" for widget 7. The dot after
            // the id keeps widget 70's keys from matching, and "%" matches every setting name
            // after it.
            return CPOBuilder.newDelete(SimpleContract.getContentUri(context, CLASS, SimpleSettings.class),
                    Strings.join(SimpleSettings.COLUMN_KEY, "LIKE", "?"), new String[]{key(appWidgetId, "%")}).build();
        }
    }
}
