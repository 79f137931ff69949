/*
 * Builds and caches the widget themes listed in an array resource, and turns one theme's style
 * into a bundle of colors, fonts and drawable ids. getThemes reads either the main or the
 * alternate array once, wraps each style id in an AppWidgetTheme, and keeps the result in a static
 * field shared by every later caller. parseThemeData then reads that style's attributes into a
 * fresh ThemeData on each call, including two Font lists built from parallel path, display-name
 * and per-font offset arrays. ThemeData also maps short weather-condition code strings to icon and
 * image drawable ids, so callers can ask for a drawable by code rather than by field.
 */
package com.pririrex.libs.app_widgets.weather.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.ArrayRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.text.TextUtils;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.commons.Themes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One selectable widget theme: the style resource id it came from plus its color scheme. Instances
 * are made only by getThemes, since the constructor is private.
 */
public class AppWidgetTheme {
    /**
     * Derived from the same style id as mResStyle when the theme is built, and fixed from then on.
     */
    public final Themes.ColorScheme colorScheme;
    /**
     * Style resource id later handed to ThemeData; it is the value read from the theme array, so
     * it is 0 when that entry was not a resource reference.
     */
    private final int mResStyle;

    /**
     * Called only from getThemes, once per entry of the chosen resource array.
     */
    private AppWidgetTheme(@NonNull Context context,
                           @StyleRes int resItem) {
        colorScheme = Themes.ColorScheme.getColorScheme(context, resItem);
        mResStyle = resItem;
    }

    /**
     * Re-reads every attribute of the style on each call and returns a new ThemeData, so nothing
     * is cached here. Holding on to the returned object avoids repeating the reads, and the
     * Typeface caching inside its Font objects only lasts as long as that object.
     */
    @NonNull
    public ThemeData parseThemeData(@NonNull Context context) {
        return new ThemeData(context, mResStyle);
    }

// Static Members

    private static volatile AppWidgetTheme[] mThemes;
    /**
     * Cache for the alternate theme array, filled and published the same way as mThemes but only
     * by calls with altThemes set to true.
     */
    private static volatile AppWidgetTheme[] mThemes_Alt;

    /**
     * Double-checked lazy load: the unlocked read serves every call after the first, and only a
     * cache miss takes the class lock. The cache is keyed only by altThemes, so the Context of the
     * first successful call decides how the cached themes were built and later contexts are
     * ignored. The returned array is the cached array itself, shared by all callers.
     */
    @NonNull
    public static AppWidgetTheme[]
        getThemes(@NonNull Context context, boolean altThemes) {
        // Local copy so the volatile field is read once per check and the returned value cannot
        // change between the null test and the return.
        AppWidgetTheme[] result;

        if (!altThemes) {
            result = mThemes;
        } else {
            result = mThemes_Alt;
        }

        if (result != null) {
            return result;
        }

        synchronized (AppWidgetTheme.class) {
            // Another caller may have filled the cache while this one waited for the lock.
            result = !altThemes ? mThemes : mThemes_Alt;
            if (result != null) {
                return result;
            }

            // Chooses the resource array matching the requested set; each of its entries is read
            // as a style resource id below.
            @ArrayRes int resArray = !altThemes ?
              R.array.nw__weather_app_widget__app_widget_themes :
              R.array.nw__weather_app_widget__app_widget_themes__alt
            ;

            TypedArray a = context.getResources()
                            .obtainTypedArray(resArray);
            try {
                // Sized from the resource array, so an empty array resource yields an empty theme
                // array that is still cached and returned, never null.
                result = new AppWidgetTheme[a.length()];

                for (int i = 0; i < result.length; i++) {
                    // getResourceId gives the fallback 0 when the entry is not a resource
                    // reference, and that 0 is then passed on as the theme's style id.
                    int res = a.getResourceId(i, 0);
                    result[i] = new AppWidgetTheme(context, res);
                }

                // The cache is set only after every entry is built, so an unlocked reader sees
                // either null or a complete array, never a partly filled one. If a constructor
                // throws, the field stays null and the next call tries again.
                if (!altThemes) {
                    mThemes = result;
                } else {
                    mThemes_Alt = result;
                }
            }
            finally {
                // Runs on both the normal and the throwing path; the TypedArray must not be read
                // after it is recycled.
                a.recycle();
            }
        } //synchronized (AppWidgetTheme.class)

        return result;
    } //getThemes(@NonNull Context, boolean)

// Nested Classes

    public static class Font {
        /**
         * Path of the font file inside the app's assets, loaded by getTypeface; it is also the
         * only value that equals and hashCode look at.
         */
        @NonNull public final String assetPath;
        /**
         * Label for the font, taken from the display-name array; when it is null, toString returns
         * null as well.
         */
        @Nullable public final CharSequence displayName;
        /**
         * Offsets read as raw floats from the font's own attribute style, 0 when the font has
         * none; unlike the theme's shadow values they are not converted as dimensions.
         */
        public final float fontDx;
        public final float fontDy;

        /**
         * Filled by the first getTypeface call and kept for the life of this Font, which is why it
         * is not final.
         */
        private Typeface typeface;

        /**
         * Private, so fonts are created only while a ThemeData is being parsed.
         */
        private Font(String assetPath, CharSequence displayName,
                     float fontDx, float fontDy) {
            this.assetPath = assetPath;
            this.displayName = displayName;
            this.fontDx = fontDx;
            this.fontDy = fontDy;
        } //Font(String, CharSequence, float, float)

        /**
         * Gives the display name wherever the font is turned into text, and null when the font has
         * no display name.
         */
        @Override
        public String toString() {
            return (displayName != null ? displayName.toString() : null);
        } //toString()

        /**
         * Two fonts with the same asset path are equal even when their display names or offsets
         * differ; null or any non-Font argument gives false, since instanceof is false for null.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof Font) {
                return TextUtils.equals(assetPath, ((Font) o).assetPath);
            }

            return false;
        } //equals(Object)

        @Override
        public int hashCode() {
            // Equal fonts have equal asset paths, so they hash alike.
            return assetPath != null ? assetPath.hashCode() : 0;
        } //hashCode()

        /**
         * Loads the asset on the first call and returns that same Typeface afterwards, so the
         * context only matters on that first call. Because parseThemeData builds new Font objects
         * each time, the loaded Typeface is reused only through the ThemeData that holds this
         * font.
         */
        public Typeface getTypeface(Context context) {
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(),
                                                    assetPath);
            }

            return typeface;
        } //getTypeface(Context)
    } //class Font

    /**
     * Snapshot of one theme style's attributes (colors, shadow settings, font lists and drawable
     * ids), all filled once in the constructor. An attribute missing from the style takes the
     * default given where it is read, which is 0 for every id and for most numbers.
     */
    public static class ThemeData {
        /**
         * Opaque black when the style sets no background color.
         */
        public final int backgroundColor;

        /**
         * 0 when unset, which as an Android color int is fully transparent.
         */
        public final int defaultIconColor;
        /**
         * false when the style does not set it.
         */
        public final boolean supportChangingIconFilterColor;

        /**
         * Index of the initially chosen entry in fonts, and below it the same for
         * temperatureFonts; both are plain ints read with default 0.
         */
        public final int defaultFontIndex;
        public final int defaultTemperatureFontIndex;

        /**
         * The shadow color defaults to 0; dx, dy and radius are read with getDimension, so
         * dimension values come back converted to pixels for the context's display, and 0 when
         * unset.
         */
        public final int fontShadowColor;
        public final float fontShadowDx;
        public final float fontShadowDy;
        public final float fontShadowRadius;
        /**
         * Both lists are filled by one loop in the constructor, in the order of their resource
         * arrays, and are exposed as the same mutable ArrayLists that were filled.
         */
        @NonNull public final List<Font> fonts;
        @NonNull public final List<Font> temperatureFonts;

        /**
         * Each of these drawable ids is 0 when the style does not set it.
         */
        @DrawableRes public final int resIcCelsius;
        @DrawableRes public final int resIcFahrenheit;
        @DrawableRes public final int resIcHumidity;
        @DrawableRes public final int resIcSunrise;
        @DrawableRes public final int resIcSunset;
        @DrawableRes public final int resIcThermometer_0pct;
        @DrawableRes public final int resIcThermometer_50pct;
        @DrawableRes public final int resIcThermometer_80pct;
        @DrawableRes public final int resIcWind;

        /**
         * The condition icon fields feed mMapWeatherConditionIcons in the constructor, and
         * getResIcWeatherCondition reads them through that map.
         */
        @DrawableRes public final int resIcWeatherConditionClearNight;
        @DrawableRes public final int resIcWeatherConditionCloudyRain;
        @DrawableRes public final int resIcWeatherConditionFogCloud;
        @DrawableRes public final int resIcWeatherConditionFogCloudDay;
        @DrawableRes public final int resIcWeatherConditionFogCloudNight;
        @DrawableRes public final int resIcWeatherConditionFogDay;
        @DrawableRes public final int resIcWeatherConditionFogNight;
        @DrawableRes public final int resIcWeatherConditionLightning;
        @DrawableRes public final int resIcWeatherConditionLightningNight;
        @DrawableRes public final int resIcWeatherConditionNight;
        @DrawableRes public final int resIcWeatherConditionPartlyCloudy;
        @DrawableRes public final int resIcWeatherConditionPartlyCloudyNight;
        @DrawableRes public final int resIcWeatherConditionRain;
        @DrawableRes public final int resIcWeatherConditionRainDrops;
        @DrawableRes public final int resIcWeatherConditionRainyNight;
        @DrawableRes public final int resIcWeatherConditionSnowCloud;
        @DrawableRes public final int resIcWeatherConditionSnowNight;
        @DrawableRes public final int resIcWeatherConditionSnowSun;
        @DrawableRes public final int resIcWeatherConditionSunny;


        /**
         * The condition image fields feed mMapWeatherConditionImages in the same way, read back
         * through getResImgWeatherCondition.
         */
        @DrawableRes public final int resImgWeatherConditionClearNight;
        @DrawableRes public final int resImgWeatherConditionCloudyRain;
        @DrawableRes public final int resImgWeatherConditionFogCloud;
        @DrawableRes public final int resImgWeatherConditionFogCloudDay;
        @DrawableRes public final int resImgWeatherConditionFogCloudNight;
        @DrawableRes public final int resImgWeatherConditionFogDay;
        @DrawableRes public final int resImgWeatherConditionFogNight;
        @DrawableRes public final int resImgWeatherConditionLightning;
        @DrawableRes public final int resImgWeatherConditionLightningNight;
        @DrawableRes public final int resImgWeatherConditionNight;
        @DrawableRes public final int resImgWeatherConditionPartlyCloudy;
        @DrawableRes public final int resImgWeatherConditionPartlyCloudyNight;
        @DrawableRes public final int resImgWeatherConditionRain;
        @DrawableRes public final int resImgWeatherConditionRainDrops;
        @DrawableRes public final int resImgWeatherConditionRainyNight;
        @DrawableRes public final int resImgWeatherConditionSnowCloud;
        @DrawableRes public final int resImgWeatherConditionSnowNight;
        @DrawableRes public final int resImgWeatherConditionSnowSun;
        @DrawableRes public final int resImgWeatherConditionSunny;

        /**
         * Keyed by weather-condition code strings such as "01d"; each value is one of the icon
         * fields above, possibly 0.
         */
        private final Map<String, Integer> mMapWeatherConditionIcons
          = new HashMap<>()
        ;
        /**
         * Same keys as the icon map, but each value is the image field that belongs with that
         * icon.
         */
        private final Map<String, Integer> mMapWeatherConditionImages
          = new HashMap<>()
        ;

        /**
         * Reads the style through the theme styleable, builds both font lists, copies the drawable
         * ids, recycles the TypedArray, and only then fills the two code maps, which rely on the
         * fields already being set.
         */
        private ThemeData(@NonNull Context context,
                          @StyleRes int resStyle) {
            TypedArray a = context
              .obtainStyledAttributes(resStyle,
                                      R.styleable.Nw_WeatherAppWidget__Theme);

            // getColor returns the given default when the attribute is absent from the style.
            backgroundColor = a.getColor(
              R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__bgr_color,
              Color.BLACK
            );

            defaultIconColor = a.getColor(
              R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__default_icon_color,
              0
            );

            supportChangingIconFilterColor = a.getBoolean(
              R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__support_changing_icon_filter_color,
              false
            );

            defaultFontIndex = a.getInt(R.styleable
                                         .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font_default_index, 0);
            defaultTemperatureFontIndex = a
              .getInt(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__temperature_font_default_index, 0)
            ;

            fontShadowColor = a.getColor(R.styleable
                                           .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font__shadow_color, 0);
            fontShadowDx = a.getDimension(R.styleable
                                            .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font__shadow_dx, 0);
            fontShadowDy = a.getDimension(R.styleable
                                            .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font__shadow_dy, 0);
            fontShadowRadius = a
              .getDimension(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font__shadow_radius, 0)
            ;

            // fonts and temperatureFonts are gathered into listFonts so one loop can fill both;
            // index 0 of each of the three id arrays below belongs to fonts and index 1 to
            // temperatureFonts, so their order must stay in step with listFonts.
            fonts = new ArrayList<>();
            temperatureFonts = new ArrayList<>();
            List<List<Font>> listFonts = new ArrayList<>();
            listFonts.add(fonts);
            listFonts.add(temperatureFonts);
            int[] resArrayFonts = {
              R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__fonts,
              R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__temperature_fonts
            };
            int[] resArrayNames = {
              R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font_names,
              R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__temperature_font_names
            };
            int[] resArrayAttrs = {
              R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font_attrs_array,
              R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__temperature_font_attrs_array
            };

            // For list i, font asset paths and display names come from two parallel text arrays
            // matched by index, so the names array needs at least as many entries as the paths
            // array. An optional third array holds, per font, a style with dx and dy offsets.
            for (int i = 0; i < listFonts.size(); i++) {
                CharSequence[] fontNames = a.getTextArray(resArrayFonts[i]);
                CharSequence[] displayNames = a.getTextArray(resArrayNames[i]);

                TypedArray arrayAttrs = null;
                // 0 when the theme gives no offset array; every font of this list then gets
                // offsets 0 and 0.
                int resAttrs = a.getResourceId(resArrayAttrs[i], 0);
                if (resAttrs != 0) {
                    arrayAttrs = context.getResources()
                                  .obtainTypedArray(resAttrs);
                }

                try {
                    for (int j = 0; j < fontNames.length; j++) {
                        // For example, paths {"a.ttf", "b.ttf"} with names {"A", "B"} produce
                        // Font("a.ttf", "A", ...) followed by Font("b.ttf", "B", ...), keeping the
                        // resource order.
                        String fontName = fontNames[j].toString();
                        CharSequence displayName = displayNames[j];

                        float fontDx = 0F;
                        float fontDy = 0F;

                        // resAttrs is reused here to hold the per-font style id; the offset array
                        // was already opened from its earlier value, so overwriting it does not
                        // affect later iterations. An entry of 0 leaves this font at 0 and 0.
                        if ((arrayAttrs != null) &&
                            ((resAttrs = arrayAttrs.getResourceId(j, 0)) != 0)) {
                            TypedArray attrs = context.obtainStyledAttributes(
                              resAttrs,
                              R.styleable.Nw_WeatherAppWidget_FontAttrs
                            );

                            // Read with getFloat, so the number is used as written rather than
                            // scaled like a dimension.
                            fontDx = attrs.getFloat(
                              R.styleable.Nw_WeatherAppWidget_FontAttrs_nw__weather_app_widget__font__dx,
                              0F
                            );

                            fontDy = attrs.getFloat(
                              R.styleable.Nw_WeatherAppWidget_FontAttrs_nw__weather_app_widget__font__dy,
                              0F
                            );

                            // Released per font, before the next font's style is read.
                            attrs.recycle();
                        }

                        listFonts.get(i)
                          .add(new Font(fontName, displayName, fontDx, fontDy))
                        ;
                    } //for (int j = 0; j < fontNames.length; j++)
                }
                finally {
                    // The offset array is released even when building a font throws, after which
                    // the exception leaves the constructor.
                    if (arrayAttrs != null) {
                        arrayAttrs.recycle();
                    }
                }
            } //for (int i = 0; i < listFonts.size(); i++)


            // Images and icons all use default 0, so a drawable the style leaves unset stays 0,
            // and code lookups that reach it return 0 too.
            resImgWeatherConditionClearNight = a.getResourceId(R.styleable
                                                                 .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__clear_night, 0);
            resImgWeatherConditionCloudyRain = a.getResourceId(R.styleable
                                                                 .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__cloudy_rain, 0);
            resImgWeatherConditionFogCloud = a.getResourceId(R.styleable
                                                               .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__fog_cloud, 0);
            resImgWeatherConditionFogCloudDay = a.getResourceId(R.styleable
                                                                  .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__fog_cloud_day, 0);
            resImgWeatherConditionFogCloudNight = a.getResourceId(R.styleable
                                                                    .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__fog_cloud_night, 0);
            resImgWeatherConditionFogDay = a.getResourceId(R.styleable
                                                             .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__fog_day, 0);
            resImgWeatherConditionFogNight = a.getResourceId(R.styleable
                                                               .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__fog_night, 0);
            resImgWeatherConditionLightning = a.getResourceId(R.styleable
                                                                .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__lightning, 0);
            resImgWeatherConditionLightningNight = a.getResourceId(R.styleable
                                                                     .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__lightning_night, 0);
            resImgWeatherConditionNight = a.getResourceId(R.styleable
                                                            .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__night, 0);
            resImgWeatherConditionPartlyCloudy = a.getResourceId(R.styleable
                                                                   .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__partly_cloudy, 0);
            resImgWeatherConditionPartlyCloudyNight = a.getResourceId(R.styleable
                                                                        .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__partly_cloudy_night, 0);
            resImgWeatherConditionRain = a.getResourceId(R.styleable
                                                           .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__rain, 0);
            resImgWeatherConditionRainDrops = a.getResourceId(R.styleable
                                                                .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__rain_drops, 0);
            resImgWeatherConditionRainyNight = a.getResourceId(R.styleable
                                                                 .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__rainy_night, 0);
            resImgWeatherConditionSnowCloud = a.getResourceId(R.styleable
                                                                .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__snow_cloud, 0);
            resImgWeatherConditionSnowNight = a.getResourceId(R.styleable
                                                                .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__snow_night, 0);
            resImgWeatherConditionSnowSun = a.getResourceId(R.styleable
                                                              .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__snow_sun, 0);
            resImgWeatherConditionSunny = a.getResourceId(R.styleable
                                                            .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__sunny, 0);


            resIcCelsius = a.getResourceId(R.styleable
                                             .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__celsius, 0);
            resIcFahrenheit = a.getResourceId(R.styleable
                                                .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__fahrenheit, 0);
            resIcHumidity = a.getResourceId(R.styleable
                                              .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__humidity, 0);
            resIcSunrise = a.getResourceId(R.styleable
                                             .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__sunrise, 0);
            resIcSunset = a.getResourceId(R.styleable
                                            .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__sunset, 0);
            resIcThermometer_0pct = a.getResourceId(R.styleable
                                                      .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__thermometer_0pct, 0);
            resIcThermometer_50pct = a.getResourceId(R.styleable
                                                       .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__thermometer_50pct, 0);
            resIcThermometer_80pct = a.getResourceId(R.styleable
                                                       .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__thermometer_80pct, 0);

            resIcWeatherConditionClearNight = a.getResourceId(R.styleable
                                                                .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__clear_night, 0);
            resIcWeatherConditionCloudyRain = a.getResourceId(R.styleable
                                                                .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__cloudy_rain, 0);
            resIcWeatherConditionFogCloud = a.getResourceId(R.styleable
                                                              .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__fog_cloud, 0);
            resIcWeatherConditionFogCloudDay = a.getResourceId(R.styleable
                                                                 .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__fog_cloud_day, 0);
            resIcWeatherConditionFogCloudNight = a.getResourceId(R.styleable
                                                                   .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__fog_cloud_night, 0);
            resIcWeatherConditionFogDay = a.getResourceId(R.styleable
                                                            .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__fog_day, 0);
            resIcWeatherConditionFogNight = a.getResourceId(R.styleable
                                                              .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__fog_night, 0);
            resIcWeatherConditionLightning = a.getResourceId(R.styleable
                                                               .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__lightning, 0);
            resIcWeatherConditionLightningNight = a.getResourceId(R.styleable
                                                                    .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__lightning_night, 0);
            resIcWeatherConditionNight = a.getResourceId(R.styleable
                                                           .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__night, 0);
            resIcWeatherConditionPartlyCloudy = a.getResourceId(R.styleable
                                                                  .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__partly_cloudy, 0);
            resIcWeatherConditionPartlyCloudyNight = a.getResourceId(R.styleable
                                                                       .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__partly_cloudy_night, 0);
            resIcWeatherConditionRain = a.getResourceId(R.styleable
                                                          .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__rain, 0);
            resIcWeatherConditionRainDrops = a.getResourceId(R.styleable
                                                               .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__rain_drops, 0);
            resIcWeatherConditionRainyNight = a.getResourceId(R.styleable
                                                                .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__rainy_night, 0);
            resIcWeatherConditionSnowCloud = a.getResourceId(R.styleable
                                                               .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__snow_cloud, 0);
            resIcWeatherConditionSnowNight = a.getResourceId(R.styleable
                                                               .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__snow_night, 0);
            resIcWeatherConditionSnowSun = a.getResourceId(R.styleable
                                                             .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__snow_sun, 0);
            resIcWeatherConditionSunny = a.getResourceId(R.styleable
                                                           .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__sunny, 0);
            resIcWind = a.getResourceId(R.styleable
                                          .Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__wind, 0);

            // Every read of the styled attributes happens above this point; the map filling below
            // uses only the fields already assigned.
            a.recycle();


            // Each code string goes into both maps, pointing at the matching icon and image
            // fields. Codes ending in "n" map to fields named for night: "10n" gives the
            // RainyNight pair while "10d" gives the Rain pair.
            mMapWeatherConditionIcons.put("01d", resIcWeatherConditionSunny);
            mMapWeatherConditionImages.put("01d", resImgWeatherConditionSunny);

            mMapWeatherConditionIcons
              .put("01n", resIcWeatherConditionClearNight);
            mMapWeatherConditionImages
              .put("01n", resImgWeatherConditionClearNight);

            mMapWeatherConditionIcons
              .put("02d", resIcWeatherConditionPartlyCloudy);
            mMapWeatherConditionImages
              .put("02d", resImgWeatherConditionPartlyCloudy);

            mMapWeatherConditionIcons
              .put("02n", resIcWeatherConditionPartlyCloudyNight);
            mMapWeatherConditionImages
              .put("02n", resImgWeatherConditionPartlyCloudyNight);

            // "03d" and "03n" reuse the fields of "02d" and "02n", so those codes yield the same
            // drawables.
            mMapWeatherConditionIcons
              .put("03d", resIcWeatherConditionPartlyCloudy);
            mMapWeatherConditionImages
              .put("03d", resImgWeatherConditionPartlyCloudy);

            mMapWeatherConditionIcons
              .put("03n", resIcWeatherConditionPartlyCloudyNight);
            mMapWeatherConditionImages
              .put("03n", resImgWeatherConditionPartlyCloudyNight);

            // Both "04" codes go to the FogCloud day and night fields, not to the plain FogCloud
            // fields.
            mMapWeatherConditionIcons
              .put("04d", resIcWeatherConditionFogCloudDay);
            mMapWeatherConditionImages
              .put("04d", resImgWeatherConditionFogCloudDay);

            mMapWeatherConditionIcons
              .put("04n", resIcWeatherConditionFogCloudNight);
            mMapWeatherConditionImages
              .put("04n", resImgWeatherConditionFogCloudNight);

            mMapWeatherConditionIcons
              .put("09d", resIcWeatherConditionCloudyRain);
            mMapWeatherConditionImages
              .put("09d", resImgWeatherConditionCloudyRain);

            // "09n" and "10n" share the RainyNight pair, while their day codes differ: CloudyRain
            // for "09d" and Rain for "10d".
            mMapWeatherConditionIcons
              .put("09n", resIcWeatherConditionRainyNight);
            mMapWeatherConditionImages
              .put("09n", resImgWeatherConditionRainyNight);

            mMapWeatherConditionIcons.put("10d", resIcWeatherConditionRain);
            mMapWeatherConditionImages.put("10d", resImgWeatherConditionRain);

            mMapWeatherConditionIcons
              .put("10n", resIcWeatherConditionRainyNight);
            mMapWeatherConditionImages
              .put("10n", resImgWeatherConditionRainyNight);

            mMapWeatherConditionIcons
              .put("11d", resIcWeatherConditionLightning);
            mMapWeatherConditionImages
              .put("11d", resImgWeatherConditionLightning);

            mMapWeatherConditionIcons
              .put("11n", resIcWeatherConditionLightningNight);
            mMapWeatherConditionImages
              .put("11n", resImgWeatherConditionLightningNight);

            mMapWeatherConditionIcons.put("13d", resIcWeatherConditionSnowSun);
            mMapWeatherConditionImages
              .put("13d", resImgWeatherConditionSnowSun);

            mMapWeatherConditionIcons
              .put("13n", resIcWeatherConditionSnowNight);
            mMapWeatherConditionImages
              .put("13n", resImgWeatherConditionSnowNight);

            // Last entries; a code not listed in these puts has no key in either map and is looked
            // up as 0.
            mMapWeatherConditionIcons.put("50d", resIcWeatherConditionFogDay);
            mMapWeatherConditionImages.put("50d", resImgWeatherConditionFogDay);

            mMapWeatherConditionIcons
              .put("50n", resIcWeatherConditionFogNight);
            mMapWeatherConditionImages
              .put("50n", resImgWeatherConditionFogNight);
        } //ThemeData(@NonNull Context, int)

        /**
         * Looks the code up in the icon map: "01d" returns resIcWeatherConditionSunny, while an
         * unknown code or null falls back to 0, the same value as an icon the theme left unset, so
         * callers cannot tell the two cases apart from the result.
         */
        @DrawableRes
        public int getResIcWeatherCondition(String icon) {
            Integer result = mMapWeatherConditionIcons.get(icon);

            return (result != null ? result : 0);
        } //getResIcWeatherCondition(String)

        /**
         * Same lookup against the image map: "13n" returns resImgWeatherConditionSnowNight, and an
         * unknown code, null, or an image the theme left unset all give 0.
         */
        @DrawableRes
        public int getResImgWeatherCondition(String icon) {
            Integer result = mMapWeatherConditionImages.get(icon);

            return (result != null ? result : 0);
        } //getResImgWeatherCondition(String)
    } //class ThemeData
} //class AppWidgetTheme
