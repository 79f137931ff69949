package bratania.android.wls;

/**
 * A command that a {@link WakeLockService} runs on its worker thread.
 */
public abstract class Commander implements Runnable {
}
