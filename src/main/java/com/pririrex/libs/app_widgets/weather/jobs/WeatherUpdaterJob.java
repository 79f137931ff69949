/*
 * Keeps a local copy of each widget city's weather fresh and tells the weather widgets to reload
 * their lists. schedule arms, through CommandReceiver, a broadcast of ACTION_APPWIDGET_UPDATE to
 * the given provider class, keyed by the class name so that stopAll can cancel it. startNow queues
 * this job at once through Firebase JobDispatcher, with the widget ids in its extras. onStartJob
 * moves the work to its own thread: updateWeather resolves each widget's city, fetches whichever
 * of the current weather and the forecast is stale, and stores it in WeatherProvider. It then
 * returns to the main thread to notify the widgets and finish the job.
 */
package com.pririrex.libs.app_widgets.weather.jobs;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesProvider;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.utils.JobUtils;
import com.pririrex.libs.commons.utils.Networks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wls.CommandReceiver;

/**
 * Fetches the weather of the widgets' cities from the weather server (OpenWeatherMap 2.5): the
 * current weather when the stored one is {@link #WEATHER_MAX_AGE} old, the 5-day forecast when it
 * is {@link #FORECAST_MAX_AGE} old; then tells the widgets that their rows changed.
 */
public class WeatherUpdaterJob extends JobService {

    /**
     * Used as the prefix of the extra key and the command key, and as the thread name, log tag and
     * job tag base.
     */
    private static final String CLASSNAME = WeatherUpdaterJob.class.getName();
    private static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";

    /**
     * 10 minutes, i.e. 600,000 ms.
     */
    public static final long WEATHER_MAX_AGE = 10 * 60 * 1000L;
    /**
     * 3 hours, i.e. 10,800,000 ms.
     */
    public static final long FORECAST_MAX_AGE = 3 * 60 * 60 * 1000L;

    /**
     * Every {@link #WEATHER_MAX_AGE}, updates the provider's widgets, whose update starts this job
     * when their weather is due.
     */
    public static void schedule(@NonNull Context context, @NonNull Class<? extends AppWidgetProvider> providerClass,
                                int[] appWidgetIds) {
        // The command key combines this class's name with the provider's, so each provider class
        // has its own schedule. The first run comes WEATHER_MAX_AGE from now.
        CommandReceiver.scheduleCommand(context, newUpdateAll(context, providerClass), CLASSNAME + providerClass.getName(),
                System.currentTimeMillis() + WEATHER_MAX_AGE, -1);
    }

    public static void stopAll(@NonNull Context context, @NonNull Class<? extends AppWidgetProvider> providerClass,
                               int[] appWidgetIds) {
        // Cancels using the same key and an equal PendingIntent, both built exactly as schedule
        // builds them.
        CommandReceiver.cancelScheduleForCommand(context, newUpdateAll(context, providerClass), CLASSNAME + providerClass.getName());
    }

    @NonNull
    private static PendingIntent newUpdateAll(@NonNull Context context, @NonNull Class<? extends AppWidgetProvider> providerClass) {
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call,
        // which lets cancel match schedule. The intent targets the provider class explicitly.
        return PendingIntent.getBroadcast(context, 0,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, providerClass),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Fetches the weather of the widgets' cities now.
     */
    public static void startNow(@NonNull Context context, @NonNull Class<? extends AppWidgetProvider> providerClass,
                                int[] appWidgetIds) {
        // mustSchedule throws if the job cannot be scheduled. Because setReplaceCurrent is true, a
        // second startNow with the same ids and provider replaces the pending job instead of
        // adding another.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Bundle extras = new Bundle();
        extras.putIntArray(EXTRA_APP_WIDGET_IDS, appWidgetIds);
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(WeatherUpdaterJob.class)
                .setTag(JobUtils.createTag(CLASSNAME, appWidgetIds, providerClass.getSimpleName()))
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setExtras(extras)
                .build());
    }

    @Override
    public boolean onStartJob(final JobParameters job) {
        final int[] appWidgetIds = job.getExtras().getIntArray(EXTRA_APP_WIDGET_IDS);
        // Returning false tells the dispatcher there is no work in progress, so the job ends at
        // once.
        if (appWidgetIds == null) return false;

        // The handler posts to the main looper, so the notify and jobFinished calls run on the
        // main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The network and database work goes to a separate thread, because onStartJob itself is
        // called on the main thread.
        new Thread(CLASSNAME) {
            @Override
            public void run() {
                updateWeather(appWidgetIds);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppWidgetManager.getInstance(WeatherUpdaterJob.this)
                                .notifyAppWidgetViewDataChanged(appWidgetIds, R.id.nw__weather_app_widget__list);
                        // false asks for no reschedule, even if a fetch failed; later refreshes
                        // come from the scheduled widget updates.
                        jobFinished(job, false);
                    }
                });
            }
        }.start();
        // true keeps the job held until jobFinished is called from the thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning true asks the dispatcher to retry the job, following its linear retry
        // strategy, when it is stopped early.
        return true;
    }

    private void updateWeather(@NonNull int[] appWidgetIds) {
        // Each city is fetched at most once per run. If widgets 3 and 5 both show city 100, add
        // returns false for the second, and it is skipped.
        final Set<Long> updatedCities = new HashSet<>();
        for (int appWidgetId : appWidgetIds) {
            long cityId = LibSettings.AppWidgets.getCityId(this, appWidgetId);
            // With auto-find on and a known location, the nearest city replaces the stored one and
            // is saved. Without a location, the stored city is kept.
            if (LibSettings.AppWidgets.isUsingAutoFindCity(this, appWidgetId)) {
                final Location location = getLastKnownLocation();
                if (location != null) {
                    cityId = OpenWeatherMapCitiesProvider.findNearestCity(this, location).id;
                    LibSettings.AppWidgets.setCityId(this, appWidgetId, cityId);
                }
            }
            // -1 is getCityId's value for a widget with no city set.
            if (cityId == -1L || !updatedCities.add(cityId)) continue;

            // A city never updated reads 0 here, so now minus 0 exceeds both ages and both are
            // fetched.
            final long[] lastUpdates = getLastUpdates(cityId);
            final long now = System.currentTimeMillis();
            // A weather stored 9 minutes ago is skipped; one stored 11 minutes ago is fetched
            // again.
            if (now - lastUpdates[0] >= WEATHER_MAX_AGE) {
                final String weather = fetch("/data/2.5/weather?id=" + cityId);
                // A failed fetch returns null and leaves the stored weather as it is.
                if (weather != null) WeatherProvider.setWeatherOfDay(this, cityId, weather);
            }
            if (now - lastUpdates[1] >= FORECAST_MAX_AGE) {
                // cnt=5 limits the daily forecast to five days.
                final String forecast = fetch("/data/2.5/forecast/daily?id=" + cityId + "&cnt=5");
                if (forecast != null) WeatherProvider.set5dayForecast(this, cityId, forecast);
            }
        }
    }

    /**
     * @return when the city's weather and forecast were stored, 0 for never
     */
    @NonNull
    private long[] getLastUpdates(long cityId) {
        // Both entries stay 0 unless a row is found.
        final long[] result = new long[2];
        final Uri uri = SimpleContract.getContentItemUri(this, WeatherProvider.class, WeatherProvider.Weather.class, cityId);
        final Cursor cursor = getContentResolver().query(uri, new String[]{
                WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE,
                WeatherProvider.Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE}, null, null, null);
        // A null cursor or one with no row for the city leaves both times at 0.
        if (cursor != null) try {
            if (cursor.moveToFirst()) {
                result[0] = cursor.getLong(0);
                result[1] = cursor.getLong(1);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * @return the body of the server's answer to the request, or {@code null} unless it is 200
     */
    @Nullable
    private String fetch(@NonNull String pathAndQuery) {
        try {
            // Both request paths already contain a '?', so the key is appended with '&'. The key
            // is URL-encoded so that any special characters survive.
            final HttpURLConnection connection = Networks.openHttpConnection(LibSettings.AppWidgets.getServerBaseUrl(this)
                    + pathAndQuery + "&appid=" + URLEncoder.encode(LibSettings.AppWidgets.getServerApiKey(this), "UTF-8"));
            try {
                // Any status other than 200 returns null without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    final byte[] buffer = new byte[8192];
                    // Copies the stream in 8 KiB chunks until read returns -1 at the end.
                    for (int n; (n = in.read(buffer)) >= 0; ) body.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8.
                return body.toString("UTF-8");
            } finally {
                // disconnect runs in finally, whether the body was read or an early return
                // happened.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, including a failed connection or encoding, is logged and gives
            // null, so the caller keeps its old data.
            Log.e(CLASSNAME, e.getMessage(), e);
            return null;
        }
    }

    /**
     * @return the newest last known location of the enabled providers, or {@code null}
     */
    @Nullable
    private Location getLastKnownLocation() {
        // Keeps the location with the latest fix time among the enabled providers.
        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location result = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                final Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (result == null || location.getTime() > result.getTime())) result = location;
            }
        } catch (SecurityException e) {
            Log.e(CLASSNAME, e.getMessage(), e);
        }
        return result;
    }
}
