/*
 * Marks each given widget as alternate in CommonSettings, then passes the same ids to the
 * inherited WeatherAppWidgetProvider update.
 */
package com.pririrex.libs.app_widgets.weather.receivers;

import android.content.Context;

import com.pririrex.libs.commons.utils.CommonSettings;

/**
 * Variant of {@link WeatherAppWidgetProvider} which marks its app widgets as alternate.
 */
public class WeatherAppWidgetProvider__Alt extends WeatherAppWidgetProvider {

    @Override
    protected void updateAppWidgets(Context context, int[] appWidgetIds) {
        // Null or empty ids skip both the flagging and the inherited update.
        if (appWidgetIds == null || appWidgetIds.length == 0)
            return;

        for (int appWidgetId : appWidgetIds) {
            CommonSettings.setAppWidgetAlternate(appWidgetId, true);
        }

        super.updateAppWidgets(context, appWidgetIds);
    }
}
