/*
 * Starts an activity for a caller that holds only an intent to this service: either a given
 * component or the system date-and-time settings screen. The two static factories build those
 * service intents. onStartCommand reads the action, launches the target in a new task, logs any
 * launch failure and then stops itself for that start id. On Android O and later the service runs
 * in the foreground from onCreate until onDestroy, under a silent, low-importance notification.
 */
package com.pririrex.libs.commons.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pririrex.libs.commons.R;

public class AppShortcutService extends Service {

    /**
     * Prefix for the action and extra names, and also the log tag.
     */
    private static final String CLASSNAME = "com.pririrex.libs.commons.services.AppShortcutService";

    public static final String ACTION_LAUNCH_APP_SHORTCUT = CLASSNAME + ".LAUNCH_APP_SHORTCUT";
    public static final String ACTION_LAUNCH_DATE_SETTINGS = CLASSNAME + ".LAUNCH_DATE_SETTINGS";

    public static final String EXTRA_APP_SHORTCUT = CLASSNAME + ".APP_SHORTCUT";

    public static Intent newIntentToLaunchAppShortcut(Context context, ComponentName appShortcut) {

        final Intent intent = new Intent(
                ACTION_LAUNCH_APP_SHORTCUT,
                null,
                context,
                AppShortcutService.class);

        intent.putExtra(EXTRA_APP_SHORTCUT, appShortcut);

        // Names the shortcut in the intent's data, so intents for different shortcuts do not compare
        // as equal, which keeps pending intents built from them distinct. The intent's own URI
        // would not do: it leaves out the ComponentName extra.
        intent.setData(Uri.fromParts("app-shortcut", appShortcut.flattenToString(), null));

        return intent;
    }

    public static Intent newIntentToLaunchDateSettings(Context context) {

        final Intent intent = new Intent(
                ACTION_LAUNCH_DATE_SETTINGS,
                null,
                context,
                AppShortcutService.class);

        // The intent's intent-scheme URI becomes its data. The action and component are fixed, so
        // every call yields an equal intent.
        final String uri = intent.toUri(Intent.URI_INTENT_SCHEME);
        intent.setData(Uri.parse(uri));

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From Android O, a service started through startForegroundService must call
        // startForeground promptly or the system stops it. Doing this in onCreate covers both
        // actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            moveToForeground(this);
        }
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the notification.
            stopForeground(true);
        }

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding is refused.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (ACTION_LAUNCH_APP_SHORTCUT.equals(intent.getAction())) {

            final ComponentName appShortcut = intent.getParcelableExtra(EXTRA_APP_SHORTCUT);

            // Without a component there is nothing to launch, so the default result is returned.
            if (appShortcut == null) return super.onStartCommand(intent, flags, startId);

            final Intent launchIntent = (new Intent()).setComponent(appShortcut);
            // A service has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Catching every Throwable covers cases such as a missing component or one that is not
            // exported, so the service still reaches stopSelf.
            try {
                startActivity(launchIntent);
            } catch (Throwable t) {
                Log.e(CLASSNAME, t.getMessage(), t);
            }

            // stopSelf(startId) stops the service only if no later start request has arrived, so a
            // request delivered meanwhile is not cut short.
            stopSelf(startId);

            // A launch is not repeated after the process dies.
            return START_NOT_STICKY;

        } else if (ACTION_LAUNCH_DATE_SETTINGS.equals(intent.getAction())) {

            final Intent launchIntent = new Intent(Settings.ACTION_DATE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(launchIntent);
            } catch (Throwable t) {
                Log.e(CLASSNAME, t.getMessage(), t);
            }

            stopSelf(startId);

            return START_NOT_STICKY;
        }

        // Unknown actions get the default result and are not launched.
        return super.onStartCommand(intent, flags, startId);
    }

    private void moveToForeground(Context context) {

        // Any non-zero id works here, because startForeground rejects 0.
        final int SERVICE_NOTIFICATION_ID = 42;

        final Notification notification = buildNotification(context);

        startForeground(SERVICE_NOTIFICATION_ID, notification);
    }

    private Notification buildNotification(Context context) {

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return null;
        }

        final String title = context.getString(R.string.nw_commons__text__starting_app);

        final Notification.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            final String channelName = context.getString(R.string.nw_commons__text__starting_app_notification_channel_name);
            // Creating a channel whose id already exists does not duplicate it, so repeated
            // onCreate calls reuse this one.
            final String channelId = "app_shortcut_service";
            final int importance = NotificationManager.IMPORTANCE_LOW;

            final NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableLights(false);
            channel.enableVibration(false);
            // From O the channel's settings govern sound and alerts. The builder's setSound(null)
            // and PRIORITY_MIN below do the same job on earlier versions.
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);

            notificationBuilder = new Notification.Builder(context, channel.getId());
        } else {
            notificationBuilder = new Notification.Builder(context);
        }

        return notificationBuilder
                .setContentTitle(title)
                .setSound(null)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_MIN)
                .build();
    }
}
