package com.pririrex.libs.app_widgets.material_battery_widget.receivers;

/**
 * Circle battery app widgets; the other shapes extend it, and their classes choose their themes.
 */
public class CircleBatteryAppWidgetProvider extends BaseBatteryAppWidgetProvider {
}
