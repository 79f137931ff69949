/*
 * Posts or removes status-bar notifications in response to command intents. IntentBuilder's static
 * factories fix one of three actions and fill the notification, tag and id extras. onStartCommand
 * routes ACTION_NOTIFY to a Notifier and both cancel actions to a Canceller, each passed to
 * executeCommand. When run, each handler reads its extras from getIntent() and chooses the tagged
 * or untagged NotificationManager call. It then calls sendPostPendingIntents; throwables are
 * logged rather than rethrown.
 */
package bratania.android.wls;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * {@link NotifService} is a {@link WakeLockService} that shows a
 * {@link NotificationManager#notify(int, Notification) notification} or
 * {@link NotificationManager#cancel(int) cancels} it.
 * <p>
 * <em>NOTE: Cancelling all the notifications is possible. Please see
 * {@link NotifService.IntentBuilder}.</em>
 * <p>
 * <b>Basic use</b>
 * <ol>
 * <li>Use the right {@link IntentBuilder} and its methods to perform tasks.</li>
 * </ol>
 */
public class NotifService extends WakeLockService
{

    /**
     * Namespaces the action and extra keys with this class's fully qualified name.
     */
    private static final String CLASSNAME = NotifService.class.getName();

    /**
     * Use {@link NotifService.IntentBuilder} to construct the intent.
     */
    public static final String ACTION_NOTIFY = CLASSNAME + ".NOTIFY";

    /**
     * Use {@link NotifService.IntentBuilder} to construct the intent.
     */
    public static final String ACTION_CANCEL = CLASSNAME + ".CANCEL";

    /**
     * Use {@link NotifService.IntentBuilder} to construct the intent.
     */
    public static final String ACTION_CANCEL_ALL = CLASSNAME + ".CANCEL_ALL";

    @Param(type = Param.Type.INPUT, required = true, dataTypes = Notification.class)
    public static final String EXTRA_NOTIFICATION = CLASSNAME + ".NOTIFICATION";

    /**
     * Optional: a null or empty tag selects the untagged notify and cancel overloads.
     */
    @Param(type = Param.Type.INPUT, dataTypes = String.class)
    public static final String EXTRA_TAG = CLASSNAME + ".TAG";

    /**
     * Private, so it is written only through setId and read with a default of 0.
     */
    @Param(type = Param.Type.INPUT, required = true, dataTypes = int.class)
    private static final String EXTRA_ID = CLASSNAME + ".ID";

    /*
     * (non-Javadoc)
     * @see bratania.android.wls.WakeLockService#onStartCommand(android.content.Intent, int,
     * int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent reaches the superclass without an action lookup.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();

        if (ACTION_NOTIFY.equals(action))
        {
            executeCommand(new Notifier(intent, flags, startId));
            return START_NOT_STICKY; // Don't restart this service.
        } else if (ACTION_CANCEL.equals(action) || ACTION_CANCEL_ALL.equals(action))
        {
            executeCommand(new Canceller(intent, flags, startId));
            return START_NOT_STICKY; // Don't restart this service.
        }

        // Actions not handled here are left to WakeLockService.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Extend this class in order to use {@link NotifService}.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder
    {

        @NonNull
        public static IntentBuilder newNotifier(@NonNull
                                                final Context context,
                                                @NonNull
                                                final Notification notif,
                                                @Nullable
                                                final String tag,
                                                int id)
        {
            // Each setter's generic return type is inferred as IntentBuilder here, so the chain
            // compiles without casts.
            return new IntentBuilder(context, ACTION_NOTIFY)
                    .setNotif(notif)
                    .setTag(tag)
                    .setId(id);
        }

        @NonNull
        public static IntentBuilder newNotifier(@NonNull
                                                final Context context,
                                                @NonNull
                                                final Notification notification,
                                                int id)
        {
            // A null tag makes the Notifier post with notify(id, notif).
            return newNotifier(context, notification, null, id);
        }

        @NonNull
        public static IntentBuilder newCanceller(@NonNull
                                                 final Context context,
                                                 @Nullable
                                                 final String tag,
                                                 int id)
        {
            // To remove a notification, the tag and id must equal the pair it was posted with.
            return new IntentBuilder(context, ACTION_CANCEL)
                    .setTag(tag)
                    .setId(id);
        }

        @NonNull
        public static IntentBuilder newCanceller(@NonNull
                                                 final Context context,
                                                 int id)
        {
            return newCanceller(context, null, id);
        }

        @NonNull
        public static IntentBuilder newAllCanceller(@NonNull
        final Context context)
        {
            // Carries no tag or id, because cancelAll takes no arguments.
            return new IntentBuilder(context, ACTION_CANCEL_ALL);
        }

        /**
         * Private, so the only way to get a builder is through the static factories, and each
         * builder starts with one of the three actions.
         */
        private IntentBuilder(@NonNull
        final Context context,
                              @NonNull
                              final String action)
        {
            super(context, NotifService.class, action, null);
            setAutoBuildUriForPendingIntent(true);
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setNotif(@NonNull
        final Notification notification)
        {
            getIntent().putExtra(EXTRA_NOTIFICATION, notification);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setTag(@Nullable
        final String tag)
        {
            // A null tag is stored as a null string extra; getStringExtra returns null and
            // TextUtils.isEmpty treats it as untagged.
            getIntent().putExtra(EXTRA_TAG, tag);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setId(int id)
        {
            getIntent().putExtra(EXTRA_ID, id);
            return (T) this;
        }

    }

    /**
     * Reads its extras when run, not when constructed.
     */
    private class Notifier extends CommandHandler
    {
        public Notifier(@NonNull
                        final Intent intent,
                        int flags,
                        int startId)
        {
            super(intent, flags, startId);
        }

        @Override
        public void run()
        {
            try
            {
                final Notification notif = getIntent().getParcelableExtra(EXTRA_NOTIFICATION);
                final String tag = getIntent().getStringExtra(EXTRA_TAG);
                // A missing id becomes 0.
                final int id = getIntent().getIntExtra(EXTRA_ID, 0);
                final NotificationManager notificationManager //
                        = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // For example, a tag of null or "" with id 7 calls notify(7, notif), while tag
                // "sync" with id 7 calls notify("sync", 7, notif); the two are separate
                // notifications.
                if (TextUtils.isEmpty(tag))
                    notificationManager.notify(id, notif);
                else
                    notificationManager.notify(tag, id, notif);

                // Skipped if any call above throws, because control jumps to the catch.
                sendPostPendingIntents();
            } catch (Throwable e)
            {
                // Logged and swallowed; e.getMessage() may be null.
                Log.e("WLS::AA65E7A2::12.13.0", e.getMessage(), e);
            }
        }
    }

    private class Canceller extends CommandHandler
    {

        /**
         * Shadows the outer CLASSNAME, so the log line below names Canceller.
         */
        private final String CLASSNAME = Canceller.class.getName();

        public Canceller(@NonNull
                         final Intent intent,
                         int flags,
                         int startId)
        {
            super(intent, flags, startId);
        }

        @Override
        public void run()
        {
            try
            {
                final NotificationManager notificationManager //
                        = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                final String action = getIntent().getAction();
                if (ACTION_CANCEL.equals(action))
                {
                    final String tag = getIntent().getStringExtra(EXTRA_TAG);
                    final int id = getIntent().getIntExtra(EXTRA_ID, 0);
                    // Uses the same empty-tag rule as Notifier, so a notification posted without a
                    // tag is cancelled without one.
                    if (TextUtils.isEmpty(tag))
                        notificationManager.cancel(id);
                    else
                        notificationManager.cancel(tag, id);
                } else if (ACTION_CANCEL_ALL.equals(action))
                {
                    // Removes every notification this app has posted, whatever its tag or id.
                    notificationManager.cancelAll();
                } else
                {
                    Log.e("WLS::AA65E7A2::12.13.0", CLASSNAME + "#run() >> unknown action: " + action);
                    // Returning here skips sendPostPendingIntents for an action this handler does
                    // not know.
                    return;
                }

                sendPostPendingIntents();
            } catch (Throwable e)
            {
                // Any failure, including a null NotificationManager, ends up here and is only
                // logged.
                Log.e("WLS::AA65E7A2::12.13.0", e.getMessage(), e);
            }
        }
    }
}
