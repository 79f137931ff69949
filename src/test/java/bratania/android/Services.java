package bratania.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the services that the code under test started, as the system would.
 */
public final class Services {

    private Services() {
    }

    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        // getNextStartedService removes each intent it returns, so services started while others
        // run are picked up too. The loop ends when none are left.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Needs explicit intents: getComponent() is null otherwise.
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                // handleIntent runs onHandleIntent on this thread, not on the service's worker.
                Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass, intent).create().handleIntent();
            } else {
                Robolectric.buildService((Class<? extends Service>) serviceClass, intent).create().startCommand(0, 1);
            }
            // Runs work the service posted, which may start further services.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Runs the started services, and those that their jobs start from threads of their own, until
     * the jobs are done.
     */
    public static void runStartedJobs() throws Exception {
        // Always 100 rounds of at least 10 ms, about a second. Work that takes longer is not
        // waited for.
        for (int i = 0; i < 100; i++) {
            runStartedServices();
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
