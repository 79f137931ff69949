package com.pririrex.libs.commons.fragments;

import android.appwidget.AppWidgetManager;
import android.support.annotation.NonNull;

import bratania.android.fad7.Fad7;

/**
 * Base fragment for app widget settings, which keeps the app widget ID in its arguments.
 */
public class BaseAppWidgetSettingsFragment extends Fad7 {
    private static final String CLASSNAME = BaseAppWidgetSettingsFragment.class.getName();

    /** An integer value, the app widget ID. Default is {@link AppWidgetManager#INVALID_APPWIDGET_ID}. */
    public static final String EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID";

    /**
     * Stores the ID in the arguments rather than a field, so it survives the fragment being
     * recreated. The unchecked cast lets subclasses chain setters without casting at the call
     * site.
     */
    @NonNull
    public <T extends BaseAppWidgetSettingsFragment> T setAppWidgetId(int appWidgetId) {
        getArguments().putInt(EXTRA_APP_WIDGET_ID, appWidgetId);
        return (T) this;
    }

    /**
     * Returns INVALID_APPWIDGET_ID when no ID was ever set, so callers can tell "not configured"
     * from a real ID.
     */
    public int getAppWidgetId() {
        return getArguments().getInt(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }
}
