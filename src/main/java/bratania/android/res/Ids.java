/*
 * Hands out process-wide ids from one shared counter starting at 0. The even and odd variants draw
 * from the same counter.
 */
package bratania.android.res;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids that are unique within the process and never negative.
 */
public final class Ids {

    private static final AtomicInteger NEXT_UID = new AtomicInteger();

    private Ids() {
    }

    public static int newUid() {
        return NEXT_UID.getAndIncrement();
    }

    public static int newEvenUid() {
        int uid;
        // Discards values of the wrong parity, so one call uses up one or two counter values; for
        // example, with the counter at 5, the even variant skips 5 and returns 6.
        do uid = newUid(); while (uid % 2 != 0);
        return uid;
    }

    public static int newOddUid() {
        int uid;
        do uid = newUid(); while (uid % 2 == 0);
        return uid;
    }
}
