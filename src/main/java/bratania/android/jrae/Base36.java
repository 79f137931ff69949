package bratania.android.jrae;

import bratania.android.underdogs.NonNull;

import java.math.BigInteger;

public final class Base36 {

    private Base36() {}

    @NonNull
    public static String toBase36(@NonNull final byte[] data) {
        return data.length == 0 ? new String() : new BigInteger(data).toString(36);
    }

    @NonNull
    public static byte[] toBytes(@NonNull final String base36) {
        return base36.trim().length() == 0 ? new byte[0] : new BigInteger(base36, 36).toByteArray();
    }

}
