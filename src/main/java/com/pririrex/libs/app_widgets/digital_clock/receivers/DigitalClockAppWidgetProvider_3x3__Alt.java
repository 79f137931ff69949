/*
 * Flags each widget id as alternate in the shared settings, then lets the inherited update run for
 * the same ids.
 */
package com.pririrex.libs.app_widgets.digital_clock.receivers;

import android.content.Context;

import com.pririrex.libs.commons.utils.CommonSettings;

/**
 * Marks its app widgets as alternate before updating them.
 *
 * @see #updateAppWidgets(Context, int[])
 */
public class DigitalClockAppWidgetProvider_3x3__Alt extends DigitalClockAppWidgetProvider_3x3 {

    @Override
    protected void updateAppWidgets(Context context, int[] appWidgetIds) {
        // A null or empty array returns before super is called, so the parent's update is skipped
        // too.
        if (appWidgetIds == null || appWidgetIds.length == 0)
            return;
        for (int id : appWidgetIds)
            CommonSettings.setAppWidgetAlternate(id, true);
        super.updateAppWidgets(context, appWidgetIds);
    }

}
