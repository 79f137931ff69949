/*
 * Supplies the rows of a weather app widget's collection view, each row drawn as a bitmap rather
 * than laid out with text views. On each data change, the factory reads the widget's settings and
 * picks up to four row layouts in a fixed order. Through content providers it loads the chosen
 * city, its time zone and the stored current-weather and five-day-forecast JSON, and it resolves
 * theme fonts and colors into fields. getViewAt then dispatches on the row's layout id to one of
 * four renderers, which measure text with one shared Paint, size a bitmap, draw icons and text
 * into it and set it on an image view. The renderers rely on fields set in onDataSetChanged, so
 * that method has to run before any row is built. Bitmaps made for one row stay in a cache and are
 * recycled during the next getViewAt call or in onDestroy.
 */
package com.pririrex.libs.app_widgets.weather.services;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Binder;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesProvider;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.services.BaseAppWidgetRemoteViewsService;
import com.pririrex.libs.commons.utils.Colors;
import com.pririrex.libs.commons.utils.TextSize;

import bratania.android.simpleprovider.SimpleContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for updating items in App Widget's list views.
 */
public class WeatherAppWidgetItemsUpdaterService extends BaseAppWidgetRemoteViewsService {

    /** Tag name for logging. */
    private static final String CLASSNAME = WeatherAppWidgetItemsUpdaterService.class.getName();

    /** Action to update app widgets. */
    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";

    /**
     * Each factory is bound to the widget id carried by the binding intent. When that extra is
     * absent, the id falls back to 0, and all settings lookups then use id 0.
     */
    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ViewsFactory(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    /**
     * Holds per-widget state that onDataSetChanged reads and every getViewAt call reuses until the
     * next data change. As an inner class it reaches the service's context, resources and content
     * resolver.
     */
    public class ViewsFactory implements RemoteViewsService.RemoteViewsFactory {

        /**
         * Widget whose settings, city and weather this factory shows; it is fixed for the
         * factory's lifetime.
         */
        private final int mAppWidgetId;
        /**
         * Row layouts in display order, where position i is row i. Each layout appears at most
         * once, which is what lets getItemId return the layout id as a stable id.
         */
        private final List<Integer> mLayoutIds = new ArrayList<>();
        private final AppWidgetManager mAppWidgetManager;
        /**
         * Bitmaps created while building the most recent row. They are emptied and recycled on the
         * next getViewAt or in onDestroy.
         */
        private final ArrayList<Bitmap> mBitmapCache = new ArrayList<>();
        /**
         * One paint reused by every renderer. Each renderer first calls resetPaint and then sets
         * alignment and style itself, because resetPaint leaves those untouched.
         */
        private final Paint mPaint = new TextPaint();

        private final Rect mRect = new Rect();
        /**
         * Parsed current weather: the whole object, the first entry of its weather array, and its
         * main object. Each is null when the stored JSON is empty or lacks that part.
         */
        private JSONObject mWeather, mWeatherCondition, mWeatherMain;
        private OpenWeatherMapCitiesProvider.City mCity;
        private AppWidgetTheme.ThemeData mThemeData;
        private AppWidgetTheme mAppWidgetTheme;
        /**
         * Raw JSON as read from the weather provider. The forecast string is parsed again on every
         * forecast row build rather than kept as an object.
         */
        private String mWeatherJson, mForecastJson;
        /**
         * Time zone id of the city, or null when the city has none. The forecast and sunrise
         * renderers then fall back to the device's default zone.
         */
        private String mTimeZoneId;
        private Typeface mTemperatureTypeface, mMainTypeface;
        private AppWidgetTheme.Font mTemperatureFont, mMainFont;
        private LibSettings.AppWidgets.MeasurementSystem mMeasurementSystem;
        private float mTextSizeSmall, mTextSizeNormal, mMarginMedium, mMarginLarge, mMarginXlarge;
        private int mScreenSize;
        private final int mScreenSizeXxxhdpi;
        /**
         * Tint for icons. It is read and refreshed only when the theme allows changing the icon
         * color, and it is only applied in that case too.
         */
        private int weatherIconFilterColor;
        private boolean mShowingBackground, mShowingTextShadow;
        private float mBackgroundTransparency;
        /**
         * When true, each row gets a fill-in intent carrying the widget id. The value is reloaded
         * per widget on every data change.
         */
        private boolean openSettingsOnTap = true;
        /**
         * Text shown in place of any missing value; it is loaded from resources in
         * onDataSetChanged.
         */
        private String mSymbolNa;
        private LibSettings.AppWidgets.WindSpeed mWindSpeed;

        /**
         * Only cheap setup happens here. Resource dimensions are read in onCreate, and everything
         * that depends on settings is read in onDataSetChanged.
         */
        public ViewsFactory(int appWidgetId) {
            mAppWidgetId = appWidgetId;
            mAppWidgetManager = AppWidgetManager.getInstance(getContext());
            mScreenSizeXxxhdpi = getResources().getInteger(R.integer.nw_commons__screen_size__xxxhdpi);
        }

        /**
         * Sizes and margins are read once because they depend only on resources, not on the
         * widget's settings. Antialiasing is turned on for all later drawing with the shared
         * paint.
         */
        @Override
        public void onCreate() {
            mPaint.setAntiAlias(true);

            mTextSizeSmall = getResources().getDimension(R.dimen.nw_commons__font_size_small);
            mTextSizeNormal = getResources().getDimension(R.dimen.nw_commons__font_size_normal);

            mMarginMedium = getResources().getDimension(R.dimen.nw_commons__margin_medium);
            mMarginLarge = getResources().getDimension(R.dimen.nw_commons__margin_large);
            mMarginXlarge = getResources().getDimension(R.dimen.nw_commons__margin_xlarge);

            // !IMPORTANT!
            // DO NOT preload bitmaps here!
        }

        @Override
        public void onDataSetChanged() {
            // The factory is called through a binder from the widget host. The caller's identity
            // is therefore cleared for the settings reads and provider queries below, and it is
            // restored in the finally block even when one of them throws.
            final long ident = Binder.clearCallingIdentity();

            try {
                final boolean showingHeader = LibSettings.AppWidgets.isShowingHeader(getContext(), mAppWidgetId);
                final boolean showingPressureHumidityWind = LibSettings.AppWidgets.isShowingPressureHumidityWind(getContext(), mAppWidgetId);
                final boolean showing5dayForecast = LibSettings.AppWidgets.isShowing5dayForecast(getContext(), mAppWidgetId);
                final boolean showingSunriseSunset = LibSettings.AppWidgets.isShowingSunriseSunset(getContext(), mAppWidgetId);

                // The list is rebuilt from scratch each time, so a row turned off in settings
                // disappears on the next refresh.
                mLayoutIds.clear();

                // Rows are added in a fixed order: header, pressure-humidity-wind, forecast, then
                // sunrise-sunset. For example, with only the forecast and sunrise options on,
                // getCount is 2 and position 0 is the forecast.
                if (showingHeader)
                    mLayoutIds.add(R.layout.nw__weather_app_widget__app_widget__header);
                if (showingPressureHumidityWind)
                    mLayoutIds.add(R.layout.nw__weather_app_widget__app_widget__pressure_humidity_wind);
                if (showing5dayForecast)
                    mLayoutIds.add(R.layout.nw__weather_app_widget__app_widget__forecast);
                if (showingSunriseSunset)
                    mLayoutIds.add(R.layout.nw__weather_app_widget__app_widget__sunrise_sunset);

                // With every option off the widget would have no rows, so the header is shown
                // alone.
                if (mLayoutIds.isEmpty())
                    mLayoutIds.add(R.layout.nw__weather_app_widget__app_widget__header);

                // The theme data must be parsed before the font lookups below, which index into
                // its font lists and read its default indexes.
                mAppWidgetTheme = LibSettings.AppWidgets.getTheme(getContext(), mAppWidgetId);
                mThemeData = mAppWidgetTheme.parseThemeData(getContext());
                mMeasurementSystem = LibSettings.AppWidgets.getMeasurementSystem(getContext());
                mShowingTextShadow = LibSettings.AppWidgets.isShowingTextShadow(getContext(), mAppWidgetId, false);
                mShowingBackground = LibSettings.AppWidgets.isShowingBackground(getContext(), mAppWidgetId);
                mBackgroundTransparency = LibSettings.AppWidgets.getBackgroundTransparency(getContext(), mAppWidgetId);

                mWindSpeed = LibSettings.AppWidgets.getWindSpeed(getContext());

                // The same city id keys both the city row and the stored weather row queried
                // below.
                final long cityId = LibSettings.AppWidgets.getCityId(getContext(), mAppWidgetId);
                final Cursor c = getContentResolver().query(SimpleContract.getContentItemUri(getContext(),
                        OpenWeatherMapCitiesProvider.class,
                        OpenWeatherMapCitiesProvider.Cities.class,
                        cityId), null, null, null, null);

                // When the city row is missing, mCity becomes null and the header shows the
                // not-available symbol instead of a name. The cursor is closed in both cases.
                if (c != null && c.moveToFirst())
                    mCity = OpenWeatherMapCitiesProvider.cursorToCity(c);
                else mCity = null;

                if (c != null)
                    c.close();

                // Reset first, so a city without a time zone row does not keep the previous city's
                // zone.
                mTimeZoneId = null;

                // A tzid of -1 marks a city with no time zone, and no second query is made in that
                // case.
                if (mCity != null && mCity.tzid != -1) {
                    final Cursor _c = getContentResolver().query(SimpleContract.getContentItemUri(getContext(),
                            OpenWeatherMapCitiesProvider.class,
                            OpenWeatherMapCitiesProvider.TimeZones.class,
                            mCity.tzid), null, null, null, null);

                    if (_c != null && _c.moveToFirst())
                        mTimeZoneId = _c.getString(_c.getColumnIndex(OpenWeatherMapCitiesProvider.TimeZones.COLUMN_ID));

                    if (_c != null)
                        _c.close();
                }

                mSymbolNa = getString(R.string.nw__weather_app_widget__symbol__na);

                // Weather is stored per city id, so two widgets showing the same city read the
                // same row.
                final Cursor _c = getContentResolver().query(SimpleContract.getContentItemUri(getContext(), WeatherProvider.class, WeatherProvider.Weather.class, cityId),
                        null, null, null, null);

                // With a null cursor, the weather fields from the previous refresh are left as
                // they are.
                if (_c != null) {
                    if (_c.moveToFirst()) {
                        mWeatherJson = _c.getString(_c.getColumnIndex(WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY));
                        mForecastJson = _c.getString(_c.getColumnIndex(WeatherProvider.Weather.COLUMN_5_DAY_FORECAST));

                        try {
                            // An empty or null string gives a null mWeather, and the two derived
                            // objects then become null too. The condition is element 0 of the
                            // weather array, and main holds the temperature, pressure and humidity
                            // that the renderers use.
                            mWeather = TextUtils.isEmpty(mWeatherJson) ? null : new JSONObject(mWeatherJson);
                            mWeatherCondition = mWeather != null && mWeather.optJSONArray("weather") != null
                                    ? mWeather.optJSONArray("weather").optJSONObject(0) : null;
                            mWeatherMain = mWeather != null ? mWeather.optJSONObject("main") : null;
                        } catch (Throwable t) {
                            // A parse failure is logged and not rethrown, so the fonts and
                            // remaining settings below are still loaded.
                            t.printStackTrace();
                        }
                    } else {
                        // No weather stored for this city yet: nothing of the previous city stays.
                        mWeatherJson = mForecastJson = null;
                        mWeather = mWeatherCondition = mWeatherMain = null;
                    }

                    _c.close();
                }

                // Get the temperature font (for the big number)
                int idx = LibSettings.AppWidgets.getTemperatureFontIndex(getContext(), mAppWidgetId, mThemeData.defaultTemperatureFontIndex);
                // A stored index outside the list falls back to the first font. For example, with
                // three temperature fonts a stored index of 5 or -1 becomes 0.
                if (idx < 0 || idx >= mThemeData.temperatureFonts.size())
                    idx = 0;
                mTemperatureFont = mThemeData.temperatureFonts.get(idx);

                // Get the normal font
                idx = LibSettings.AppWidgets.getNormalFontIndex(getContext(), mAppWidgetId, mThemeData.defaultFontIndex);
                // Same clamping for the normal font list, with the theme's default font index as
                // the fallback setting.
                if (idx < 0 || idx >= mThemeData.fonts.size())
                    idx = 0;
                mMainFont = mThemeData.fonts.get(idx);

                // Get the typefaces
                mTemperatureTypeface = mTemperatureFont.getTypeface(getContext());
                mMainTypeface = mMainFont.getTypeface(getContext());

                mScreenSize = getResources().getInteger(R.integer.nw_commons__screen_size);

                openSettingsOnTap = LibSettings.AppWidgets.getOpenSettingsOnTap(getContext(), mAppWidgetId);

                // Only themes that allow a custom icon color read this setting, with the theme's
                // default icon color as the fallback.
                if (mThemeData.supportChangingIconFilterColor)
                    weatherIconFilterColor = LibSettings.AppWidgets.getWeatherIconFilterColor(getContext(), mAppWidgetId, mThemeData.defaultIconColor);

            } finally {
                // Runs whether the block above finished or threw, so the binder thread never keeps
                // this process's identity.
                Binder.restoreCallingIdentity(ident);
            }
        }

        @Override
        public void onDestroy() {
            // Recycles the bitmaps still held from the last row built, since no later getViewAt
            // will poll them.
            Log.d(CLASSNAME, "onDestroy()");
            clearBitmapCache();
        }

        @Override
        public int getCount() {
            // At least 1 once onDataSetChanged has run, because of the header fallback; 0 before
            // that.
            return mLayoutIds.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Takes out the bitmaps left from the previous row before this row adds its own. Only
            // those older bitmaps are recycled below; the new ones stay cached until the next call
            // or onDestroy.
            final List<Bitmap> bitmapCache = pollBitmapCache();
            final RemoteViews rv = new RemoteViews(getPackageName(), mLayoutIds.get(position));
            // Draws the row's bitmaps into rv and sets its background; the renderer is chosen from
            // the layout id rv was built with.
            updateRemoteViews(rv);

            // The framework merges the fill-in intent with the collection view's pending intent
            // template, adding the widget id to it. Every row layout therefore needs the root view
            // id, which updateRemoteViews also uses for the background.
            if (openSettingsOnTap) {
                final Intent i = new Intent();
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                rv.setOnClickFillInIntent(R.id.nw__weather_app_widget__root, i);
            }

            // Remove all unused bitmap
            for (Bitmap bmp : bitmapCache)
                bmp.recycle();

            // Ask for GC
            System.gc();

            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Shown by the host while getViewAt is still building a row.
            return new RemoteViews(getPackageName(), R.layout.nw__weather_app_widget__app_widget__loading_view);
        }

        @Override
        public int getViewTypeCount() {
            // Matches the four row layouts that onDataSetChanged can add.
            return 4; // TODO hard-coded
        }

        @Override
        public long getItemId(int position) {
            // The layout resource id doubles as the item id. Each layout appears at most once in
            // mLayoutIds, so ids are unique and a row keeps its id across refreshes, as
            // hasStableIds promises.
            return mLayoutIds.get(position);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Null is ignored, so callers can pass a decode result without checking it.
         */
        protected void addBitmapToCache(@Nullable Bitmap bmp) {
            if (bmp != null)
                mBitmapCache.add(bmp);
        }

        /**
         * Returns a shallow copy of the cache and empties it in one synchronized step, handing the
         * listed bitmaps over to the caller.
         */
        protected synchronized List<Bitmap> pollBitmapCache() {
            final List<Bitmap> result = (List<Bitmap>) mBitmapCache.clone();
            mBitmapCache.clear();
            return result;
        }

        /**
         * Recycles and drops every cached bitmap; onDestroy uses it so nothing drawn for the last
         * row outlives the factory.
         */
        protected synchronized void clearBitmapCache() {
            for (Bitmap bmp : mBitmapCache)
                bmp.recycle();
            mBitmapCache.clear();

            // Ask for GC
            System.gc();
        }

        /**
         * Sets the paint to the base text style shared by all rows. It adds the theme's shadow
         * when shadows are enabled and the theme gives a non-zero shadow color, otherwise no
         * shadow. It also sets the plain main typeface at small size and the color scheme's color,
         * but leaves alignment, style and color filter unchanged.
         */
        protected void resetPaint() {
            if (mShowingTextShadow && mThemeData.fontShadowColor != 0)
                mPaint.setShadowLayer(mThemeData.fontShadowRadius,
                        mThemeData.fontShadowDx, mThemeData.fontShadowDy, mThemeData.fontShadowColor);
            else mPaint.setShadowLayer(.0f, .0f, .0f, 0);

            mPaint.setTypeface(Typeface.create(mMainTypeface, Typeface.NORMAL));
            mPaint.setTextSize(mTextSizeSmall);
            mPaint.setColor(mAppWidgetTheme.colorScheme.color);
        }

        /** Decode passed bitmap resources. */
        @Nullable
        protected Bitmap decodeBitmapResource(@DrawableRes int res) {
            // BitmapFactory returns null when the resource cannot be decoded. Callers that hand
            // the result to addBitmapToCache rely on it ignoring null.
            return BitmapFactory.decodeResource(getResources(), res);
        }

        /**
         * Measures size of the string {@code str} with the current settings of {@link #mPaint}.
         *
         * @return the measured size. Its width is {@code 0} if {@code str} is empty.
         */
        @NonNull
        private TextSize getTextSize(@Nullable final String str) {
            // height is the ascent-to-descent span used to center text, and lineHeight is the
            // top-to-bottom span plus leading, used to size bitmaps. For example, ascent -30,
            // descent 8, top -34, bottom 10 and leading 0 give height 38 and lineHeight 44. Both
            // depend on the paint's current typeface and size, so callers set those first.
            final Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
            return new TextSize(TextUtils.isEmpty(str) ? .0f : mPaint.measureText(str),
                    fontMetrics.descent - fontMetrics.ascent,
                    fontMetrics.bottom - fontMetrics.top + fontMetrics.leading);
        }

        private void updateRemoteViews(@NonNull final RemoteViews rv) {
            // Picks the renderer by layout id. An unknown id draws nothing but still gets the
            // background color below.
            final int layoutId = rv.getLayoutId();
            if (layoutId == R.layout.nw__weather_app_widget__app_widget__header)
                updateHeader(rv);
            else if (layoutId == R.layout.nw__weather_app_widget__app_widget__pressure_humidity_wind)
                updatePressureHumidityWind(rv);
            else if (layoutId == R.layout.nw__weather_app_widget__app_widget__forecast)
                update5dayForecast(rv);
            else if (layoutId == R.layout.nw__weather_app_widget__app_widget__sunrise_sunset)
                updateSunriseSunset(rv);

            // The theme's background color gets an alpha of the transparency value times 255 when
            // the background is on, and 0 otherwise. For example, 0.5 gives (int) 127.5 = 127.
            final int color = Colors.newColorWithAlpha(mThemeData.backgroundColor,
                    mShowingBackground ? (int) (mBackgroundTransparency * 255) : 0);
            rv.setInt(R.id.nw__weather_app_widget__root, AppWidgetUtils.METHOD_NAME_setBackgroundColor, color);
        }

        private void updateHeader(@NonNull final RemoteViews rv) {
            // mMainFont is set only by onDataSetChanged, so a header requested before that has run
            // is left undrawn.
            if (mMainFont == null) // NPE guard
                return;

            // Resource 0 stands for no icon, and decoding is skipped for it below.
            final int resImgWeatherCondition = mWeatherCondition != null ? mThemeData.getResImgWeatherCondition(mWeatherCondition.optString("icon")) : 0;
            // org.json's optDouble yields NaN for a missing temp, so a missing value and a missing
            // main object both reach the same NaN check below.
            final double temperatureInKelvin = mWeatherMain != null ? mWeatherMain.optDouble("temp") : Double.NaN;
            String weatherDescriptionText;

            try {
                // A missing condition gives a single space, so the description line still has a
                // height. A condition without a description gives an empty string, which
                // getTextSize measures as width 0.
                weatherDescriptionText = mWeatherCondition == null ? " " : mWeatherCondition.optString("description");
                weatherDescriptionText = weatherDescriptionText == null ? null : weatherDescriptionText.toUpperCase();
            } catch (Throwable t) {
                t.printStackTrace();
                weatherDescriptionText = " ";
            }

            resetPaint();
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setStyle(Paint.Style.FILL);

            // Text size for the city name
            final float expectedTextSizeCityName = getResources().getDimension(R.dimen.nw__weather_app_widget__app_widget__text_size__city_name);
            // Text size for the temperature
            final float expectedTextSizeTemperature = getResources().getDimension(R.dimen.nw__weather_app_widget__app_widget__text_size__temperature);

            // Prepare the temperature. We will figure out bitmap width
            String temperatureText;

            // The temperature is rounded to whole degrees with grouping separators, and with
            // neither measurement system the text is 0. Its width feeds the bitmap width, so the
            // text must be ready before the bitmap is created.
            if (Double.isNaN(temperatureInKelvin))
                temperatureText = mSymbolNa;
            else switch (mMeasurementSystem) {
                case METRIC:
                    temperatureText = String.format("%,.0f", LibSettings.AppWidgets.MeasurementSystem.kelvinToCelsius(temperatureInKelvin));
                    break;

                case IMPERIAL:
                    temperatureText = String.format("%,.0f", LibSettings.AppWidgets.MeasurementSystem.kelvinToFahrenheit(temperatureInKelvin));
                    break;

                default:
                    temperatureText = Integer.toString(0);
                    break;
            }

            // Prepare the weather condition icon
            final Bitmap bmpWeatherCondition = resImgWeatherCondition > 0 ? decodeBitmapResource(resImgWeatherCondition) : null;
            addBitmapToCache(bmpWeatherCondition);

            // Prepare the city name
            String cityName;

            if (mCity != null)
                cityName = mCity.name;
            else cityName = mSymbolNa;

            // Estimate the width and height first
            mPaint.setTypeface(mMainTypeface);
            // Sizes are summed in the same top-to-bottom order as the drawing below: city name,
            // icon, description, temperature.
            mPaint.setTextSize(expectedTextSizeCityName);

            // City name
            final TextSize textSizeCityName = getTextSize(cityName);
            // Width is at least 1 pixel and height one pixel more than a line, so even an empty
            // city name never requests a zero-width bitmap.
            int bmpWidth = (int) Math.max(1, textSizeCityName.width), bmpHeight = (int) textSizeCityName.lineHeight + 1;

            if (bmpWeatherCondition != null) {
                bmpWidth = Math.max(bmpWidth, bmpWeatherCondition.getWidth());
                // The icon sits mMarginXlarge below the city name line, and that gap is counted
                // here as well as when drawing.
                bmpHeight += (int) Math.ceil(bmpWeatherCondition.getHeight() + mMarginXlarge);
            }

            // Description
            mPaint.setTextSize(mTextSizeNormal);
            final TextSize textSizeDescription = getTextSize(weatherDescriptionText);
            bmpWidth = (int) Math.max(bmpWidth, textSizeDescription.width);
            bmpHeight += (int) Math.ceil(textSizeDescription.lineHeight + mMarginMedium);

            // Temperature
            mPaint.setTypeface(mTemperatureTypeface);
            mPaint.setTextSize(expectedTextSizeTemperature);
            final TextSize textSizeTemperature = getTextSize(temperatureText);
            // The temperature is drawn centered, and the degree icon starts mMarginMedium/2 past
            // its right edge. For example, a 40-pixel temperature with a 4-pixel margin gives a
            // minimum width of 104: the text spans 32 to 72 and the icon starts at 74, leaving 30
            // pixels for it.
            bmpWidth = (int) Math.max(bmpWidth, textSizeTemperature.width * 2.5f + mMarginMedium);
            bmpHeight += (int) Math.ceil(textSizeTemperature.lineHeight + mMarginMedium);

            // Prepare bitmap
            final Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
            addBitmapToCache(bmp);

            // Prepare canvas
            final Canvas canvas = new Canvas(bmp);

            // Draw city name
            float left, top, baseline = 0;

            mPaint.setTypeface(mMainTypeface);
            mPaint.setTextSize(expectedTextSizeCityName);
            // With center alignment, x is the middle of the bitmap, shifted by the font's fontDx
            // scaled by the current text size.
            left = bmpWidth / 2.0f;
            // Subtracting half of lineHeight minus height centers the ascent-to-descent box within
            // its line. With the earlier example numbers, the baseline moves up 3 pixels from the
            // bottom of the line.
            baseline += textSizeCityName.lineHeight;
            canvas.drawText(cityName,
                    left + mMainFont.fontDx * mPaint.getTextSize(),
                    baseline - (textSizeCityName.lineHeight - textSizeCityName.height) / 2 + mMainFont.fontDy * mPaint.getTextSize(),
                    mPaint);

            // Draw weather condition icon
            if (bmpWeatherCondition != null) {
                // The icon is centered horizontally below the city name.
                left = (bmpWidth - bmpWeatherCondition.getWidth()) / 2.0f;
                top = baseline + mMarginXlarge;
                // SRC_IN keeps the icon's alpha and replaces its color with the filter color. The
                // filter is removed right after, because the same paint draws the text that
                // follows.
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(new PorterDuffColorFilter(weatherIconFilterColor, PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bmpWeatherCondition, left, top,
                        mThemeData.supportChangingIconFilterColor ? mPaint : null);
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(null);
                // The baseline now marks the icon's bottom edge, which the description line is
                // stacked under.
                baseline = top + bmpWeatherCondition.getHeight();
            }

            // Description
            baseline += textSizeDescription.lineHeight + mMarginMedium;
            mPaint.setTextSize(mTextSizeNormal);
            mPaint.setTypeface(Typeface.create(mMainTypeface, Typeface.NORMAL));
            left = bmpWidth / 2.0f;
            canvas.drawText(weatherDescriptionText,
                    left + mMainFont.fontDx * mPaint.getTextSize(),
                    baseline - (textSizeDescription.lineHeight - textSizeDescription.height) / 2 + mMainFont.fontDy * mPaint.getTextSize(),
                    mPaint);

            // Baseline for temperature line
            baseline += textSizeTemperature.lineHeight + mMarginMedium;

            // Draw temperature
            mPaint.setTypeface(mTemperatureTypeface);
            mPaint.setTextSize(expectedTextSizeTemperature);
            left = (bmpWidth) / 2.0f;
            canvas.drawText(
                    temperatureText,
                    left + mTemperatureFont.fontDx * mPaint.getTextSize(),
                    baseline - (textSizeTemperature.lineHeight - textSizeTemperature.height) / 2 + mTemperatureFont.fontDy * mPaint.getTextSize(),
                    mPaint);

            // Draw degree
            Bitmap bmpDegreeTemperature;
            // The degree sign is a theme bitmap chosen by measurement system; with neither system
            // no sign is drawn.
            switch (mMeasurementSystem) {
                case IMPERIAL:
                    bmpDegreeTemperature = decodeBitmapResource(mThemeData.resIcFahrenheit);
                    break;

                case METRIC:
                    bmpDegreeTemperature = decodeBitmapResource(mThemeData.resIcCelsius);
                    break;

                default:
                    bmpDegreeTemperature = null;
                    break;
            }
            addBitmapToCache(bmpDegreeTemperature);
            if (bmpDegreeTemperature != null) {
                // left still holds the center x of the temperature, so this places the icon half
                // the margin past the text's right edge.
                left += textSizeTemperature.width / 2.0f + mMarginMedium / 2.0f;
                // Centers the icon vertically on the temperature line, which spans from baseline
                // minus lineHeight to baseline.
                top = baseline - (textSizeTemperature.lineHeight + bmpDegreeTemperature.getHeight()) / 2.0f;
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(new PorterDuffColorFilter(weatherIconFilterColor, PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bmpDegreeTemperature, left, top,
                        mThemeData.supportChangingIconFilterColor ? mPaint : null);
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(null);
            }

            // Now update the drawable
            rv.setImageViewBitmap(R.id.nw__weather_app_widget__image__header, bmp);
        }

        /**
         * Draws three icon-and-text images, one each for pressure, humidity and wind speed.
         */
        private void updatePressureHumidityWind(@NonNull final RemoteViews rv) {
            double pressure, humidity, windSpeed;

            // Without a main object, all three show the not-available symbol. With it, a missing
            // pressure or humidity becomes NaN through optDouble, while a missing wind object
            // counts as speed 0.
            if (mWeatherMain != null) {
                pressure = mWeatherMain.optDouble("pressure");
                humidity = mWeatherMain.optDouble("humidity");

                final JSONObject wind = mWeather != null ? mWeather.optJSONObject("wind") : null;
                windSpeed = wind != null ? wind.optDouble("speed") : 0;
            } else {
                pressure = humidity = windSpeed = Double.NaN;
            }

            // Texts are in the same order as dataViewIds and bmpResIds below. For example,
            // pressure 1013.25 gives 1,013 hPa and humidity 80 gives 80%, with grouping following
            // the default locale.
            String[] data = new String[3];

            // Pressure in hPa
            data[0] = Double.isNaN(pressure) ? mSymbolNa : String.format("%,.0f %s", pressure, "hPa");
            // Humidity in percent
            data[1] = Double.isNaN(humidity) ? mSymbolNa : String.format("%,.0f%%", humidity);
            // Wind speed
            data[2] = mSymbolNa;
            // The stored speed is handled as meters per second. The miles conversion receives
            // windSpeed times 3600, in meters per hour, and km/h is windSpeed times 3.6, so 5
            // gives 18,000 and 18 km/h. Any other speed setting keeps the not-available symbol.
            if (!Double.isNaN(windSpeed))
                switch (mWindSpeed) {
                    case MILES_PER_HOUR:
                        data[2] = String.format("%,.0f %s",
                                LibSettings.AppWidgets.MeasurementSystem.metersToMiles(windSpeed * 3.6e6 / 1000), mWindSpeed.displayUnit);
                        break;

                    case METERS_PER_SECOND:
                        data[2] = String.format("%,.0f %s",
                                windSpeed, mWindSpeed.displayUnit);
                        break;

                    case KILOMETRES_PER_HOUR:
                        data[2] = String.format("%,.0f %s",
                                windSpeed * 3.6e6 / 1000 / 1000, mWindSpeed.displayUnit);
                        break;
                }

            // The three arrays are index-aligned with data: entry i of each belongs to the same
            // value.
            final int[] dataViewIds = {R.id.nw__weather_app_widget__image__pressure,
                    R.id.nw__weather_app_widget__image__humidity,
                    R.id.nw__weather_app_widget__image__wind};
            final int[] bmpResIds = {mThemeData.resIcThermometer_50pct,
                    mThemeData.resIcHumidity,
                    mThemeData.resIcWind};

            resetPaint();
            mPaint.setTextAlign(Paint.Align.LEFT);
            mPaint.setStyle(Paint.Style.FILL);

            for (int i = 0; i < data.length; i++) {
                // Calculate size of bitmap
                final TextSize textSize = getTextSize(data[i]);
                // The icon is needed only to size and draw this bitmap, so it is recycled after
                // drawing, and only the combined bitmap enters the cache.
                final Bitmap bmpIcon = decodeBitmapResource(bmpResIds[i]);
                // Width is icon plus margin plus text, and height is the larger of icon height and
                // line height, both rounded up.
                final Bitmap bmp = Bitmap.createBitmap(
                        (int) Math.ceil(bmpIcon.getWidth() + mMarginMedium + textSize.width),
                        (int) Math.ceil(Math.max(bmpIcon.getHeight(), textSize.lineHeight)),
                        Bitmap.Config.ARGB_8888);
                addBitmapToCache(bmp);
                final Canvas canvas = new Canvas(bmp);
                float left, top;

                // Pickup icon
                left = 0;
                // The icon is vertically centered in the bitmap at the left edge.
                top = (bmp.getHeight() - bmpIcon.getHeight()) / 2.0f;
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(new PorterDuffColorFilter(weatherIconFilterColor, PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bmpIcon, left, top,
                        mThemeData.supportChangingIconFilterColor ? mPaint : null);
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(null);
                bmpIcon.recycle();

                // Pickup text
                left = bmpIcon.getWidth() + mMarginMedium;
                // Puts the baseline half the text height below the bitmap's middle. For example, a
                // 48-pixel bitmap and text height 20 give a baseline at 34.
                top = bmp.getHeight() - (bmp.getHeight() - textSize.height) / 2.f;
                canvas.drawText(data[i],
                        left + mMainFont.fontDx * mPaint.getTextSize(),
                        top + mMainFont.fontDy * mPaint.getTextSize(),
                        mPaint);

                // Now update the drawable
                rv.setImageViewBitmap(dataViewIds[i], bmp);
            }// for all data
        }

        /**
         * Draws five day columns, each stacking weekday, condition icon and day temperature.
         */
        private void update5dayForecast(@NonNull final RemoteViews rv) {
            // The city's time zone decides which weekday each entry shows, falling back to the
            // device's zone when the city has none.
            final TimeZone timeZone = mTimeZoneId != null ? TimeZone.getTimeZone(mTimeZoneId) : TimeZone.getDefault();

            resetPaint();
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setStyle(Paint.Style.FILL);

            final int[] dataViewIds = {R.id.nw__weather_app_widget__image__forecast__next_day_1,
                    R.id.nw__weather_app_widget__image__forecast__next_day_2,
                    R.id.nw__weather_app_widget__image__forecast__next_day_3,
                    R.id.nw__weather_app_widget__image__forecast__next_day_4,
                    R.id.nw__weather_app_widget__image__forecast__next_day_5};
            final Calendar cal = Calendar.getInstance(timeZone);
            // EEE gives the abbreviated weekday name in the default locale, and the result is
            // upper-cased below.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE");
            dateFormat.setTimeZone(timeZone);
            final JSONObject[] items = new JSONObject[5];

            String[] dateStr = new String[items.length];

            try {
                // Only the first five entries of the list array are used. With fewer entries, or
                // no forecast at all, the remaining slots stay null and those columns show no
                // weekday, icon or temperature.
                final JSONObject json = TextUtils.isEmpty(mForecastJson) ? null : new JSONObject(mForecastJson);

                final JSONArray aData = json != null ? json.optJSONArray("list") : null;

                if (aData != null) {
                    for (int i = 0; i < Math.min(aData.length(), items.length); i++) {
                        final JSONObject jo = items[i] = aData.optJSONObject(i);
                        // dt is in seconds and is multiplied by 1000 for the calendar.
                        cal.setTimeInMillis(jo.optLong("dt") * 1000L);
                        dateStr[i] = dateFormat.format(cal.getTime()).toUpperCase();
                    }
                }
            } catch (JSONException e) {
                // A malformed forecast string is logged, and the loop below still draws every
                // column, leaving unfilled slots empty.
                e.printStackTrace();
            }

            for (int i = 0; i < items.length; i++) {
                mPaint.setTypeface(mMainTypeface);
                final TextSize textSize = getTextSize(dateStr[i]);
                // Width is at least 1 pixel and height one pixel more than the weekday line, so an
                // empty column still gets a valid bitmap.
                int bmpWidth = (int) Math.ceil(Math.max(1, textSize.width)), bmpHeight = (int) Math.ceil(textSize.lineHeight) + 1;
                double tempInKelvin = Double.NaN;
                String tempStr, iconName = null;
                int iconRes = 0;

                // A missing temp or weather part makes one of the chained calls throw. The item is
                // then treated as absent, so the column keeps its weekday but shows no icon or
                // temperature.
                if (items[i] != null) {
                    try {
                        tempInKelvin = items[i].optJSONObject("temp").optDouble("day");
                        cal.setTimeInMillis(items[i].optLong("dt") * 1000);
                        iconName = items[i].optJSONArray("weather").optJSONObject(0).optString("icon");
                    } catch (Throwable t) {
                        t.printStackTrace();
                        items[i] = null;
                    }
                }

                // Temperature section, or problem
                if (items[i] != null) {
                    // Resource 0 means the theme has no icon for this name, and decoding is
                    // skipped below.
                    iconRes = mThemeData.getResIcWeatherCondition(iconName);

                    // Forecast temperatures carry their unit as text instead of a degree bitmap,
                    // and with neither measurement system the not-available symbol is shown.
                    switch (mMeasurementSystem) {
                        case METRIC:
                            tempStr = String.format("%,.0f %s", LibSettings.AppWidgets.MeasurementSystem.kelvinToCelsius(tempInKelvin), "°C");
                            break;

                        case IMPERIAL:
                            tempStr = String.format("%,.0f %s", LibSettings.AppWidgets.MeasurementSystem.kelvinToFahrenheit(tempInKelvin), "°F");
                            break;

                        default:
                            tempStr = mSymbolNa;
                            break;
                    }
                } else tempStr = null;

                // A decoded icon adds a margin plus its height. The compound assignment truncates
                // that float sum to an int.
                final Bitmap bmpWeatherCondition = iconRes > 0 ? decodeBitmapResource(iconRes) : null;

                // Increase height, if any
                if (bmpWeatherCondition != null)
                    bmpHeight += mMarginMedium + bmpWeatherCondition.getHeight();

                TextSize tempTextSize = null;
                if (tempStr != null) {
                    mPaint.setTypeface(Typeface.create(mMainTypeface, Typeface.NORMAL));
                    tempTextSize = getTextSize(tempStr);
                    // The column is as wide as the wider of the weekday and temperature texts.
                    bmpWidth = (int) Math.ceil(Math.max(bmpWidth, tempTextSize.width));
                    bmpHeight += (int) Math.ceil(mMarginMedium + tempTextSize.lineHeight);
                }

                // Prepare the bitmap
                final Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
                addBitmapToCache(bmp);
                final Canvas canvas = new Canvas(bmp);
                float left, top, offsetY;

                // Draw date of week
                left = (bmpWidth) / 2f;
                // offsetY tracks the bottom of what has been drawn so far. The weekday baseline is
                // centered in its line the same way as in the header.
                top = offsetY = textSize.lineHeight - (textSize.lineHeight - textSize.height) / 2;
                mPaint.setTypeface(mMainTypeface);
                if (dateStr[i] != null)
                    canvas.drawText(dateStr[i],
                            left + mMainFont.fontDx * mPaint.getTextSize(),
                            top + mMainFont.fontDy * mPaint.getTextSize(),
                            mPaint);

                // Draw icon (if any)
                if (bmpWeatherCondition != null) {
                    // The icon is centered horizontally under the weekday and recycled right after
                    // drawing; only the column bitmap is cached.
                    left = (bmp.getWidth() - bmpWeatherCondition.getWidth()) / 2.0f;
                    offsetY += mMarginMedium;
                    top = offsetY;
                    if (mThemeData.supportChangingIconFilterColor)
                        mPaint.setColorFilter(new PorterDuffColorFilter(weatherIconFilterColor, PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(bmpWeatherCondition, left, top,
                            mThemeData.supportChangingIconFilterColor ? mPaint : null);
                    offsetY += bmpWeatherCondition.getHeight();
                    if (mThemeData.supportChangingIconFilterColor)
                        mPaint.setColorFilter(null);

                    bmpWeatherCondition.recycle();
                }

                // Draw temperature (if any)
                if (tempStr != null) {
                    // Moves to the bottom of the temperature line, matching the height added for
                    // it while measuring.
                    offsetY += mMarginMedium + tempTextSize.lineHeight;
                    mPaint.setTypeface(Typeface.create(mMainTypeface, Typeface.NORMAL));
                    left = (bmpWidth) / 2f;
                    top = offsetY - (tempTextSize.lineHeight - tempTextSize.height) / 2;
                    canvas.drawText(tempStr,
                            left + mMainFont.fontDx * mPaint.getTextSize(),
                            top + mMainFont.fontDy * mPaint.getTextSize(),
                            mPaint);
                }

                // Now update the drawable
                rv.setImageViewBitmap(dataViewIds[i], bmp);
            }// for all data
        }

        /**
         * Draws two icon-and-time images for sunrise and sunset, taken from the current weather's
         * sys object.
         */
        private void updateSunriseSunset(@NonNull final RemoteViews rv) {
            final JSONObject jo = mWeather != null ? mWeather.optJSONObject("sys") : null;
            long sunriseInMillis, sunsetInMillis;

            // Sunrise and sunset are seconds and become milliseconds here. A missing sys object or
            // value yields 0, and any time of 0 or less is shown as no text.
            if (jo != null) {
                sunriseInMillis = jo.optLong("sunrise") * 1000L;
                sunsetInMillis = jo.optLong("sunset") * 1000L;
            } else sunriseInMillis = sunsetInMillis = 0;

            final TimeZone timeZone = mTimeZoneId != null ? TimeZone.getTimeZone(mTimeZoneId) : TimeZone.getDefault();
            final Calendar cal = Calendar.getInstance(timeZone);
            // h:mm a gives 12-hour time with an AM/PM marker in the zone set below. For example,
            // 21,600 seconds formats as 6:00 AM when that zone is UTC.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");

            dateFormat.setTimeZone(timeZone);

            String[] times = new String[2];

            cal.setTimeInMillis(sunriseInMillis);
            times[0] = sunriseInMillis > 0 ? dateFormat.format(cal.getTime()) : null;

            cal.setTimeInMillis(sunsetInMillis);
            times[1] = sunsetInMillis > 0 ? dateFormat.format(cal.getTime()) : null;

            final int[] dataViewIds = {R.id.nw__weather_app_widget__image__sunrise,
                    R.id.nw__weather_app_widget__image__sunset};
            final int[] bmpResIds = {mThemeData.resIcSunrise,
                    mThemeData.resIcSunset};

            resetPaint();
            mPaint.setTextAlign(Paint.Align.LEFT);
            mPaint.setStyle(Paint.Style.FILL);

            // Sunrise draws its icon on the left with the text after it. Sunset draws the text
            // first and the icon at the right edge, so the two images mirror each other.
            for (int i = 0; i < times.length; i++) {
                // Calculate size of bitmap
                final TextSize textSize = getTextSize(times[i]);
                final Bitmap bmpIcon = decodeBitmapResource(bmpResIds[i]);
                final Bitmap bmp = Bitmap.createBitmap(
                        (int) Math.ceil(bmpIcon.getWidth() + mMarginMedium + textSize.width),
                        (int) Math.ceil(Math.max(bmpIcon.getHeight(), textSize.lineHeight)),
                        Bitmap.Config.ARGB_8888);
                addBitmapToCache(bmp);
                final Canvas canvas = new Canvas(bmp);
                float left, top;

                // Pickup icon
                if (i == 0) {
                    left = 0;
                    top = (bmp.getHeight() - bmpIcon.getHeight()) / 2.0f;
                    if (mThemeData.supportChangingIconFilterColor)
                        mPaint.setColorFilter(new PorterDuffColorFilter(weatherIconFilterColor, PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(bmpIcon, left, top,
                            mThemeData.supportChangingIconFilterColor ? mPaint : null);
                } else {
                    // The sunset icon is flush with the bitmap's right edge.
                    left = bmp.getWidth() - bmpIcon.getWidth();
                    top = (bmp.getHeight() - bmpIcon.getHeight()) / 2.0f;
                    if (mThemeData.supportChangingIconFilterColor)
                        mPaint.setColorFilter(new PorterDuffColorFilter(weatherIconFilterColor, PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(bmpIcon, left, top,
                            mThemeData.supportChangingIconFilterColor ? mPaint : null);
                }
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(null);

                // Pickup text
                // Draw text only when necessary
                if (textSize.width > 0) {
                    if (i == 0) {
                        left = bmpIcon.getWidth() + mMarginMedium;
                        top = bmp.getHeight() - (bmp.getHeight() - textSize.height) / 2.f;
                        canvas.drawText(times[i],
                                left + mMainFont.fontDx * mPaint.getTextSize(),
                                top + mMainFont.fontDy * mPaint.getTextSize(),
                                mPaint);
                    } else {
                        // With left alignment, the sunset text starts at x 0 and ends before the
                        // margin and icon; fontDx is not added on this side.
                        top = bmp.getHeight() - (bmp.getHeight() - textSize.height) / 2.f;
                        canvas.drawText(times[i],
                                0,
                                top + mMainFont.fontDy * mPaint.getTextSize(),
                                mPaint);
                    }
                }

                // The icon was only needed for drawing this image, so it is recycled here, and
                // only the combined bitmap stays in the cache.
                bmpIcon.recycle();

                // Now update the drawable
                rv.setImageViewBitmap(dataViewIds[i], bmp);
            }// for all data

        }

    }// ViewsFactory

}
