package com.pririrex.libs.app_widgets.digital_clock.receivers;

/**
 * Digital clock app widgets of size 2x2; the size comes from the provider's XML.
 */
public class DigitalClockAppWidgetProvider_2x2 extends BaseDigitalClockAppWidgetProvider {
}
