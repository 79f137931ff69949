package com.pririrex.libs.app_widgets.digital_clock.receivers;

/**
 * Digital clock app widgets; the size comes from the provider's XML.
 */
public class DigitalClockAppWidgetProvider extends BaseDigitalClockAppWidgetProvider {
}
