/*
 * Encrypts and decrypts bytes with AES in CFB8 mode, and adds hashing, hex, fingerprint and CRC32
 * helpers. Every encrypt and decrypt path ends in getCipher. It uses a 32-byte password as the key
 * and otherwise its SHA-256, and a 16-byte IV as is and otherwise its MD5. The deprecated Context
 * overloads first hash the app's first signing certificate with SHA-256 iterationCount times and
 * use that as the password. decrypt can check the SHA-1 of its plaintext against an expected
 * value, and each call builds its own Cipher and MessageDigest.
 */
package bratania.android.jrae;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class JrAE {

    @NonNull
    public static final String LIB_NAME = "JR Android Encrypter";
    @NonNull
    public static final String LIB_VERSION_NAME = "6.2.0";
    @NonNull
    public static final String TAG = "JRAE" + "_" + "B5D107CF" + "_" + LIB_VERSION_NAME;
    @NonNull
    public static final String UUID = "d9a18c5b-9c3d-4a9a-a985-5233f6186480";
    @NonNull
    public static final Calendar RELEASE_DATE = new GregorianCalendar(2018, Calendar.JUNE, 25);

    /**
     * Chunk size for the read loop in decrypt.
     */
    private static final int IO_BUFFER_SIZE = 8192;

    /**
     * AES-256 key length. getCipher replaces any other password length with its SHA-256, which is
     * exactly this long.
     */
    public static final int SECRET_KEY_LEN = 32;
    /**
     * AES block size and the IV length CFB8 needs. Other IV lengths are replaced by their MD5,
     * which is 16 bytes.
     */
    public static final int IV_LEN = 16;

    public static final String UTF8 = "UTF-8";
    @NonNull
    public static final String MD5 = "MD5";
    @NonNull
    public static final String SHA1 = "SHA-1";
    @NonNull
    public static final String SHA256 = "SHA-256";
    @NonNull
    public static final String SHA384 = "SHA-384";
    @NonNull
    public static final String SHA512 = "SHA-512";
    @NonNull
    public static final String SHA3_224 = "SHA3-224";
    @NonNull
    public static final String SHA3_256 = "SHA3-256";
    @NonNull
    public static final String SHA3_384 = "SHA3-384";
    @NonNull
    public static final String SHA3_512 = "SHA3-512";

    public static final int BASE2 = 2;
    public static final int BASE8 = 8;
    public static final int BASE10 = 10;
    public static final int BASE16 = 16;
    public static final int BASE32 = 32;
    public static final int BASE36 = 36;
    public static final int BASE64 = 64;

    @NonNull
    private static final String SECRET_KEY_SPEC_ALGORITHM = "AES";
    /**
     * CFB8 works as a stream cipher, so ciphertext and plaintext have equal length and no padding
     * is used.
     */
    @NonNull
    private static final String TRANSFORMATION = "AES/CFB8/NoPadding";

    /**
     * One hashing round, used by the overloads that take no iterationCount.
     */
    public static final int DEFAULT_ITERATION_COUNT = 1;

    @Deprecated
    @NonNull
    public static final byte[] encrypt(@NonNull final Context context,
                                       final int iterationCount, @NonNull final byte[] iv,
                                       @NonNull final byte[] data) {
        try {
            // The password is the signing certificate hashed with SHA-256 iterationCount times. A
            // missing algorithm is rethrown as a RuntimeException.
            return encrypt(digest(SHA256, getFirstSignature(context), iterationCount), iv, data);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @NonNull
    public static final byte[] encrypt(@NonNull final byte[] password, @NonNull final byte[] iv,
                                       @NonNull final byte[] data) {
        @SuppressWarnings("UnnecessaryLocalVariable")
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            @SuppressWarnings("UnnecessaryLocalVariable") final OutputStream os =
                    new CipherOutputStream(baos, getCipher(Cipher.ENCRYPT_MODE, password, iv));
            try {
                os.write(data);
            } finally {
                // Closing the cipher stream runs the cipher's final step into baos, and the result
                // is read only after this.
                os.close();
            }
            baos.close();
        } catch (final Throwable t) {
            // Any failure, checked or not, leaves as a RuntimeException wrapping the cause.
            throw new RuntimeException(t);
        }

        return baos.toByteArray();
    }

    @Deprecated
    @NonNull
    public static final byte[] decrypt(@NonNull final Context context,
                                       final int iterationCount, @NonNull final byte[] iv,
                                       @NonNull final byte[] in, @Nullable final byte[] sha1) {
        try {
            // Derives the key exactly as the deprecated encrypt does, so both sides must use the
            // same iterationCount and IV for data to round-trip.
            return decrypt(digest(SHA256, getFirstSignature(context), iterationCount), iv, in, sha1);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @NonNull
    public static final byte[] decrypt(@NonNull final byte[] password, @NonNull final byte[] iv,
                                       @NonNull final byte[] in, @Nullable final byte[] sha1) {
        @SuppressWarnings("UnnecessaryLocalVariable")
        final InputStream is =
                new CipherInputStream(new ByteArrayInputStream(in), getCipher(Cipher.DECRYPT_MODE, password, iv));
        try {
            @SuppressWarnings("UnnecessaryLocalVariable")
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                @SuppressWarnings("UnnecessaryLocalVariable")
                final MessageDigest sha1Digest = MessageDigest.getInstance(SHA1);
                @SuppressWarnings("UnnecessaryLocalVariable")
                final byte[] buf = new byte[IO_BUFFER_SIZE];
                // Reads until end of stream and feeds each chunk to both the output and the
                // digest, so the hash covers exactly the plaintext returned.
                for (int n; (n = is.read(buf)) >= 0; ) {
                    baos.write(buf, 0, n);
                    sha1Digest.update(buf, 0, n);
                }

                // Without an expected hash, the plaintext is returned unchecked.
                if (sha1 == null) return baos.toByteArray();
                // With an expected hash, a mismatch returns null instead of the data.
                return Arrays.equals(sha1Digest.digest(), sha1) ? baos.toByteArray() : null;
            } finally {
                baos.close();
            }
        } catch (final IOException e) {
            throw new RuntimeException(e);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // The input stream is closed in every case. An IOException from closing is
                // rethrown and replaces any exception already leaving the method.
                is.close();
            } catch (final IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @NonNull
    public static final Cipher getCipher(@NonNull final Context context, final int opmode,
                                         final int iterationCount,
                                         @NonNull final byte[] iv) {
        try {
            // Uses the same key derivation as the deprecated encrypt and decrypt, so for equal
            // iterationCount and IV the ciphers match theirs.
            return getCipher(opmode, digest(SHA256, getFirstSignature(context), iterationCount), iv);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @NonNull
    public static final Cipher getCipher(final int mode, @NonNull final byte[] password,
                                         @NonNull final byte[] iv) {
        @SuppressWarnings("UnnecessaryLocalVariable")
        final Cipher cipher;
        try {
            // A new Cipher is created per call, so a returned instance is not shared with other
            // callers.
            cipher = Cipher.getInstance(TRANSFORMATION);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (final NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }

        try {
            cipher.init(mode,
                        new SecretKeySpec(
                                password.length != SECRET_KEY_LEN ? digest(SHA256, password) : password,
                                SECRET_KEY_SPEC_ALGORITHM),
                        new IvParameterSpec(iv.length != IV_LEN ? digest(MD5, iv) : iv));
        } catch (final InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (final InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return cipher;
    }

    @NonNull
    public static final byte[] getFirstSignature(@NonNull final Context context) {
        final PackageInfo packageInfo;
        try {
            packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (final PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        // Takes the first entry of the signatures array returned for the app's own package.
        return packageInfo.signatures[0].toByteArray();
    }

    /**
     * @return a wrapped object which can be {@code byte[]} or {@code String} depending on {@code hex}.
     */
    @NonNull
    public static final Object digest(@NonNull final String algorithm,
                                      @NonNull final byte[] data, final int iterationCount,
                                      final boolean hex) throws NoSuchAlgorithmException {
        @SuppressWarnings("UnnecessaryLocalVariable")
        final MessageDigest digest = MessageDigest.getInstance(algorithm);

        @SuppressWarnings("UnnecessaryLocalVariable")
        byte[] result = data;
        // Each round hashes the previous round's output, so count 2 gives H(H(data)). A count of 0
        // or less returns the input array itself, unhashed.
        for (int n = 0; n < iterationCount; ++n) {
            digest.update(result);
            result = digest.digest();
        }

        if (hex)
            return String.format("%0" + (digest.getDigestLength() * 2) + "x", new BigInteger(1, result));

        return result;
    }

    @NonNull
    public static final byte[] digest(@NonNull final String algorithm,
                                      @NonNull final byte[] data, final int iterationCount)
            throws NoSuchAlgorithmException {
        // The cast holds because hex is false, which selects the byte array branch.
        return (byte[]) digest(algorithm, data, iterationCount, false);
    }

    @NonNull
    public static final byte[] digest(@NonNull final String algorithm, @NonNull final byte[] data)
            throws NoSuchAlgorithmException {
        return digest(algorithm, data, DEFAULT_ITERATION_COUNT);
    }

    @NonNull
    public static final String hexDigest(@NonNull final String algorithm,
                                         @NonNull final byte[] data, final int iterationCount)
            throws NoSuchAlgorithmException {
        return (String) digest(algorithm, data, iterationCount, true);
    }

    @NonNull
    public static final String hexDigest(@NonNull final String algorithm,
                                         @NonNull final byte[] data)
            throws NoSuchAlgorithmException {
        return hexDigest(algorithm, data, DEFAULT_ITERATION_COUNT);
    }

    /**
     * Returns hex string of a digest.
     */
    @NonNull
    public static final String hexDigest(@NonNull final MessageDigest digest) {
        // digest() finishes the hash and resets the MessageDigest, so the caller's accumulated
        // input is consumed.
        return String.format("%0" + (digest.getDigestLength() * 2) + "x", new BigInteger(1, digest.digest()));
    }

    /**
     * Formats the input data as fingerprint. For this, an input looks like {@code "123abc456def..."} then the result
     * will look like {@code "12:3a:bc:45:6d:ef..."}
     */
    @NonNull
    public static final String formatHexDigestAsFingerprint(@NonNull final CharSequence input) {
        final StringBuilder result = new StringBuilder(input);
        // Example: "123abc" has length 6, so it gets 2 colons, and inserting at 2 then at 5 gives
        // "12:3a:bc". Inputs shorter than 4 characters get none, and with odd length the last
        // three characters stay together, as in "12:345".
        final int numOfColonSigns = result.length() / 2 - 1;
        // Each colon inserted shifts later text by one, so position n*3-1 always falls after the
        // next pair of original characters.
        for (int n = 1; n <= numOfColonSigns; ++n) result.insert(n * 3 - 1, ':');
        return result.toString();
    }

    /**
     * Returns the digest formatted as fingerprint, i.e. it looks like "12:3a:bc:45:6d:...".
     */
    @NonNull
    public static final String hexDigestAsFingerprint(@NonNull final String algorithm,
                                                      @NonNull final byte[] data,
                                                      final int iterationCount)
            throws NoSuchAlgorithmException {
        return formatHexDigestAsFingerprint(hexDigest(algorithm, data, iterationCount));
    }

    @NonNull
    public static final String hexDigestAsFingerprint(@NonNull final String algorithm,
                                                      @NonNull final byte[] data)
            throws NoSuchAlgorithmException {
        return hexDigestAsFingerprint(algorithm, data, DEFAULT_ITERATION_COUNT);
    }

    /**
     * Returns the digest formatted as fingerprint, i.e. it looks like "12:3a:bc:45:6d:...".
     */
    @NonNull
    public static final String hexDigestAsFingerprint(@NonNull final MessageDigest digest) {
        return formatHexDigestAsFingerprint(hexDigest(digest));
    }

    public static final long crc32(@NonNull final byte[] bytes) {
        final CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        // The CRC is an unsigned 32-bit value, returned in a long so it stays non-negative.
        return crc32.getValue();
    }

    @NonNull
    public static final String hexCrc32(@NonNull final byte[] bytes) {
        // Pads to eight hex digits, so a CRC of 0x1a prints as 0000001a.
        return String.format("%08x", crc32(bytes));
    }

    private JrAE() {}

}
