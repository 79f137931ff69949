package bratania.android.wls;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import bratania.android.res.intents.ServiceBuilder;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * A service that runs its commands one after another on a worker thread, holding a partial wake
 * lock while any runs (unless {@link #shouldUseWakeLock()} says no, or WAKE_LOCK is not granted),
 * and that stops itself once idle.
 */
public abstract class WakeLockService extends Service {

    /**
     * Also the tag of the wake lock taken in executeCommand.
     */
    private static final String CLASSNAME = WakeLockService.class.getName();

    /** {@link #getServiceState()} when no command runs. */
    public static final int SERVICE_STATE_IDLE = -1;

    /** How long an idle service waits for a new command before it stops. */
    private static final long STOP_SELF_DELAY = 1000;

    /**
     * Bound to the main looper, so counting and stop scheduling stay on the UI thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread: commands run one at a time, in the order they were queued.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Runnable mStopSelf = new Runnable() {
        @Override
        public void run() {
            // Checked again at run time, so a command queued after scheduling keeps the service
            // alive.
            if (mRunningCommands == 0) stopSelf();
        }
    };
    /** Changed on the UI thread only. */
    private int mRunningCommands;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Takes a partial wake lock that is released after the timeout.
     */
    public static void acquirePartialWakeLock(@NonNull Context context, @NonNull String tag, long timeout) {
        ((PowerManager) context.getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag).acquire(timeout);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handles what subclasses do not: stops the service once it is idle.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start that queued no command still schedules a stop, so the service cannot stay up
        // idle. START_NOT_STICKY keeps the system from restarting it after a kill.
        if (mRunningCommands == 0) scheduleToStopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown() takes no new commands but lets queued ones finish.
        cancelScheduleToStopSelf();
        mExecutor.shutdown();
        releaseWakeLock();
        super.onDestroy();
    }

    protected boolean shouldUseWakeLock() {
        return true;
    }

    @NonNull
    public Context getContext() {
        return this;
    }

    /**
     * @return the number of commands running or waiting, or {@link #SERVICE_STATE_IDLE}
     */
    protected int getServiceState() {
        // A count of zero maps to SERVICE_STATE_IDLE, so callers never see 0.
        return mRunningCommands == 0 ? SERVICE_STATE_IDLE : mRunningCommands;
    }

    /**
     * Call on the UI thread only, because mRunningCommands is not synchronized.
     */
    protected void executeCommand(@NonNull final Runnable command) {
        cancelScheduleToStopSelf();
        mRunningCommands++;
        // One lock covers a whole busy stretch: it is taken by the first command and released when
        // the count returns to zero. Without WAKE_LOCK, commands run without a lock.
        if (mWakeLock == null && shouldUseWakeLock()
                && checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
            mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME);
            mWakeLock.acquire();
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } finally {
                    postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the last running command releases the lock and schedules the
                            // stop, 1000 ms later.
                            if (--mRunningCommands == 0) {
                                releaseWakeLock();
                                scheduleToStopSelf();
                            }
                        }
                    });
                }
            }
        });
    }

    protected void postToUiThread(@NonNull Runnable runnable) {
        mUiHandler.post(runnable);
    }

    protected boolean sendPostPendingIntents(@NonNull Intent intent) {
        return bratania.android.res.intents.IntentBuilder.sendPostPendingIntents(intent);
    }

    protected void scheduleToStopSelf() {
        // Cancelled first, so at most one stop is pending.
        cancelScheduleToStopSelf();
        mUiHandler.postDelayed(mStopSelf, STOP_SELF_DELAY);
    }

    protected void cancelScheduleToStopSelf() {
        mUiHandler.removeCallbacks(mStopSelf);
    }

    private void releaseWakeLock() {
        // release() on a lock that is not held throws, hence the isHeld check.
        if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
        mWakeLock = null;
    }

    public static class IntentBuilder extends ServiceBuilder {

        public IntentBuilder(@NonNull Context context, @NonNull Class<? extends Service> serviceClass,
                             @Nullable String action, @Nullable Uri data) {
            super(context, serviceClass);
            // Action and data may be null and are then left unset.
            getIntent().setAction(action).setData(data);
        }
    }
}
