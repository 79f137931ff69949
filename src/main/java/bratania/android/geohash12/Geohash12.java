package bratania.android.geohash12;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * <p>This is called <em>Geohash</em> because this library is similar to <a
 * href="https://en.wikipedia.org/wiki/Geohash">Geohash</a>, but, there are some nice functions:
 * <ul>
 * <li>Encode a geolocation into {@link Long Long number}.</li>
 * <li>Encode a sequence of {@code byte} of lat, lon into {@link
 * String}.</li>
 * <li>Decode a {@link String} into two {@code double}s: latitude,
 * longitude.</li>
 * <li>Decode a sequence of 60 {@code byte}s into two {@code double}s:
 * latitude, longitude.</li>
 * </ul>
 * <p>
 * <strong><em>Geohash12</em></strong> library guarantees the {@link String
 * String} version ({@link #encode(double, double) encoded}) of each
 * coordinate is 12 characters, and the {@link Long} version is in Java
 * {@code long}'s range.
 */
public final class Geohash12
{

    /**
     * Longitude spans twice the range of latitude; both are halved once per assigned bit.
     */
    public static final double         MIN_LATITUDE  = -90;
    public static final double         MAX_LATITUDE  = 90;
    public static final double         MIN_LONGITUDE = -180;
    public static final double         MAX_LONGITUDE = 180;
    public static final int            GEOHASH_LEN   = 12;
    /**
     * 60 bits fill exactly 12 base32 characters of 5 bits each and stay below the sign bit of a
     * long.
     */
    public static final int            GEOHASH_BITS  = 60;
    public static final int            GEOHASH_BITS_HI  = GEOHASH_BITS - 1;
    public static final int            GEOBYTE_SIZE      = 5;                                  // Number of bits in a geobyte.
    /**
     * 2^60 - 1 is exactly representable as a double, so the cast gives all 60 low bits set.
     */
    public static final long           MAX_INT_GEOHASH   = (long) Math.pow(2, GEOHASH_BITS) - 1;
    public static final String         BASE32            = "0123456789bcdefghjkmnpqrstuvwxyz";
    @NonNull
    public static final String         LIB_VERSION_NAME  = "4.1.0";
    @NonNull
    public static final String         LIB_NAME          = "Geohash12";
    @NonNull
    public static final String         UUID              = "bc9e0bb5-4d58-4543-98c9-bb3defd351e4";
    @NonNull
    public static final String         TAG               = "GH12_9DB4F976_" + LIB_VERSION_NAME;
    /** Library's release date. */
    @NonNull
    public static final Calendar       RELEASE_DATE      = new GregorianCalendar(2017, Calendar.DECEMBER, 3);

    private Geohash12()
    {
    }

    /**
     * Encode geolocation into a number (of {@code long}, of course).
     * <p>
     * <strong>Note</strong> that MAX value of {@code long} is
     * 2^63-1, so we only use 60 bits out of 63 to encode the coordinate.
     * <p>
     * This method is same to {@link #encodeInt(double, double)}, except the
     * last parameter of {@code geobits}.
     *
     * @param latitude  latitude of the coordinate you want to encode.
     * @param longitude longitude of the coordinate you want to encode.
     * @param geobits   this param allows you to get access to 60-bits
     *                  array of longitude, latitude for future use. If you
     *                  don't want to do that, just pass {@code null} or a
     *                  {@code byte}-array that's not of length 60. A good
     *                  practice is passing an array with length of 60
     *                  bits.
     * @return a {@link Long long} integer.
     */
    public static long encodeInt(double latitude, double longitude, @Nullable byte[] geobits)
    {
        // Bits alternate longitude first, then latitude, matching standard geohash order; index 0
        // is longitude here but latitude in decodeBits.
        double[][] bits = {{MIN_LONGITUDE, MAX_LONGITUDE}, {MIN_LATITUDE, MAX_LATITUDE}};
        double[]   val  = {longitude, latitude};

        /* A quick check whether `geobits` is good. */
        boolean shouldStoreBits =
                (geobits != null) && (geobits.length == GEOHASH_BITS);

        long geohash = 0;
        /* Each pass of the outer loop handles one longitude geobyte and one latitude geobyte. */
        for (int dim = 0, p = 0; p < GEOHASH_BITS / (GEOBYTE_SIZE * 2); p++)
            for (int b = 0; b < GEOBYTE_SIZE * 2; b++, dim ^= 1)
            {
                double avg = (bits[dim][0] + bits[dim][1]) / 2;
                int    pos = p * GEOBYTE_SIZE * 2 + b;
                // A value equal to the midpoint takes the lower half and a 0 bit; for example
                // longitude 0 gives a first bit of 0.
                if (val[dim] <= avg)
                {
                    bits[dim][1] = avg;
                    if (shouldStoreBits)
                        geobits[pos] = 0;
                }
                else
                {
                    bits[dim][0] = avg;
                    if (shouldStoreBits)
                        geobits[pos] = 1;
                    // Bit 0 of the sequence goes to bit 59 of the long, so the string and the
                    // number read the bits in the same order.
                    geohash |= 1L << GEOHASH_BITS_HI - pos;
                }
            }

        return geohash;
    }

    /**
     * This method <u>should be used</u> to encode a coordinate to number,
     * if you need the number only. The result is a full number that is
     * equivalent to the number represented in the {@link String encoded}
     * string coordinate.
     * <p>
     * For more information, see {@link #encodeInt(double, double,
     * byte[])}.
     *
     * @param latitude  latitude of the coordinate you want to encode.
     * @param longitude longitude of the coordinate you want to encode.
     * @return integer value of geohash (up to 60-bits long). <strong>Note
     * </strong> that MAX value of {@code long} is 2^63-1, so we only use
     * 60 bits out of 63 to encode the coordinate.
     * @see #encodeInt(double, double, byte[])
     * @see #encode(double, double)
     */
    public static long encodeInt(double latitude, double longitude)
    {
        return encodeInt(latitude, longitude, null);
    }

    /**
     * This method <u>should be used</u> to encode coordinate to your
     * string. The result is 12-character long string.
     *
     * @param latitude  latitude of the coordinate you want to encode.
     * @param longitude longitude of the coordinate you want to encode.
     * @return a string of 12 characters.
     */
    public static String encode(double latitude, double longitude)
    {
        byte[] geobits = new byte[GEOHASH_BITS];
        encodeInt(latitude, longitude, geobits);

        StringBuilder buf = new StringBuilder("");
        // Each character packs 5 consecutive bits, most significant first; bits 1,0,0,1,1 give 19.
        for (int i = 0; i < GEOHASH_LEN; i++)
        {
            int c = 0;
            for (int j = 0; j < GEOBYTE_SIZE; j++)
                if (geobits[i * GEOBYTE_SIZE + j] != 0)
                    c += (int) (1L << GEOBYTE_SIZE - j - 1);
            buf.append(BASE32.charAt(c));
        }

        return buf.toString();
    }

    /**
     * This method <u>should be used</u> to decode a string coordinate.
     * Just a wrapper of {@link #decodeBits(byte[])}.
     *
     * @param geohash the given string coordinate.
     * @return an array of {@link Double}&lt;2&gt;, the first item is
     * latitude, the second is longitude.
     * @see #decodeBits(byte[])
     */
    public static double[] decode(String geohash)
    {
        return decodeBits(decodeToBits(geohash));
    }

    /**
     * This method <u>should be used</u> to decode a number coordinate.
     * Just a wrapper of {@link #decodeBits(byte[])}.
     *
     * @param geohash the number-coordinate to decode.
     * @return an array of {@link Double}&lt;2&gt;, the first item is
     * latitude, the second is longitude.
     * @see #decodeBits(byte[])
     */
    public static double[] decode(long geohash)
    {
        return decodeBits(decodeToBits(geohash));
    }

    /**
     * Decode number-coordinate into latitude, longitude. This is
     * low-level function, that requires the {@code geobits} to be the
     * {@code geobits} (3rd parameter) of {@link #encodeInt(double, double,
     * byte[])} method.
     *
     * @param geobits the bit-array
     * @return an array of {@link Double}&lt;2&gt;, the first item is
     * latitude, the second is longitude.
     * @see #decode(long)
     */
    public static double[] decodeBits(byte[] geobits)
    {
        double[] lalo = new double[2];
        // Latitude is index 0 here, so the result is {latitude, longitude} though the bits start
        // with longitude.
        double[][] bits = {{MIN_LATITUDE, MAX_LATITUDE}, {MIN_LONGITUDE, MAX_LONGITUDE}};

        for (int d = 0; d < lalo.length; d++)
        {
            /*
             * Bits of the two dimensions alternate, so this `d` dimension
             * uses every second bit, starting at `d ^ 1`.
             */
            for (int i = d ^ 1; i < geobits.length; i += 2)
            {
                double mid = (bits[d][0] + bits[d][1]) / 2;
                if (geobits[i] == 1)
                    bits[d][0] = mid;
                else
                    bits[d][1] = mid;
            }

            /*
             * Find the average value, again, of the latest 2 lines
             * generated from `d` dimension.
             */
            lalo[d] = (bits[d][0] + bits[d][1]) / 2;
        }

        return lalo;
    }

    /**
     * Decode string-coordinate into an array of {@code 0}s and
     * {@code 1}s. This array should be used for
     * {@link #decodeBits(byte[])}.
     *
     * @param geohash the string-coordinate to decode.
     * @return the bit-array of the given string-coordinate.
     * @see #decode(String)
     */
    public static byte[] decodeToBits(String geohash)
    {
        // Strings of any length are accepted; shorter ones give fewer bits and a coarser cell.
        byte[] geobits = new byte[geohash.length() * GEOBYTE_SIZE];

        for (int i = 0; i < geohash.length(); i++)
        {
            // A character not in BASE32 gives -1 here.
            int c = BASE32.indexOf(geohash.charAt(i));
            // Fills the 5 slots from the last, taking the low bit each time, so 19 gives
            // 1,0,0,1,1.
            for (int j = GEOBYTE_SIZE; j > 0; c >>= 1)
                geobits[i * GEOBYTE_SIZE + (--j)] = (byte) (c % 2);
        }

        return geobits;
    }

    /**
     * Decode number-coordinate into an array of {@code 0}s and
     * {@code 1}s. This array should be used for
     * {@link #decodeBits(byte[])}.
     *
     * @param geohash the number-coordinate to decode.
     * @return the bit-array of the given number-coordinate.
     * @see #decode(long)
     */
    public static byte[] decodeToBits(long geohash)
    {
        byte[] geobits = new byte[GEOHASH_BITS];
        // Values above 60 bits are clamped to all ones, the far north-east cell.
        if (geohash > MAX_INT_GEOHASH)
            Arrays.fill(geobits, (byte) 1);
        else
            for (int i = geobits.length - 1; geohash > 0; i--)
            {
                geobits[i] = (byte) (geohash % 2);
                geohash >>= 1;
            }
        return geobits;
    }
}
