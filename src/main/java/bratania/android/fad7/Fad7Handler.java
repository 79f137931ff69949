package bratania.android.fad7;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import bratania.android.underdogs.NonNull;

/**
 * Base class for all sub-classes that want to handle messages.
 * 
 *
 */
public class Fad7Handler extends Handler {

    /**
     * Constructor for subclasses.
     */
    public Fad7Handler() {
        super();
    }

    /**
     * Constructor for subclasses, with a {@link android.os.Handler.Callback}.
     * 
     * @param callback
     */
    public Fad7Handler(Callback callback) {
        super(callback);
    }

    /**
     * Constructor for subclasses, with a {@link Looper}.
     * 
     * @param looper
     */
    public Fad7Handler(Looper looper) {
        super(looper);
    }

    /**
     * Constructor for subclasses, with {@link Looper} and {@link android.os.Handler.Callback} .
     * 
     * @param looper
     * @param callback
     */
    public Fad7Handler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    /**
     * The base handling runs first. Only messages whose obj is a Fad7 reach the task-aware
     * overload.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        if (msg.obj instanceof Fad7) {
            // The task ID is read from the sending task at the moment the message is handled.
            handleMessage(((Fad7) msg.obj), ((Fad7) msg.obj).getTaskId(), msg);
        }
    }

    /**
     * Subclass should override this method to handle messages.
     * 
     * @param task
     *            the sender {@link Fad7} instance.
     * @param taskId
     *            the task ID.
     * @param msg
     *            the passed message that is passed to {@link #handleMessage(Message)}.
     */
    public void handleMessage(@NonNull Fad7 task, int taskId, @NonNull Message msg) {
    }

}
