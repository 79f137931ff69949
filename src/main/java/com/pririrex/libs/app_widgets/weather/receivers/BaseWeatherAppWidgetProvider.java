/*
 * Implements the weather app widget receivers on top of BaseAppWidgetProvider2 by filling in its
 * hooks: deleting per-widget settings, scheduling or stopping WeatherUpdaterJob, and creating an
 * AppWidgetsUpdater runnable. The runnable first checks whether any widget's city lacks fresh
 * weather and, if so, starts the job for the whole batch. It then rebuilds each widget's
 * RemoteViews so that WeatherAppWidgetItemsUpdaterService feeds its list, and finally prunes
 * outdated rows in WeatherProvider. The hooks pass getClass(), so the job and the updater act for
 * the concrete subclass that received the broadcast.
 */
package com.pririrex.libs.app_widgets.weather.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.weather.jobs.WeatherUpdaterJob;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.services.WeatherAppWidgetItemsUpdaterService;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.providers.BaseAppWidgetProvider2;
import com.pririrex.libs.commons.services.CPOExecutor;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseWeatherAppWidgetProvider extends BaseAppWidgetProvider2 {
    /**
     * All weather app widget provider classes.
     */
    public static final Class[] ALL_APP_WIDGET_PROVIDER_CLASSES = new Class[]{
            WeatherAppWidgetProvider.class, WeatherAppWidgetProvider__Alt.class
    };

    @Override
    protected void deleteAppWidgetsSettings(Context context, int[] appWidgetIds) {
        final String authority = SimpleProvider.getAuthorities(context, LibSettings.class);
        final List<ContentProviderOperation> cpo = new ArrayList<>();
        // Builds one delete operation per widget id and submits them together against the
        // LibSettings authority; an empty id array still schedules an empty batch.
        for (final int id : appWidgetIds)
            cpo.add(LibSettings.AppWidgets.getCpoToDeleteSettings(context, id));
        new CPOExecutor.Builder(context).authority(authority).addOperations(cpo).schedule();
    }

    @Override
    protected AppWidgetsUpdater newAppWidgetsUpdater(Context context, int[] appWidgetIds) {
        // getClass() is the runtime subclass, so a WeatherAppWidgetProvider__Alt instance passes
        // its own class and any job the updater starts targets that provider.
        return new AppWidgetsUpdater(context, appWidgetIds, getClass());
    }

    @Override
    protected void scheduleNextUpdate(Context context) {
        final int[] appWidgetIds = getAllAppWidgetIds(context);
        // The ids come from getAllAppWidgetIds rather than from a single broadcast, so the job
        // covers every widget of this provider class.
        WeatherUpdaterJob.schedule(context, getClass(), appWidgetIds);
    }

    @Override
    protected void stopUpdating(Context context) {
        final int[] appWidgetIds = getAllAppWidgetIds(context);
        WeatherUpdaterJob.stopAll(context, getClass(), appWidgetIds);
    }

    /**
     * Refreshes a fixed batch of widget ids; it keeps the provider class so it can start
     * WeatherUpdaterJob for the right subclass.
     */
    private class AppWidgetsUpdater implements Runnable {
        private final Context mContext;
        private int[] mAppWidgetIds;
        private Class<? extends AppWidgetProvider> mProviderClazz;

        public AppWidgetsUpdater(@NonNull Context context, int[] appWidgetIds, Class<? extends AppWidgetProvider> providerClazz) {
            mContext = context;
            mAppWidgetIds = appWidgetIds;
            mProviderClazz = providerClazz;
        }

        @Override
        public void run() {
            // Null or empty ids leave everything untouched, including the freshness check and the
            // cleanup of outdated data.
            if (mAppWidgetIds == null || mAppWidgetIds.length == 0)
                return;

            // Runs before any view is rebuilt, so a needed weather update is requested even if the
            // loop below stops early.
            updateWeatherWhenNeeded();

            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
            Uri data;                                   /** data for the remote adapter intent */
            Intent adapter;                             /** for setting remote adapter */
            RemoteViews views;                          /** the view which contains {@code ListView} */
            PendingIntent pendingIntTemplate;           /** click the list to open {@link ActivityAppWidgetSettings} */
            boolean openSettingsOnTap;

            for (final int appWidgetId : mAppWidgetIds) {
                // An interrupt stops the loop and also skips the final cleanup; widgets already
                // processed keep their new views.
                if (Thread.currentThread().isInterrupted())
                    return;

                openSettingsOnTap = LibSettings.AppWidgets.getOpenSettingsOnTap(mContext, appWidgetId);

                final AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
                // AppWidgetManager returns null info for an id that is not bound to a widget, and
                // such ids are skipped.
                if (info == null)
                    continue;

                views = new RemoteViews(mContext.getPackageName(), info.initialLayout);

                /**
                 * The below code does perform updating {@code ListView} data.
                 * When done, the {@code ListView} will receive data from {@link WeatherProvider}.
                 */

                adapter = new Intent(mContext, WeatherAppWidgetItemsUpdaterService.class);
                adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Intent equality ignores extras, so the intent's own URI, which carries the
                // widget id, is set as its data to keep the adapter intents of different widgets
                // distinct.
                data = Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME));
                adapter.setData(data);

                // Ice Cream Sandwich and later use the two-argument setRemoteAdapter; older
                // versions need the variant that also takes the widget id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    views.setRemoteAdapter(R.id.nw__weather_app_widget__list, adapter);
                else
                    views.setRemoteAdapter(appWidgetId, R.id.nw__weather_app_widget__list, adapter);

                // Only when this widget's setting allows it does tapping a list item open
                // ActivityAppWidgetSettings for that widget.
                if (openSettingsOnTap) {
                    pendingIntTemplate = PendingIntent.getActivity(mContext, 0,
                            ActivityAppWidgetSettings.newIntentToUpdateAppWidget(mContext, appWidgetId), PendingIntent.FLAG_CANCEL_CURRENT);
                    views.setPendingIntentTemplate(R.id.nw__weather_app_widget__list, pendingIntTemplate);
                }

                // Hiding the progress bar and showing the list in the same update swaps the
                // loading state for the list.
                views.setViewVisibility(R.id.nw__weather_app_widget__progress_bar, View.GONE);
                views.setViewVisibility(R.id.nw__weather_app_widget__list, View.VISIBLE);

                appWidgetManager.updateAppWidget(appWidgetId, views);
                // Pushing new views does not refetch the list rows; this notification makes the
                // list reload its items through the adapter service.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.nw__weather_app_widget__list);
            }

            WeatherProvider.deleteOutdatedWeatherData(mContext);
        }

        /**
         * Check time of last update of all cities which these app widgets refer to.  If any city
         * is not set, has no data or has not been updated for a long time, start updating now.
         */
        private void updateWeatherWhenNeeded() {
            long lastUpdate;
            long lastUpdateForecast;
            long systemTimeMillis = System.currentTimeMillis();
            long cityId;

            // One widget in need is enough: the loop breaks at the first such widget, and the job
            // then starts for every id in the batch, not just that one.
            boolean needUpdateNow = false;

            Uri uri;
            Cursor cur;
            for (int appWidgetId : mAppWidgetIds) {
                cityId = LibSettings.AppWidgets.getCityId(mContext, appWidgetId);
                // A city id of -1 means no city is set for this widget, which also calls for an
                // update.
                if (cityId == -1L) {
                    needUpdateNow = true;
                    break;
                }

                uri = SimpleContract.getContentItemUri(mContext, WeatherProvider.class, WeatherProvider.Weather.class, cityId);

                cur = mContext.getContentResolver().query(uri, null, null, null, null);
                if (cur != null && cur.moveToFirst()) { /** only check when there is data */
                    lastUpdate = cur.getLong(cur.getColumnIndex(WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE));
                    lastUpdateForecast = cur.getLong(cur.getColumnIndex(WeatherProvider.Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE));
                    cur.close();
                } else {
                    // An absent or empty cursor means no weather is stored for the city yet; the
                    // cursor is closed on both paths before deciding.
                    if (cur != null)
                        cur.close();
                    needUpdateNow = true;
                    break;
                }

                // weather of day: 10 minutes; forecast: 3 hours
                if (systemTimeMillis - lastUpdate < 600000L &&
                        systemTimeMillis - lastUpdateForecast < 10800000L) {
                    // Example: weather updated 5 minutes ago (300000 < 600000) but forecast 4
                    // hours ago (14400000 ≥ 10800000) fails this test and requests an update; only
                    // when both are fresh does the loop move on.
                    continue;
                }

                needUpdateNow = true;
                break;
            }

            if (needUpdateNow)
                WeatherUpdaterJob.startNow(mContext, mProviderClazz, mAppWidgetIds);
        }
    }
}
