/*
 * Builds and caches one immutable set of drawing settings for each widget provider class, read
 * from a style resource. The lookup overloads narrow step by step: widget ID to provider info, to
 * component name, to class. A null or unusable value at any step falls back to
 * CircleBatteryAppWidgetProvider. The first request for a class builds the object by picking a
 * style by exact class match and reading every attribute once, with defaults. Later requests
 * return the cached object, so the context matters only on that first call.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.tools;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.TypedValue;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.CircleBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.CircleBatteryAppWidgetProvider__Alt;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.FlatRectangleBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.RectangleBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.RectangleBatteryAppWidgetProvider__Alt;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is a "shadow" of what set in values or providers, styles, attrs, or dimens.
 *
 */
public class AppWidgetTheme {
    /*
     *===========================================================================
     * Level: Static
     *===========================================================================
     */

    private static final Map<Class<?>, AppWidgetTheme> MAP_APP_WIDGET_THEMES = new HashMap<>();

    /**
     * Every other overload ends here, so this lock is the only guard on the shared HashMap. The
     * check and the put happen under one lock, so two threads asking for the same class at once
     * get the same object.
     */
    @NonNull
    public static synchronized AppWidgetTheme getInstance(@NonNull Context context,
            @NonNull Class<? extends CircleBatteryAppWidgetProvider> klass) {
        AppWidgetTheme theme = MAP_APP_WIDGET_THEMES.get(klass);
        // The assignment inside put builds the object at most once per class. Its values come from
        // the resources of the context passed on that first call, and the static map keeps them
        // for the life of the process.
        if (theme == null) MAP_APP_WIDGET_THEMES.put(klass, theme = new AppWidgetTheme(context, klass));
        return theme;
    }

    /**
     * Gets {@link AppWidgetTheme} by {@link ComponentName}.
     *
     * @param componentName the component name.
     * @return the theme object. If the component name is null, or its class can't be loaded or is not a
     * {@link CircleBatteryAppWidgetProvider}, the theme of {@link CircleBatteryAppWidgetProvider} will be returned.
     */
    @NonNull
    public static AppWidgetTheme getInstance(@NonNull Context context, @Nullable ComponentName componentName) {
        // A null component, which also comes from null provider info, goes straight to the base
        // circle theme.
        if (componentName == null) return getInstance(context, CircleBatteryAppWidgetProvider.class);
        try {
            // A name that can't be loaded throws here and is handled by the catch below, so
            // callers always get a theme back.
            Class<?> loadedClass = Class.forName(componentName.getClassName());
            //noinspection unchecked
            Class<? extends CircleBatteryAppWidgetProvider> klass = CircleBatteryAppWidgetProvider.class.isAssignableFrom(
                    loadedClass) ? (Class<? extends CircleBatteryAppWidgetProvider>) loadedClass
                    : CircleBatteryAppWidgetProvider.class;
            // Any loaded class that doesn't extend CircleBatteryAppWidgetProvider was replaced by
            // the base class above. So an unrelated receiver name yields the base circle theme,
            // not an error.
            return getInstance(context, klass);
        } catch (Throwable t) {
            // Catching Throwable also covers linkage errors raised while loading the class, not
            // just a missing class. The stack trace is printed, then the base theme is returned.
            t.printStackTrace();
            return getInstance(context, CircleBatteryAppWidgetProvider.class);
        }
    }

    /**
     * A shortcut for {@link #getInstance(Context, ComponentName)} with {@link AppWidgetProviderInfo#provider} as the
     * input component name.
     *
     * @param info the app widget's info.
     * @return the theme object.
     * @see #getInstance(Context, ComponentName)
     */
    @NonNull
    public static AppWidgetTheme getInstance(@NonNull Context context, @Nullable AppWidgetProviderInfo info) {
        // Only the provider component of the info is used; the other fields don't affect which
        // theme is chosen.
        return getInstance(context, info != null ? info.provider : null);
    }

    /**
     * A shortcut for {@link #getInstance(Context, AppWidgetProviderInfo)} for getting app widget theme by app widget
     * ID.
     *
     * @param appWidgetId the ID of the app widget.
     * @return the theme object.
     * @see #getInstance(Context, AppWidgetProviderInfo)
     * @see #getInstance(Context, ComponentName)
     */
    @NonNull
    public static AppWidgetTheme getInstance(@NonNull Context context, int appWidgetId) {
        // AppWidgetManager returns null info for an ID it doesn't know, which ends in the base
        // circle theme.
        return getInstance(context, AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId));
    }

    /*
     *===========================================================================
     * Constants
     *===========================================================================
     */

    public static final int STYLE_CIRCLE = 0;
    /**
     * Possible values of appWidgetStyle.
     */
    public static final int STYLE_RECTANGLE = 1;
    public static final int STYLE_LINES = 2;
    public static final int STYLE_RECTANGLE_THEMECRAFT = 3;
    public static final int STYLE_CIRCLE_CUSTOM = 4;
    public static final int STYLE_RECTANGLE_CUSTOM = 5;

    /**
     * Possible values of percentSymbolVerticalGravity.
     */
    public static final int GRAVITY_TOP = 0;
    public static final int GRAVITY_CENTER = 1;
    public static final int GRAVITY_BOTTOM = 2;

    /**
     * Alpha of the app widget settings icon: 1/3 of full opacity.
     */
    public static final int IC_APP_WIDGET_SETTINGS_ALPHA = 0x55;

    /*
     *===========================================================================
     * Style attributes
     *===========================================================================
     */

    @StyleRes
    public final int themeStyle;

    /**
     * Read as a plain integer from the style; when absent it is 0, the same as STYLE_CIRCLE.
     */
    public final int appWidgetStyle;
    /**
     * Default -1 is 0xFFFFFFFF as an ARGB int, which is opaque white. The per-widget text color
     * getters fall back to this when no color is stored.
     */
    public final int baseColor;

    /**
     * Show text?
     */
    public final boolean hasText;

    /**
     * The asset font. {@code null} if not defined.
     */
    public final String assetFont;

    /**
     * These flags default to true, so a style that omits them shows the border and progress
     * options.
     */
    public final boolean hasBorder;
    public final int borderColor;
    public final boolean hasProgressOptions;
    public final int progressColor;

    /**
     * Defaults to 0, the same as GRAVITY_TOP.
     */
    public final int percentSymbolVerticalGravity;

    public final boolean hasBackground;
    public final int backgroundColor;
    /**
     * Defaults to false when the style omits it.
     */
    public final boolean supportRangeOfBackgroundColors;
    public final int backgroundShadowColor;
    /**
     * Each ratio below is a float or a fraction from the style, converted by the same rule in the
     * constructor.
     */
    public final float topCapWidthRatio;
    public final float topCapHeightRatio;
    public final float textSizeRatio;
    public final float textStrokeRatio;
    public final float textSizeRatioMax;
    public final float fontDx;
    public final float fontDy;
    public final float borderSizeRatio;
    public final float borderSizeRatioMax;
    public final float progressSizeRatio;
    public final float progressSizeRatioMax;
    public final float borderAndProgressPaddingRatio;
    public final float backgroundPaddingRatio;
    /**
     * Each drawable ID is 0 when the style doesn't define it.
     */
    public final int customBackgroundDrawableId;
    public final int customProgressDrawableId;
    public final int customProgressStartDrawableId;
    public final int customProgressEndDrawableId;
    public final int resIcAppWidgetSettings;

    /**
     * Private, so objects are built only through the class overload of getInstance, which caches
     * them.
     */
    private AppWidgetTheme(@NonNull Context context, @NonNull Class<? extends CircleBatteryAppWidgetProvider> klass) {
        // Matching uses exact class equality, not subclassing. Any class not listed, including a
        // subclass of a listed one, gets the flat rectangle alternate style.
        if (klass == CircleBatteryAppWidgetProvider.class)
            themeStyle = R.style.mbw_31f102d8__battery_widget_theme__app_widget__circle;
        else if (klass == CircleBatteryAppWidgetProvider__Alt.class)
            themeStyle = R.style.mbw_31f102d8__battery_widget_theme__app_widget__circle__alt;
        else if (klass == RectangleBatteryAppWidgetProvider.class)
            themeStyle = R.style.mbw_31f102d8__battery_widget_theme__app_widget__rectangle;
        else if (klass == RectangleBatteryAppWidgetProvider__Alt.class)
            themeStyle = R.style.mbw_31f102d8__battery_widget_theme__app_widget__rectangle__alt;
        else if (klass == FlatRectangleBatteryAppWidgetProvider.class)
            themeStyle = R.style.mbw_31f102d8__battery_widget_theme__app_widget__flat_rectangle;
        else
            themeStyle = R.style.mbw_31f102d8__battery_widget_theme__app_widget__flat_rectangle__alt;

        // Reads the listed attributes straight from the chosen style resource. The array must be
        // recycled, which the finally block below does even if a read throws.
        TypedArray array = context.obtainStyledAttributes(themeStyle, R.styleable.mbw_31f102d8__battery_widget_theme);
        try {
            // Missing integer attributes fall back to the second argument, here 0.
            appWidgetStyle = array.getInteger(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__widget_style,
                    0);
            baseColor = array.getColor(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__base_color, -1);

            hasText = array.getBoolean(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__has_text, true);
            // getString gives null when the style leaves the font undefined.
            assetFont = array.getString(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__asset_font);
            hasBorder = array.getBoolean(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__has_border, true);
            borderColor = array.getColor(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__border_color, -1);

            hasProgressOptions = array.getBoolean(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__progress_has_options, true);
            progressColor = array.getColor(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__progress_color,
                    -1);

            percentSymbolVerticalGravity = array.getInteger(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__percent_symbol__vertical_gravity,
                    0);

            hasBackground = array.getBoolean(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__has_background,
                    true);
            // The background defaults to opaque black. The per-widget background color getters
            // fall back to this value.
            backgroundColor = array.getColor(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__background_color,
                    Color.BLACK);
            supportRangeOfBackgroundColors = array.getBoolean(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__support__range_of_background_colors,
                    false);
            // Default 0 is a fully transparent shadow color.
            backgroundShadowColor = array.getColor(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__background_shadow_color, 0);

            // The peeked value is dereferenced without a null check, so every style must define
            // this attribute and each ratio attribute below.
            TypedValue typedValue = array.peekValue(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__top_cap_width);
            // A float is taken as is, for example 0.3 gives 0.3. Otherwise it is read as a
            // fraction with base 1 and parent base 0. So "25%" gives 0.25, but "25%p" gives 0.
            topCapWidthRatio = typedValue.type != TypedValue.TYPE_FLOAT ? typedValue.getFraction(1f,
                    0f) : typedValue.getFloat();

            typedValue = array.peekValue(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__top_cap_height);
            topCapHeightRatio = typedValue.type != TypedValue.TYPE_FLOAT ? typedValue.getFraction(1f,
                    0f) : typedValue.getFloat();

            typedValue = array.peekValue(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__text_size);
            textSizeRatio = typedValue.type != TypedValue.TYPE_FLOAT ? typedValue.getFraction(1f,
                    0f) : typedValue.getFloat();

            typedValue = array.peekValue(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__text_stroke_ratio);
            textStrokeRatio = typedValue.type != TypedValue.TYPE_FLOAT ? typedValue.getFraction(1f,
                    0f) : typedValue.getFloat();

            // The max ratios below are converted the same way as the base ratios above.
            typedValue = array.peekValue(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__text_size__max);
            textSizeRatioMax = typedValue.type != TypedValue.TYPE_FLOAT ? typedValue.getFraction(1f,
                    0f) : typedValue.getFloat();

            typedValue = array.peekValue(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__font_dx);
            fontDx = typedValue.type != TypedValue.TYPE_FLOAT ? typedValue.getFraction(1f,
                    0f) : typedValue.getFloat();

            typedValue = array.peekValue(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__font_dy);
            fontDy = typedValue.type != TypedValue.TYPE_FLOAT ? typedValue.getFraction(1f,
                    0f) : typedValue.getFloat();

            typedValue = array.peekValue(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__border_size);
            borderSizeRatio = typedValue.type != TypedValue.TYPE_FLOAT ? typedValue.getFraction(1f,
                    0f) : typedValue.getFloat();

            typedValue = array.peekValue(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__border_size__max);
            borderSizeRatioMax = typedValue.type != TypedValue.TYPE_FLOAT ? typedValue.getFraction(1f,
                    0f) : typedValue.getFloat();

            typedValue = array.peekValue(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__progress_size);
            progressSizeRatio = typedValue.type != TypedValue.TYPE_FLOAT ? typedValue.getFraction(1f,
                    0f) : typedValue.getFloat();

            typedValue = array.peekValue(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__progress_size__max);
            progressSizeRatioMax = typedValue.type != TypedValue.TYPE_FLOAT ? typedValue.getFraction(1f,
                    0f) : typedValue.getFloat();

            typedValue = array.peekValue(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__border_and_progress_padding);
            // Same conversion as above; the argument order here is unchanged, only wrapped
            // differently.
            borderAndProgressPaddingRatio = typedValue.type != TypedValue.TYPE_FLOAT ? typedValue.getFraction(
                    1f, 0f) : typedValue.getFloat();

            typedValue = array.peekValue(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__background_padding);
            backgroundPaddingRatio = typedValue.type != TypedValue.TYPE_FLOAT ? typedValue.getFraction(1f,
                    0f) : typedValue.getFloat();

            // An ID of 0 marks a drawable the style doesn't provide.
            customBackgroundDrawableId = array.getResourceId(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__background_drawable, 0);
            customProgressDrawableId = array.getResourceId(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__progress_drawable, 0);
            customProgressStartDrawableId = array.getResourceId(R.styleable
                    .mbw_31f102d8__battery_widget_theme_mbw_31f102d8__progress_start_drawable, 0);
            customProgressEndDrawableId = array.getResourceId(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__progress_end_drawable, 0);

            // The settings icon resource is 0 when the style gives none.
            resIcAppWidgetSettings = array.getResourceId(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__icon__app_widget_settings, 0);
        } finally {
            // Recycling returns the array to the framework. The array must not be read after this
            // point.
            array.recycle();
        }
    }
}
