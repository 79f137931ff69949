package com.pririrex.libs.app_widgets.digital_clock.receivers;

/**
 * Digital clock app widgets of size 3x3; the size comes from the provider's XML.
 */
public class DigitalClockAppWidgetProvider_3x3 extends BaseDigitalClockAppWidgetProvider {
}
