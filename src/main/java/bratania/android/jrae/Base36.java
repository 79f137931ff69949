/*
 * Converts byte arrays to signed base-36 text through BigInteger and back, keeping every input
 * byte. Leading bytes that the number drops become leading '0' digits and are restored on the way
 * back.
 */
package bratania.android.jrae;

import bratania.android.underdogs.NonNull;

import java.math.BigInteger;
import java.util.Arrays;

public final class Base36 {

    private Base36() {}

    /**
     * Leading bytes that the number leaves out (zeros, or 0xFF before a negative number) are
     * written as leading '0' digits, which no number's own digits start with.
     */
    @NonNull
    public static String toBase36(@NonNull final byte[] data) {
        // BigInteger rejects an empty array, so empty input maps to an empty string.
        if (data.length == 0) return new String();
        final BigInteger number = new BigInteger(data);
        final StringBuilder zeros = new StringBuilder();
        // Example: {0x00, 0x05} is 5, whose minimal form has one byte, so one '0' is added, giving
        // "05".
        for (int i = number.toByteArray().length; i < data.length; i++) zeros.append('0');
        final String digits = number.toString(JrAE.BASE36);
        return digits.startsWith("-") ? "-" + zeros + digits.substring(1) : zeros + digits;
    }

    @NonNull
    public static byte[] toBytes(@NonNull final String base36) {
        if (base36.trim().length() == 0) return new byte[0];
        final int start = base36.startsWith("-") ? 1 : 0;
        // Zeros are counted after any minus sign and stop before the last digit, so "0" alone
        // keeps its value.
        int zeros = 0;
        while (start + zeros < base36.length() - 1 && base36.charAt(start + zeros) == '0') zeros++;
        final byte[] number = new BigInteger(base36, JrAE.BASE36).toByteArray();
        final byte[] result = new byte[zeros + number.length];
        // Restored bytes are 0xFF for a negative number and 0x00 otherwise, so "05" gives {0x00,
        // 0x05}.
        Arrays.fill(result, 0, zeros, number[0] < 0 ? (byte) -1 : 0);
        System.arraycopy(number, 0, result, zeros, number.length);
        return result;
    }

}
