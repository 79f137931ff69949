package bratania.android.wls;

import android.content.Intent;

import bratania.android.res.intents.IntentBuilder;
import bratania.android.underdogs.NonNull;

/**
 * A command-handler holding the intent, flags and start ID it was started with.
 */
public abstract class CommandHandler extends Commander {

    /**
     * Kept as given so that sendPostPendingIntents can read the post pending intents from it.
     */
    private final @NonNull Intent intent;

    private final int flags;

    private final int startId;

    /**
     * Creates a new command-handler.
     *
     * @param intent   the incoming intent that starting service.
     * @param flags    the flags followed by
     *                 {@link android.app.Service#onStartCommand(Intent, int, int)}.
     * @param startId  the start ID followed by
     *                 {@link android.app.Service#onStartCommand(Intent, int, int)}.
     */
    public CommandHandler(@NonNull Intent intent, int flags, int startId) {
        this.intent = intent;
        this.flags = flags;
        this.startId = startId;
    }// CommandHandler()

    /**
     * The same as {@link #CommandHandler(Intent, int, int) CommandHandler(Intent,
     * int, int
     * )} but {@code startId} is zero.
     */
    public CommandHandler(@NonNull Intent intent, int flags) {
        // A startId of 0 means no real start ID was provided.
        this(intent, flags, 0);
    }// CommandHandler()

    /**
     * The same as {@link #CommandHandler(Intent, int, int) CommandHandler(Intent,
     * int, int)} but both {@code flags} and {@code startId} are {@code 0}.
     */
    public CommandHandler(@NonNull Intent intent) {
        this(intent, 0);
    }// CommandHandler()

    public final @NonNull
    Intent getIntent() {
        return intent;
    }// getIntent()

    public final int getFlags() {
        return flags;
    }// getFlags()

    public final int getStartId() {
        return startId;
    }// getStartId()

    /**
     * Sends post pending intents.
     *
     * @return {@code true} if pending intents are sent.
     * @see IntentBuilder#sendPostPendingIntents(Intent)
     */
    protected boolean sendPostPendingIntents() {
        // Delegates to the static helper with the stored intent.
        return IntentBuilder.sendPostPendingIntents(getIntent());
    }// sendPostPendingIntents()

}
