/*
 * Robolectric tests cover the weather widgets end to end against a local WeatherServer. setUp
 * points the library's stored server URL and API key at that server. Each test places a widget,
 * stores a city id, and runs the jobs the update started. It then checks the weather stored by the
 * content provider, the rows drawn by the list service, or the effects of the settings activity.
 * Jobs run only when a test calls Services.runStartedJobs, so every assertion on fetched weather
 * comes after that call. Some settings in AppWidgets are per widget id and others, such as the
 * measurement system, are shared by all widgets.
 */
package com.pririrex.libs.app_widgets.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.RemoteViewsService;
import android.widget.Spinner;

import com.pririrex.libs.app_widgets.weather.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.weather.fragments.AppWidgetExtraSettingsFragment;
import com.pririrex.libs.app_widgets.weather.jobs.WeatherUpdaterJob;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesProvider;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.receivers.WeatherAppWidgetProvider;
import com.pririrex.libs.app_widgets.weather.receivers.WeatherAppWidgetProvider__Alt;
import com.pririrex.libs.app_widgets.weather.services.WeatherAppWidgetItemsUpdaterService;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings.AppWidgets;
import com.pririrex.libs.commons.HomeScreen;
import com.pririrex.libs.commons.ParcellingAppWidgetManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openweathermap.standin.WeatherServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import bratania.android.Services;
import bratania.android.simpleprovider.SimpleContract;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ParcellingAppWidgetManager.class)
public class WeatherWidgetTest {

    /**
     * City ids as the server and the cities provider know them. SYDNEY gets no weather from the
     * server, as the unknown-city test checks.
     */
    private static final long PARIS = 2988507;
    private static final long TOKYO = 1850147;
    private static final long SYDNEY = 2147714;
    private static final Class<WeatherAppWidgetProvider> PROVIDER = WeatherAppWidgetProvider.class;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new server per test, closed in tearDown.
     */
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        // The server's key and the stored key must match for weather to be stored; the refusal
        // test stores a different key.
        server = new WeatherServer("test-key");
        AppWidgets.setServerBaseUrl(context, server.getBaseUrl());
        AppWidgets.setServerApiKey(context, "test-key");
        // Robolectric hands the settings' explicit updates to every widget receiver, the
        // battery's too, which read the battery state that a device always has.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private int placeFor(long cityId) throws Exception {
        // The city is stored before the update so the update sees it. Running the started jobs
        // stores the fetched weather before the id is returned.
        int id = HomeScreen.place(PROVIDER);
        AppWidgets.setCityId(context, id, cityId);
        HomeScreen.update(PROVIDER, id);
        Services.runStartedJobs();
        return id;
    }

    /** @return whether the widgets started the weather job */
    private static boolean startedTheJob() {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (started.getComponent().getClassName().equals(WeatherUpdaterJob.class.getName())) return true;
        return false;
    }

    private static Bitmap rows(int id) {
        // Draws the list rows that the items service builds for widget id, at a width of 600
        // pixels.
        return HomeScreen.drawRows(WeatherAppWidgetItemsUpdaterService.class, id, 600);
    }

    @Test
    public void aWidgetShowsItsCitysWeatherFromTheServerInTheChosenUnits() throws Exception {
        int id = placeFor(PARIS);
        // The stored weather of the day is checked as text containing the condition the server
        // returned.
        assertTrue(WeatherProvider.getWeatherOfDay(context, PARIS).contains("few clouds"));
        // The five-day forecast must hold the server's count field of 5.
        assertTrue(WeatherProvider.get5dayForecast(context, PARIS).contains("\"cnt\":5"));
        assertEquals(View.VISIBLE, HomeScreen.widgets().getViewFor(id).findViewById(R.id.nw__weather_app_widget__list).getVisibility());
        Bitmap metric = rows(id);
        try (FileOutputStream png = new FileOutputStream("target/weather-widget.png")) {
            metric.compress(Bitmap.CompressFormat.PNG, 100, png);
        }

        // The measurement system has no widget id, so the change applies to every widget and the
        // same rows redraw differently.
        AppWidgets.setMeasurementSystem(context, AppWidgets.MeasurementSystem.IMPERIAL);
        assertFalse(rows(id).sameAs(metric));

        AppWidgets.setShowHeader(context, id, false);
        AppWidgets.setShow5dayForecast(context, id, false);
        // Hiding the header and the forecast must cut the rows to under half the full height.
        assertTrue(rows(id).getHeight() < metric.getHeight() / 2);

        // The host's rows, redrawn for a city with no weather yet, show none of the last city's.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WeatherAppWidgetItemsUpdaterService.class)
                .create().get().onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The factory must be created before it can draw rows.
        factory.onCreate();
        // The first draw loads Paris's rows into this factory.
        HomeScreen.drawRows(factory, 600);
        AppWidgets.setCityId(context, id, SYDNEY);
        // After the city switches to SYDNEY, which has no stored weather, the same factory must
        // draw exactly what a fresh factory draws.
        assertTrue(HomeScreen.drawRows(factory, 600).sameAs(rows(id)));
    }

    @Test
    public void anUnknownCityOrARefusedKeyStoresNothing() throws Exception {
        placeFor(SYDNEY);
        assertNull(WeatherProvider.getWeatherOfDay(context, SYDNEY));

        // From here on the stored key no longer matches the server's, so TOKYO's fetch must store
        // neither the day nor the forecast.
        AppWidgets.setServerApiKey(context, "refused");
        placeFor(TOKYO);
        assertNull(WeatherProvider.getWeatherOfDay(context, TOKYO));
        assertNull(WeatherProvider.get5dayForecast(context, TOKYO));
    }

    @Test
    public void freshWeatherIsNotFetchedAgainAndStaleWeatherIs() throws Exception {
        int id = placeFor(PARIS);
        // Updating right after the fetch finds the weather fresh, so no job should start.
        HomeScreen.update(PROVIDER, id);
        assertFalse(startedTheJob());

        ContentValues stale = new ContentValues();
        // The timestamp is at least WEATHER_MAX_AGE old by the time the update checks it, so it
        // counts as stale.
        stale.put(WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE, System.currentTimeMillis() - WeatherUpdaterJob.WEATHER_MAX_AGE);
        // Writes only the timestamp into Paris's row through its item uri.
        context.getContentResolver().update(SimpleContract.getContentItemUri(context, WeatherProvider.class,
                WeatherProvider.Weather.class, PARIS), stale, null, null);
        HomeScreen.update(PROVIDER, id);
        assertTrue(startedTheJob());
    }

    @Test
    public void autoFindCityTakesTheNearestCityOfTheLocation() throws Exception {
        Location nearTokyo = new Location(LocationManager.GPS_PROVIDER);
        nearTokyo.setLatitude(35.6);
        nearTokyo.setLongitude(139.8);
        // The current time makes the location recent.
        nearTokyo.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(nearTokyo);
        // GPS is enabled, the location simulated and the permission granted, so the job can read a
        // fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);

        int id = HomeScreen.place(PROVIDER);
        AppWidgets.setUseAutoFindCity(context, id, true);
        HomeScreen.update(PROVIDER, id);
        // The started job finds the city from the location and fetches its weather.
        Services.runStartedJobs();
        assertEquals(TOKYO, AppWidgets.getCityId(context, id));
        assertNotNull(WeatherProvider.getWeatherOfDay(context, TOKYO));

        // Before the first and after the last city of the geohash order, the only neighbour is taken.
        assertEquals(3448439, OpenWeatherMapCitiesProvider.findNearestCity(context, -89, -179).id);
        assertEquals(TOKYO, OpenWeatherMapCitiesProvider.findNearestCity(context, 89, 179).id);
    }

    private Activity openSettings(int id) {
        // Builds the settings activity for widget id and idles so its pages finish loading.
        Activity activity = Robolectric.buildActivity(ActivityAppWidgetSettings.class,
                ActivityAppWidgetSettings.newIntentToUpdateAppWidget(context, id)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Uri suggestions(String prefix) {
        return new Uri.Builder().scheme("content")
                .authority("com.exampledev.pastyicons.weather-app-widget.open-weather-map-cities-search-suggestion.3de48709-aa4a-4b07-8f7f-f3a76b854a66")
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath(prefix).build();
    }

    @Test
    public void settingsSearchACityAndStoreItWithTheEffects() throws Exception {
        int id = HomeScreen.place(PROVIDER);
        Activity activity = openSettings(id);
        // With no city chosen, OK shows a toast and keeps the activity open.
        activity.findViewById(R.id.nw__weather_app_widget__button__ok).performClick();
        assertEquals(activity.getString(R.string.nw__weather_app_widget__msg__choose_a_city), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        Cursor cities = context.getContentResolver().query(suggestions("par"), null, null, null, null);
        // The prefix "par" matches two cities, and the first row's second line is the country code
        // FR.
        assertEquals(2, cities.getCount());
        assertTrue(cities.moveToFirst());
        assertEquals("FR", cities.getString(cities.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        SearchView search = (SearchView) MenuItemCompat.getActionView(((Toolbar) activity.findViewById(
                R.id.nw__weather_app_widget__toolbar__city)).getMenu().findItem(R.id.nw__weather_app_widget__action__search));
        // The adapter gives the search view the suggestion cursor. Clicking item 0 below picks its
        // first row, which must store PARIS on OK.
        search.setSuggestionsAdapter(new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, cities,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        AutoCompleteTextView searchText = (AutoCompleteTextView) search.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        searchText.getOnItemClickListener().onItemClick(null, null, 0, 0);

        ((ViewPager) activity.findViewById(R.id.nw__weather_app_widget__pager)).setCurrentItem(1);
        // Idling after the page switch lets the effects page create its views before they are
        // looked up.
        ShadowLooper.idleMainLooper();
        ((Spinner) activity.findViewById(R.id.nw__weather_app_widget__spinner__normal_fonts)).setSelection(1);
        ((CompoundButton) activity.findViewById(R.id.nw__weather_app_widget__switch__text_shadow)).setChecked(true);
        ((CompoundButton) activity.findViewById(R.id.nw__weather_app_widget__switch__bgr)).setChecked(false);
        // Idling applies the font, shadow and background choices before OK reads them.
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.nw__weather_app_widget__button__ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(PARIS, AppWidgets.getCityId(context, id));
        // The defaults passed here differ from the chosen values, so the asserts can only pass if
        // the choices were stored.
        assertEquals(1, AppWidgets.getNormalFontIndex(context, id, 0));
        assertTrue(AppWidgets.isShowingTextShadow(context, id, false));
        assertFalse(AppWidgets.isShowingBackground(context, id));
        assertEquals(View.VISIBLE, HomeScreen.widgets().getViewFor(id).findViewById(R.id.nw__weather_app_widget__list).getVisibility());

        // A theme change reaches the effects page while it has no view as well.
        FragmentManager fragments = ((FragmentActivity) activity).getSupportFragmentManager();
        // Detaching the effects pages removes their views. setThemeIndex must then run without
        // them, which the test checks only by not throwing.
        for (Fragment page : fragments.getFragments())
            if (page instanceof AppWidgetExtraSettingsFragment) fragments.beginTransaction().detach(page).commitNow();
        AppWidgetExtraSettingsFragment.setThemeIndex(activity, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aUnitChangeRedrawsEveryWeatherWidget() throws Exception {
        int first = HomeScreen.place(PROVIDER);
        // A second provider class shows that the unit change reaches widgets of both classes.
        int second = HomeScreen.place(WeatherAppWidgetProvider__Alt.class);
        AppWidgets.setCityId(context, first, PARIS);
        AppWidgets.setCityId(context, second, TOKYO);
        Activity activity = openSettings(first);
        ((Spinner) activity.findViewById(R.id.nw__weather_app_widget__spinner__temperatures)).setSelection(1);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.nw__weather_app_widget__button__ok).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(AppWidgets.MeasurementSystem.IMPERIAL, AppWidgets.getMeasurementSystem(context));
        assertEquals(AppWidgets.WindSpeed.MILES_PER_HOUR, AppWidgets.getWindSpeed(context));
        // Both widgets must still show their list after the shared redraw.
        for (int id : new int[]{first, second})
            assertEquals(View.VISIBLE, HomeScreen.widgets().getViewFor(id).findViewById(R.id.nw__weather_app_widget__list).getVisibility());
    }
}
