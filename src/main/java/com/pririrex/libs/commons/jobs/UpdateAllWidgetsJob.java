package com.pririrex.libs.commons.jobs;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.pririrex.libs.commons.providers.BaseAppWidgetProvider2;

import bratania.android.wls.CommandReceiver;

/**
 * Refreshes all widgets of a provider at the next whole minute: sends it an
 * {@link AppWidgetManager#ACTION_APPWIDGET_UPDATE} without ids, whose update schedules the next one.
 */
public class UpdateAllWidgetsJob {

    private static final long MINUTE = 60 * 1000;

    public static void schedule(@NonNull Context context, @NonNull Class<? extends BaseAppWidgetProvider2> providerClass) {
        // Rounds down to the current minute and adds one, so the time is always strictly in the
        // future: at 125,000 ms this gives (2 + 1) * 60,000 = 180,000.
        long nextMinute = (System.currentTimeMillis() / MINUTE + 1) * MINUTE;
        // A negative wake-up time: the refresh waits while the device sleeps.
        CommandReceiver.scheduleCommand(context, newUpdateAll(context, providerClass), providerClass.getName(), nextMinute, -1);
    }

    public static void stop(@NonNull Context context, @NonNull Class<? extends BaseAppWidgetProvider2> providerClass) {
        CommandReceiver.cancelScheduleForCommand(context, newUpdateAll(context, providerClass), providerClass.getName());
    }

    @NonNull
    private static PendingIntent newUpdateAll(@NonNull Context context, @NonNull Class<? extends BaseAppWidgetProvider2> providerClass) {
        // Request code 0 and an intent that differs only by provider class give schedule and stop
        // matching PendingIntents for one provider, so stop reaches what schedule set.
        return PendingIntent.getBroadcast(context, 0,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, providerClass),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
