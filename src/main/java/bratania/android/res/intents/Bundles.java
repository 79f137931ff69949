package bratania.android.res.intents;

import android.os.Bundle;
import android.os.Message;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Bundle utilities.
 * 
 */
public final class Bundles {
    private Bundles() {
    }

    /**
     * Clones a {@code Message} stored in a {@code Bundle}.
     * 
     * @param bundle
     *              the {@code Bundle}
     * @param key
     *              the key for {@code Message} in {@code Bundle}
     * @return a copy of the stored {@code Message}, or {@code null} if there is none
     */
    @Nullable
    public static Message cloneMessage(@NonNull Bundle bundle, @NonNull String key) {
        // The result is a fresh Message obtained from the pool, so the caller may send or recycle
        // it without touching the one held in the Bundle.
        Message message = bundle.getParcelable(key);
        return message != null ? Message.obtain(message) : null;
    }
}
