package com.pririrex.libs.app_widgets.material_battery_widget.receivers;

/**
 * Flat rectangle battery app widgets.
 */
public class FlatRectangleBatteryAppWidgetProvider extends CircleBatteryAppWidgetProvider {
}
