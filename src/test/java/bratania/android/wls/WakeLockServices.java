package bratania.android.wls;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts a service with an intent as the system would, and waits until a WakeLockService has run
 * all its commands.
 */
public final class WakeLockServices {

    private WakeLockServices() {
    }

    /**
     * Starts the service once, with flags 0 and start id 1, then polls until it reports idle. At
     * most 500 polls 10 ms apart (about 5 s); a service still busy after that is returned as it
     * is, without failing.
     */
    public static <T extends Service> T run(Class<T> serviceClass, Intent intent) throws InterruptedException {
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        T service = controller.get();
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            // A service that is not a WakeLockService has no state to wait for, so one idle pass
            // is enough.
            if (!(service instanceof WakeLockService) || ((WakeLockService) service).getServiceState() == WakeLockService.SERVICE_STATE_IDLE) break;
            Thread.sleep(10);
        }
        return service;
    }
}
