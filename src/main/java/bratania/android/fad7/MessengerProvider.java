package bratania.android.fad7;

import android.os.Messenger;

/**
 * Gives the {@link Messenger} to which a {@link Fad7} sends its results.
 */
public interface MessengerProvider<T extends Fad7> {

    /**
     * Called once per provider from addMessengerProviders, with the Fad7 being set up.
     */
    Messenger getMessenger(T fad7);
}
