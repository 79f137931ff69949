package bratania.android.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.underdogs.StringRes;
import bratania.android.underdogs.UiThread;

/**
 * Shows toasts on request through intents, so code without a UI thread can ask for one; the static
 * helpers show them directly and must be called on the UI thread.
 */
public class ToastsService extends Service {

    /** The last toast shown; it is canceled whenever a new toast is shown. */
    private static Toast toast;

    private static final String CLASSNAME = ToastsService.class.getName();

    public static final String ACTION_SHOW_TOAST = CLASSNAME + ".SHOW_TOAST";

    @Param(dataTypes = {
            CharSequence.class,
            int.class}, required = true, type = Param.Type.INPUT)
    public static final String EXTRA_MESSAGE = CLASSNAME + ".MESSAGE";

    @Param(dataTypes = int.class, type = Param.Type.INPUT)
    public static final String EXTRA_DURATION = CLASSNAME + ".DURATION";

    public static void startToShowShortToast(@NonNull Context context, @Nullable CharSequence message) {
        new IntentBuilder(context).setMessage(message).setDuration(Toast.LENGTH_SHORT).start();
    }

    public static void startToShowShortToast(@NonNull Context context, @StringRes int messageResId) {
        new IntentBuilder(context).setMessage(messageResId).setDuration(Toast.LENGTH_SHORT).start();
    }

    public static void startToShowLongToast(@NonNull Context context, @Nullable CharSequence message) {
        new IntentBuilder(context).setMessage(message).setDuration(Toast.LENGTH_LONG).start();
    }

    public static void startToShowLongToast(@NonNull Context context, @StringRes int messageResId) {
        new IntentBuilder(context).setMessage(messageResId).setDuration(Toast.LENGTH_LONG).start();
    }

    //////////
    // BEGIN: Overridden methods

    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // A killed service is not restarted with a null intent; each toast is a one-off request.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // END: Overridden methods
    //////////

    protected void handleCommand(@Nullable Intent intent) {
        // A null intent carries no request, so the service just stops.
        if (intent == null) {
            stopSelf();
            return;
        } //if

        if (ACTION_SHOW_TOAST.equals(intent.getAction())) {
            CharSequence message = null;
            if (intent.hasExtra(EXTRA_MESSAGE)) {
                Object obj = intent.getExtras().get(EXTRA_MESSAGE);
                // The message extra holds either a string resource ID or the text itself, as
                // written by the two setMessage overloads; an Integer is resolved through this
                // service's resources.
                if (obj instanceof Integer)
                    message = getString((int) obj);
                else message = (CharSequence) obj;
            } //if

            // Any duration other than Toast.LENGTH_SHORT, including a missing extra defaulted to
            // LENGTH_SHORT, maps to a short toast only when it equals LENGTH_SHORT; every other
            // value gives a long toast. A null message is passed through when the extra is absent.
            toast(ToastsService.this, message, intent.getIntExtra(EXTRA_DURATION, Toast.LENGTH_SHORT) == Toast.LENGTH_SHORT);
        } //if

        // Each command is handled once and the service stops itself right after, so it never stays
        // running between toasts.
        stopSelf();
    }

    //////////
    // BEGIN: Utilities

    /**
     * Posts a toast.
     *
     * @param context
     *            the context.
     * @param message
     *            the message to show.
     * @param isShortToast
     *            {@code true} if this toast should be short length, {@code false} otherwise.
     */
    @UiThread
    public static void toast(@NonNull Context context, @Nullable CharSequence message, boolean isShortToast) {
        // Only one toast from this class is visible at a time: the previous one is canceled before
        // the next is shown, so rapid calls replace rather than queue.
        if (toast != null)
            toast.cancel();

        Toast toast = Toast.makeText(context, message,
                                     isShortToast ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        toast.show();
        // The static field is shared by every caller in the process, which is why these methods
        // must run on the UI thread.
        ToastsService.toast = toast;
    }

    /**
     * Posts a toast.
     *
     * @param context
     *            the context.
     * @param messageResId
     *            the resource ID for the message to show.
     * @param isShortToast
     *            {@code true} if this toast should be short length, {@code false} otherwise.
     */
    @UiThread
    public static void toast(@NonNull Context context, @StringRes int messageResId, boolean isShortToast) {
        // The resource is resolved with the given context before the text-based overload cancels
        // and replaces the current toast.
        toast(context, context.getText(messageResId), isShortToast);
    }

    /**
     * Posts a short toast.
     *
     * @param context
     *            the context.
     * @param message
     *            the message to show.
     */
    @UiThread
    public static void toastShort(@NonNull Context context, @Nullable CharSequence message) {
        toast(context, message, true);
    }

    /**
     * Posts a short toast.
     *
     * @param context
     *            the context.
     * @param messageResId
     *            the resource ID for the message to show.
     */
    @UiThread
    public static void toastShort(@NonNull Context context, @StringRes int messageResId) {
        toast(context, messageResId, true);
    }

    /**
     * Posts a long toast.
     *
     * @param context
     *            the context.
     * @param message
     *            the message to show.
     */
    @UiThread
    public static void toastLong(@NonNull Context context, @Nullable CharSequence message) {
        toast(context, message, false);
    }

    /**
     * Posts a long toast.
     *
     * @param context
     *            the context.
     * @param messageResId
     *            the resource ID for the message to show.
     */
    @UiThread
    public static void toastLong(@NonNull Context context, @StringRes int messageResId) {
        toast(context, messageResId, false);
    }

    // END: Utilities
    //////////

    //////////
    // BEGIN: Nested classes

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Creates a builder for showing a toast.
         *
         * @param context
         *            the context.
         */
        public IntentBuilder(@NonNull Context context) {
            // The action is fixed here, so handleCommand always recognizes intents built by this
            // class.
            super(context, ToastsService.class, ACTION_SHOW_TOAST, null);
            // Each built intent gets its own data URI, which keeps pending intents made from
            // different builders from being treated as the same one.
            setAutoBuildUriForPendingIntent(true);
        }

        /**
         * Sets the message to show.
         *
         * @param message
         *            the message to show.
         * @return this object to chain calls.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setMessage(@Nullable CharSequence message) {
            // Clearing the extra on null keeps a message set earlier on this builder from being
            // sent.
            if (message != null)
                getIntent().putExtra(EXTRA_MESSAGE, message);
            else getIntent().removeExtra(EXTRA_MESSAGE);
            return (T) this;
        }

        /**
         * Sets the message to show.
         *
         * @param messageResId
         *            the resource ID of the message to show.
         * @return this object to chain calls.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setMessage(@StringRes int messageResId) {
            // Zero is treated as "no resource", so the extra is removed and the service then shows
            // a toast with a null message.
            if (messageResId != 0)
                getIntent().putExtra(EXTRA_MESSAGE, messageResId);
            else getIntent().removeExtra(EXTRA_MESSAGE);
            return (T) this;
        }

        /**
         * Sets the duration of toast.
         *
         * @param duration either {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}.
         * @return this object to chain calls.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setDuration(int duration) {
            // Values other than LENGTH_SHORT are shown as long toasts by handleCommand.
            getIntent().putExtra(EXTRA_DURATION, duration);
            return (T) this;
        }
    }//IntentBuilder

    // END: Nested classes
    //////////
}
