/*
 * Delivers a caller-supplied target intent as an activity start, broadcast or service start. A
 * caller uses IntentBuilder to wrap the target intent, its IntentType and a signature string as
 * extras on an intent carrying ACTION_EXECUTE_INTENT. onStartCommand recognises that action and
 * hands an IntentExecutor to executeCommand. The IntentExecutor reads the extras in its
 * constructor and, when run, makes the matching Context call and then sendPostPendingIntents. A
 * null intent or any other action goes to the superclass.
 */
package bratania.android.wls;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * {@link IntentExecutorService} is a {@link WakeLockService} that executes an intent.
 * <p><b>Basic use</b></p>
 * <ol>
 * <li>Make sure the intent's target class is declared in {@code AndroidManifest.xml}.</li>
 * <li>Use the right {@link IntentBuilder} and its method to perform tasks.</li>
 * </ol>
 */
public class IntentExecutorService extends WakeLockService
{

    /**
     * Prefix for the action and extra keys, so they carry this class's fully qualified name.
     */
    private static final String CLASSNAME = IntentExecutorService.class.getName();

    /**
     * Use {@link IntentExecutorService.IntentBuilder} to construct the intent.
     */
    public static final String ACTION_EXECUTE_INTENT = CLASSNAME + ".EXECUTE_INTENT";

    /**
     * Stored as a Parcelable and read back with getParcelableExtra in IntentExecutor.
     */
    @Param(required = true, type = Param.Type.INPUT, dataTypes = Intent.class)
    public static final String EXTRA_TARGET_INTENT = CLASSNAME + ".TARGET_INTENT";

    /**
     * The enum travels as a Serializable extra and is cast back to IntentType when read.
     */
    @Param(required = true, type = Param.Type.INPUT, dataTypes = IntentType.class)
    public static final String EXTRA_INTENT_TYPE = CLASSNAME + ".INTENT_TYPE";

    /**
     * setSignature stores the toString() of whatever object it is given, not the object itself.
     */
    @Param(required = true, type = Param.Type.INPUT, dataTypes = String.class)
    public static final String EXTRA_SIGNATURE = CLASSNAME + ".SIGNATURE";

    /*
     * (non-Javadoc)
     * @see bratania.android.wls.WakeLockService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is passed on without reading an action.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();

        // Calling equals on the constant keeps a null action from throwing; it falls through to
        // the superclass.
        if (ACTION_EXECUTE_INTENT.equals(action))
        {
            executeCommand(new IntentExecutor(intent, flags, startId));
            // This is returned for this action regardless of whether the command later succeeds.
            return START_NOT_STICKY; // Don't restart this service.
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Type of the intent to be executed.
     */
    public static enum IntentType
    {
        /**
         * Activity intent.
         */
        ACTIVITY,
        /**
         * Broadcast intent.
         */
        BROADCAST,
        /**
         * Service intent.
         */
        SERVICE,
    }

    /**
     * Extend this class in order to connect to {@link IntentExecutorService}.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder
    {

        /**
         * A null signature throws NullPointerException in setSignature, because toString() is
         * called on it.
         */
        public IntentBuilder(@NonNull
        final Context context,
                             @NonNull
                             final Object signature)
        {
            super(context, IntentExecutorService.class, ACTION_EXECUTE_INTENT, null);

            setAutoBuildUriForPendingIntent(true);
            setSignature(signature);
        }

        /**
         * T is chosen by the caller and cast unchecked, so asking for the wrong subtype fails with
         * ClassCastException at the call site.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setTargetIntent(@NonNull
        final Intent intent)
        {
            getIntent().putExtra(EXTRA_TARGET_INTENT, intent);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setIntentType(@NonNull
        final IntentType type)
        {
            getIntent().putExtra(EXTRA_INTENT_TYPE, type);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setTargetIntent(@NonNull
        final Intent intent,
                                                           @NonNull
                                                           final IntentType intentType)
        {
            return setTargetIntent(intent).setIntentType(intentType);
        }

        /**
         * Declared final because the constructor calls it, so a subclass override cannot run
         * before the subclass is initialised.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public final <T extends IntentBuilder> T setSignature(@NonNull
        final Object signature)
        {
            getIntent().putExtra(EXTRA_SIGNATURE, signature.toString());
            return (T) this;
        }
    }

    private class IntentExecutor extends CommandHandler
    {

        @NonNull
        private final Intent targetIntent;

        @NonNull
        private final IntentType intentType;

        public IntentExecutor(@NonNull
        final Intent intent,
                              int flags,
                              int startId)
        {
            super(intent, flags, startId);

            this.targetIntent = intent.getParcelableExtra(EXTRA_TARGET_INTENT);
            // If this extra is missing, intentType is null, and the switch in run throws
            // NullPointerException, which the catch logs.
            this.intentType = (IntentType) intent.getSerializableExtra(EXTRA_INTENT_TYPE);
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @SuppressWarnings("incomplete-switch")
        @Override
        public void run()
        {
            try
            {
                // All three current constants are handled; a constant added later would match no
                // case, deliver nothing, yet still send post pending intents.
                switch (intentType)
                {
                    case ACTIVITY:
                        // A Service context needs FLAG_ACTIVITY_NEW_TASK to start an activity;
                        // addFlags changes targetIntent itself and returns it.
                        startActivity(targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;

                    case BROADCAST:
                        sendBroadcast(targetIntent);
                        break;

                    case SERVICE:
                        startService(targetIntent);
                        break;
                }

                // Reached only if the delivery call above returned without throwing.
                sendPostPendingIntents();
            } catch (Throwable e)
            {
                // Every Throwable is logged and swallowed here, so run returns normally;
                // e.getMessage() may be null.
                Log.e("WLS::AA65E7A2::12.13.0", e.getMessage(), e);
            }
        }

    }
}
