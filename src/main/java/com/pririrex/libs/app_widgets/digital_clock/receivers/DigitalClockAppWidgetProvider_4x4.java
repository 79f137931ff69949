package com.pririrex.libs.app_widgets.digital_clock.receivers;

/**
 * Digital clock app widgets of size 4x4; the size comes from the provider's XML.
 */
public class DigitalClockAppWidgetProvider_4x4 extends BaseDigitalClockAppWidgetProvider {
}
