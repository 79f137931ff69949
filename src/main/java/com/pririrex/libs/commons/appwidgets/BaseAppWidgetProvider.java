package com.pririrex.libs.commons.appwidgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * A common {@link AppWidgetProvider} which have more utilities including scheduling and canceling
 * update job.
 *
 * <p>To schedule for auto-updating your app-widgets, call
 * {@link #scheduleToUpdateAllAppWidgets(Context, long)}. To cancel the job, call
 * {@link #cancelScheduleToUpdateAllAppWidgets(Context)}.</p>
 */
public class BaseAppWidgetProvider extends AppWidgetProvider {

  /**
   * Literal prefix keeps action and extra names stable across class renames.
   */
  private static final String CLASSNAME =
      "com.pririrex.libs.commons.appwidgets.BaseAppWidgetProvider";

  private static final String ACTION_UPDATE_ALL_APP_WIDGETS = CLASSNAME
      + ".UPDATE_ALL_APP_WIDGETS";

  private static final String ACTION_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS = CLASSNAME
      + ".SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS";

  private static final String ACTION_CANCEL_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS = CLASSNAME
      + ".CANCEL_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS";

  private static final String EXTRA_UPDATE_INTERVAL = CLASSNAME + ".UPDATE_INTERVAL";

  // ================================================================================
  // region STATIC
  // ================================================================================

  /**
   * Schedules specific app-widget provider to auto-update app-widgets.
   *
   * <p>Note that this method will check if there is currently no app-widget created for the
   * provider, no update will run, {@link #cancelScheduleToUpdateAllAppWidgets(Context, Class)}
   * will be called automatically.</p>
   *
   * @param context               {@link Context}.
   * @param appWidgetProviders    the app-widget provider.
   * @param intervalMillis        interval in milliseconds. Values less than or equal to
   *                              {@code 0} are ignored.
   */
  public static void scheduleToUpdateAllAppWidgets(@NonNull Context context,
      @NonNull Class<? extends BaseAppWidgetProvider> appWidgetProviders,
      long intervalMillis) {
    // Goes through a broadcast so the provider instance does the scheduling, using its own class
    // for the ComponentName and PendingIntent.
    Intent i = new Intent(ACTION_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS, null, context,
        appWidgetProviders);
    i.putExtra(EXTRA_UPDATE_INTERVAL, intervalMillis);
    context.sendBroadcast(i);
  }

  /**
   * Cancels the job of scheduled updating all app-widgets of specific provider.
   *
   * @param context             {@link Context}.
   * @param appWidgetProviders  the app-widget provider.
   */
  public static void cancelScheduleToUpdateAllAppWidgets(@NonNull Context context,
      @NonNull Class<? extends BaseAppWidgetProvider> appWidgetProviders) {
    String action = ACTION_CANCEL_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS;
    Intent intent = new Intent(action, null, context, appWidgetProviders);
    context.sendBroadcast(intent);
  }

  // ================================================================================
  // region OVERRIDING METHODS
  // ================================================================================

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    // Call #onUpdateAllAppWidgets() when schedule-job intent is triggered
    if (ACTION_UPDATE_ALL_APP_WIDGETS.equals(action)) {
      onUpdateAllAppWidgets(context);
      // And reschedule the job if the given interval is between 0 and 60000
      long interval = intent.getLongExtra(EXTRA_UPDATE_INTERVAL, 0);
      if (interval > 0 && interval < 60000) scheduleToUpdateAllAppWidgets(context, interval);
    } else if (ACTION_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS.equals(action)) {
      // A missing interval becomes -1, which the schedule method ignores.
      scheduleToUpdateAllAppWidgets(context,
          intent.getLongExtra(EXTRA_UPDATE_INTERVAL, -1));
    } else if (ACTION_CANCEL_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS.equals(action))
      cancelScheduleToUpdateAllAppWidgets(context);

    else
      super.onReceive(context, intent);
  }

  // ================================================================================
  // region LOGIC METHODS
  // ================================================================================

  /**
   * Gets {@link ComponentName} of this app-widget.
   *
   * @param context {@link Context}. Cannot be {@code null}.
   * @return the {@link ComponentName}.
   */
  protected ComponentName getComponentName(Context context) {
    return new ComponentName(context, getClass());
  }

  /**
   * Gets {@link PendingIntent} that tells this provider to update all app-widgets.
   *
   * @param context {@link Context}. Cannot be {@code null}.
   * @param intervalMillis interval in milliseconds, passed along with the intent.
   * @return {@link PendingIntent}.
   */
  private PendingIntent getPendingIntentToUpdateAllAppWidgets(Context context,
      long intervalMillis) {
    Intent intent = new Intent(ACTION_UPDATE_ALL_APP_WIDGETS, null, context, getClass())
        .putExtra(EXTRA_UPDATE_INTERVAL, intervalMillis);
    // Request code 0 and FLAG_UPDATE_CURRENT keep one PendingIntent per provider; a new schedule
    // replaces the interval extra on that same PendingIntent.
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Schedules this app-widget provider to auto-update app-widgets. If {@code intervalMillis} is
   * less than or equal to {@code 0}, nothing is done.
   *
   * <p>{@link AlarmManager#RTC} is used for the schedule-job.</p>
   *
   * <p>Note that this method will check if there is currently no app-widget created for the
   * provider, no update will run, {@link #cancelScheduleToUpdateAllAppWidgets(Context)} will be
   * called automatically.</p>
   *
   * @param context        {@link Context}.
   * @param intervalMillis interval in milliseconds.
   */
  protected void scheduleToUpdateAllAppWidgets(Context context, long intervalMillis) {
    // A zero or negative interval does nothing and does not cancel an existing schedule.
    if (intervalMillis <= 0) return;

    int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(getComponentName(context));
    // With no widgets left, any pending alarm is cancelled instead of set.
    if (ids == null || ids.length == 0) cancelScheduleToUpdateAllAppWidgets(context);

    else {
      AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      PendingIntent pi = getPendingIntentToUpdateAllAppWidgets(context, intervalMillis);
      // For example, 300000 ms repeats every 5 minutes starting now; 30000 ms fires once after 30
      // s and onReceive sets it again.
      if (intervalMillis >= 60000)
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), intervalMillis, pi);
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        am.setWindow(AlarmManager.RTC, System.currentTimeMillis() + intervalMillis,
            intervalMillis, pi);
      else am.set(AlarmManager.RTC, System.currentTimeMillis() + intervalMillis, pi);
    }
  }

  /**
   * Cancels the schedule-job for this app-widget provider.
   *
   * @param context {@link Context}.
   */
  protected void cancelScheduleToUpdateAllAppWidgets(Context context) {
    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    // The 0 interval does not stop the match: PendingIntent matching ignores extras, so this
    // cancels the alarm set with any interval.
    am.cancel(getPendingIntentToUpdateAllAppWidgets(context, 0));
  }

  // ================================================================================
  // region EVENT-HANDLER METHODS
  // ================================================================================

  /**
   * This method is called when the scheduled auto-updating job is triggered.
   *
   * @param context {@link Context}.
   */
  protected void onUpdateAllAppWidgets(Context context) {
  }
}
