package com.pririrex.libs.app_widgets.material_battery_widget.receivers;

import android.content.Context;

import com.pririrex.libs.commons.utils.CommonSettings;

/**
 * This is a Flat Rectangle App Widget that provides an alternate theme. To use the alternate theme, use this class, not the base class.
 *
 */
public class FlatRectangleBatteryAppWidgetProvider__Alt extends FlatRectangleBatteryAppWidgetProvider {
    /*
     *===========================================================================
     * Inherited methods
     *===========================================================================
     */

    @Override
    protected void updateAppWidgets(Context context, int[] appWidgetIds) {
        // Null or empty ID arrays return before any settings write, and the base class is then not
        // called either.
        if (appWidgetIds == null || appWidgetIds.length == 0) return;
        // Each widget is flagged as alternate before the base update runs, so the rendering in the
        // base class sees the flag already set.
        for (int appWidgetId : appWidgetIds) CommonSettings.setAppWidgetAlternate(appWidgetId, true);
        // The same IDs are passed on, so the base update renders exactly the widgets flagged
        // above. An empty or null array never reaches this call.
        super.updateAppWidgets(context, appWidgetIds);
    }
}
