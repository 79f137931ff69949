package bratania.android.wls;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * A receiver to receive schedule command-handlers.
 */
public class CommandReceiver extends BroadcastReceiver {

    private static final String CLASSNAME = "bratania.android.wls.CommandReceiver";

    /**
     * The data URI makes the intents for different tags distinct, since extras are ignored when
     * PendingIntents are matched.
     */
    private static final Uri DUMMY_URI = new Uri.Builder()
            .authority("wake-lock-service." + "4c470c59-48c7-4d3b-b9a5-726baad3e29e")
            .appendPath(CLASSNAME)
            .build();

    /**
     * Starts to run given {@link PendingIntent}.
     */
    private static final String ACTION_RUN_COMMAND = CLASSNAME + ".RUN_COMMAND";

    /**
     * Extra for {@link #ACTION_RUN_COMMAND}
     */
    @Param(dataTypes = PendingIntent.class, required = true, type = Param.Type.INPUT)
    private static final String EXTRA_COMMAND = CLASSNAME + ".COMMAND";

    /**
     * Extra for {@link #ACTION_RUN_COMMAND}
     */
    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    private static final String EXTRA_WAKEUP_TIME = CLASSNAME + ".WAKEUP_TIME";

    /**
     * Getting a {@link PendingIntent} to request run a command-handler.
     *
     * @param context
     *         a {@link Context}.
     * @param command
     *         the request's owner.
     * @param tag
     *         the request's ID.
     * @param wakeupTime
     *         if positive, and the app holds the wake lock permission, a
     *         partial wake lock will be acquired for this time before running
     *         the command. See {@link android.os.PowerManager.WakeLock} for
     *         more details.
     *
     * @return {@link PendingIntent}.
     */
    public static @NonNull
    PendingIntent getPendingIntentForCommand(@NonNull Context context, @NonNull PendingIntent command, @NonNull Object tag,
                                             long wakeupTime) {
        // The tag goes into the URI's query, so each tag gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of a matching one, so rescheduling the same tag
        // replaces the earlier command.
        return PendingIntent.getBroadcast(
                context,
                0,
                new Intent(
                        ACTION_RUN_COMMAND,
                        DUMMY_URI.buildUpon()
                                .appendPath(ACTION_RUN_COMMAND)
                                .appendQueryParameter(EXTRA_COMMAND, tag.toString())
                                .build(),
                        context,
                        CommandReceiver.class)
                        .putExtra(EXTRA_COMMAND, command)
                        .putExtra(EXTRA_WAKEUP_TIME, wakeupTime),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }// getPendingIntentForCommand()

    /**
     * Schedules a command-handler to run on time.
     *
     * @param context
     *         a {@link Context}.
     * @param command
     *         the request's owner.
     * @param tag
     *         the request's ID.
     * @param triggerAtMillis
     *         time in milliseconds that the alarm should go off, in {@link System#currentTimeMillis()}
     *         timer.
     * @param wakeupTime
     *         if positive, and the app holds the wake lock permission, a
     *         partial wake lock will be acquired for this time before running
     *         the command. If it is negative, the alarm does not wake the
     *         device up.
     */
    public static void scheduleCommand(@NonNull Context context,
                                       @NonNull PendingIntent command,
                                       @NonNull Object tag,
                                       long triggerAtMillis,
                                       long wakeupTime) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setExact is used from KitKat on, because set() may be batched there. A wakeupTime of
            // zero or more wakes the device; a negative one does not.
            am.setExact(wakeupTime >= 0
                            ? AlarmManager.RTC_WAKEUP
                            : AlarmManager.RTC,
                    triggerAtMillis,
                    getPendingIntentForCommand(context,
                            command,
                            tag,
                            wakeupTime));
        } else {
            am.set(wakeupTime >= 0
                            ? AlarmManager.RTC_WAKEUP
                            : AlarmManager.RTC,
                    triggerAtMillis,
                    getPendingIntentForCommand(context,
                            command,
                            tag,
                            wakeupTime));
        }
    }// scheduleCommand()

    /**
     * Cancels the command-handler schedule.
     *
     * @param context
     *         a {@link Context}.
     * @param command
     *         the request's owner.
     * @param tag
     *         the request's ID.
     */
    public static void cancelScheduleForCommand(@NonNull Context context, @NonNull PendingIntent command, @NonNull Object tag) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntentForCommand
                (context,
                        command,
                        tag,
                        0));
    }// cancelScheduleForCommand()

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_RUN_COMMAND.equals(intent.getAction())) {
            PendingIntent pi = intent.getParcelableExtra(EXTRA_COMMAND);

            /* Wake lock is acquired only if the app holds the permission for it. */
            if (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK)
                    == PackageManager.PERMISSION_GRANTED) {
                // The wake lock is taken only for a positive time, so 0 or a negative value runs
                // the command without one.
                long wakeupTime = intent.getLongExtra(EXTRA_WAKEUP_TIME, 0);
                if (wakeupTime > 0) {
                    // The command ID is read back from the URI query set in
                    // getPendingIntentForCommand.
                    String commandId = intent.getData()
                            .getQueryParameter(EXTRA_COMMAND)
                            .trim();
                    Log.i("WLS::AA65E7A2::12.13.0",
                            CLASSNAME + "#onReceive() >> acquiring partial wake lock in " + wakeupTime + "ms" +
                                    ", for " + commandId);
                    WakeLockService.acquirePartialWakeLock(context, commandId, wakeupTime);
                }
            }

            // From Android O on, the command is sent through JobDispatcherService instead of
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobDispatcherService.dispatchJob(context, pi);
            } else {
                try {
                    pi.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.e("WLS::AA65E7A2::12.13.0", e.getMessage(), e);
                }
            }
        }
    }// onReceive()

}
