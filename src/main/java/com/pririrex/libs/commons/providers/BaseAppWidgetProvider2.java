/*
 * Keeps this provider's home-screen widgets refreshed and keeps a recurring update job running
 * only while any of them exist. Update broadcasts, onUpdate and option changes all go through
 * updateAndSchedule, which redraws the given ids with the subclass's runnable and then re-arms
 * UpdateAllWidgetsJob for the concrete provider class. The job is stopped when the provider is
 * disabled, or when a deletion leaves no widget of this class. Subclasses supply the redraw work
 * and the per-widget settings cleanup.
 */
package com.pririrex.libs.commons.providers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pririrex.libs.commons.jobs.UpdateAllWidgetsJob;

public abstract class BaseAppWidgetProvider2 extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateAndSchedule(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // This action is handled here without calling super, so the base class does not also call
        // onUpdate and redraw the same widgets a second time.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            // An update broadcast that carries no ids refreshes every widget of this class, not
            // none.
            if (!intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                updateAndScheduleAll(context);
            } else {
                final int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                updateAndSchedule(context, appWidgetIds);
            }
        } else {
            // Other actions go to the base class, which dispatches them to onEnabled, onDisabled,
            // onDeleted and onAppWidgetOptionsChanged below.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        scheduleNextUpdate(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        stopUpdating(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateAndSchedule(context, new int[]{appWidgetId});
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        deleteAppWidgetsSettings(context, appWidgetIds);

        // The parameter held the ids just deleted, so the ids are fetched again to see which
        // widgets remain.
        appWidgetIds = getAllAppWidgetIds(context);

        if (appWidgetIds == null || appWidgetIds.length == 0) {
            stopUpdating(context);
        }
    }

    protected void updateAndScheduleAll(Context context) {

        final int[] appWidgetIds = getAllAppWidgetIds(context);

        updateAndSchedule(context, appWidgetIds);
    }

    protected void updateAndSchedule(Context context, @Nullable int[] appWidgetIds) {
        updateAppWidgets(context, appWidgetIds);
        scheduleNextUpdate(context);
    }

    protected void updateAppWidgets(Context context, @Nullable int[] appWidgetIds) {

        // A null or empty array skips the redraw, but updateAndSchedule still re-arms the job
        // afterwards.
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }

        newAppWidgetsUpdater(context, appWidgetIds).run();
    }

    protected void scheduleNextUpdate(Context context) {

        // getClass() is the concrete subclass, so each provider subclass schedules and stops its
        // own job.
        UpdateAllWidgetsJob.schedule(context, getClass());
    }

    protected void stopUpdating(Context context) {

        UpdateAllWidgetsJob.stop(context, getClass());
    }

    protected int[] getAllAppWidgetIds(Context context) {

        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, getClass()));
    }

    /**
     * Builds the work that redraws the given widgets; it is only called with a non-empty array and
     * is run at once on the calling thread.
     */
    protected abstract Runnable newAppWidgetsUpdater(Context context, @NonNull int[] appWidgetIds);

    /**
     * Receives only the ids just deleted, and is called before the remaining ids are queried.
     */
    protected abstract void deleteAppWidgetsSettings(Context context, @NonNull int[] appWidgetIds);
}
