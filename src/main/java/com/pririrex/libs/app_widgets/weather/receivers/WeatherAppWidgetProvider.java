package com.pririrex.libs.app_widgets.weather.receivers;

/**
 * Weather app widgets.
 */
public class WeatherAppWidgetProvider extends BaseWeatherAppWidgetProvider {
}
