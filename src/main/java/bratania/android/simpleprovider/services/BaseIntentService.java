package bratania.android.simpleprovider.services;

import android.Manifest;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import android.util.Log;

import bratania.android.simpleprovider.Sp;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Permissions;

/**
 * Base class for {@link IntentService}s. It acquires wake_lock and does some caring stuffs. This service behaves like
 * a {@link IntentService} unless you specify <code>{@value #METADATA_SHOULD_USE_WAKE_LOCK} = <code>false</code></code>
 * inside meta-data section of your service; or your application didn't request {@value
 * android.Manifest.permission#WAKE_LOCK} permission.
 */
@Permissions(names = Manifest.permission.WAKE_LOCK,
             description = "Used for the service's entire lifetime", required = false)
public abstract class BaseIntentService extends IntentService {

    /**
     * Fully qualified class name, used both in debug log messages and as the wake lock tag, so the
     * lock shows up under this class's name.
     */
    private static final String CLASSNAME = BaseIntentService.class.getName();

    /**
     * Meta-data key read by shouldUseWakeLock(); only an explicit false disables the wake lock,
     * while a missing key or missing meta-data bundle keeps it on.
     */
    public static final String METADATA_SHOULD_USE_WAKE_LOCK = "shouldUseWakeLock";

    /**
     * Default constructor.
     *
     * @param name
     *         Used to name the worker thread, important only for debugging.
     */
    public BaseIntentService(@NonNull String name) {
        super(name);
    }

    /**
     * Checks to see if this service should use wake lock or not. This service will use wake lock unless you specify
     * {@value #METADATA_SHOULD_USE_WAKE_LOCK} = <code>false</code> inside meta-data section of your service. By default
     * this method returns {@value true}.
     *
     * @return {@value true} if this service should use wake lock.
     */
    protected boolean shouldUseWakeLock() {
        try {
            // Looks up the concrete subclass's own manifest entry, so each service declares the
            // meta-data on itself rather than on this base class.
            final ServiceInfo si = getPackageManager().getServiceInfo(new ComponentName(this, getClass()),
                                                                      PackageManager.GET_META_DATA);
            if (si.metaData != null)
                return si.metaData.getBoolean(METADATA_SHOULD_USE_WAKE_LOCK, true);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SP::EAFFE9CF::31.9.1", e.getMessage(), e);
        }
        // Reached when there is no meta-data bundle or the lookup failed; either way the default
        // is to use the wake lock.
        return true;
    }

    private PowerManager.WakeLock wakeLock; /* The wake lock. */
    /**
     * Reset in onCreate() and set in onDestroy(); it is volatile, so the worker thread polling
     * isDestroyed() sees the change.
     */
    private volatile boolean destroyed = false; /* Is the service destroyed? */

    @Override
    public void onCreate() {
        super.onCreate();

        if (Sp.DEBUG)
            Log.d("SP::EAFFE9CF::31.9.1", CLASSNAME + "#onCreate()");

        destroyed = false;
        // Both the meta-data flag and the granted WAKE_LOCK permission are required; if either
        // fails, wakeLock stays null and the service runs like a plain IntentService.
        if (shouldUseWakeLock() &&
                checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                                                                    CLASSNAME);
            // Acquired with no timeout, so the lock is held for the service's whole lifetime until
            // onDestroy() releases it.
            wakeLock.acquire();
        }
    }//onCreate()

    @Override
    public void onDestroy() {
        if (Sp.DEBUG)
            Log.d("SP::EAFFE9CF::31.9.1", CLASSNAME + "#onDestroy()");

        try {
            // The isHeld() check avoids releasing a lock that is not held, and the catch keeps a
            // failed release from stopping super.onDestroy() from running.
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        } catch (Throwable t) {
            Log.e("SP::EAFFE9CF::31.9.1", t.getMessage(), t);
        }//try
        // Set before super.onDestroy(), so the worker can see the flag while the superclass shuts
        // down.
        destroyed = true;

        super.onDestroy();
    }//onDestroy()

    /**
     * Can be called inside {@link #onHandleIntent(android.content.Intent)} to check the service's state.
     *
     * @return {@value true} if this service is destroyed.
     */
    protected boolean isDestroyed() {
        return destroyed;
    }//isDestroyed()

}//BaseIntentService
