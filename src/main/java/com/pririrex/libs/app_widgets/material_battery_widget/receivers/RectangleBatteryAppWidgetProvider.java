package com.pririrex.libs.app_widgets.material_battery_widget.receivers;

/**
 * Rectangle battery app widgets.
 */
public class RectangleBatteryAppWidgetProvider extends CircleBatteryAppWidgetProvider {
}
