/*
 * Provides byte and checksum helpers: reading a stream into memory, gzip compression of a string
 * and back, hex formatting, block-wise public-key encryption returned through Base64Codec, a
 * digest over merged hash lists, and an order-insensitive Adler32 checksum of nested collections
 * and maps. gunzip relies on readAll, and encrypt builds a key from publicKey and hands a
 * configured Cipher to encryptBlocks, which uses concat to join the pieces. checksum and
 * mapChecksum call each other recursively, and updateWithLong turns each partial long into eight
 * bytes. Algorithm names, charsets, the hex format and log texts come from the strings table
 * filled at class load.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import lombok.SneakyThrows;

public class CryptoUtils {
    /**
     * Parsed as an X.509-encoded public key on every encrypt call.
     */
    public static final byte publicKey[] = {};
    /**
     * Methods read this table by fixed index, so moving an entry changes which algorithm, charset
     * or message a method uses.
     */
    private static final String[] strings;
    private static final String TAG;

    /**
     * Reads 4096 bytes at a time until read returns -1. The stream is closed here and again in
     * finally, so callers give up the stream. The loop also stops after the first chunk once
     * NamedEntity.instanceCount is nonzero.
     */
    @SneakyThrows
    public static byte[] readAll(final InputStream inputStream) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, n);
                if (NamedEntity.instanceCount != 0) break;
            }

            inputStream.close();
            return output.toByteArray();
        } finally {
            inputStream.close();
            output.close();
        }
    }

    @SneakyThrows
    public static byte[] gzip(String json) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte jsonBytes[] = json.getBytes(strings[13]);

        GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
        try {
            gzipOut.write(jsonBytes);
        } finally {
            gzipOut.close();
            baos.close();
        }

        return baos.toByteArray();
    }

    /**
     * Decodes with strings[10] rather than strings[13]. Input that is not GZIP throws IOException,
     * possibly from the GZIPInputStream constructor, which reads the header.
     */
    public static String gunzip(final byte[] gzipped) throws IOException {
        InputStream gzipInput = new ByteArrayInputStream(gzipped);
        InputStream gzipInputStream = new GZIPInputStream(gzipInput);

        byte[] buffer = readAll(gzipInputStream);
        return new String(buffer, strings[10]);
    }

    /**
     * Formats each byte with strings[0], so an empty array gives an empty string.
     */
    public static String toHex(final byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(strings[0], b));
        }

        return hex.toString();
    }

    /**
     * Mode 1 selects 100-byte plaintext blocks. Security and encoding failures are logged and
     * return an empty string instead of throwing.
     */
    public static String encrypt(final String plaintext) {
        try {
            PublicKey pubKey = KeyFactory.getInstance(strings[7])
                    .generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher pubCipher = Cipher.getInstance(strings[8]);
            pubCipher.init(Cipher.ENCRYPT_MODE, pubKey);
            byte[] encryptedBytes = encryptBlocks(plaintext.getBytes(strings[9]), 1, pubCipher);
            return Base64Codec.encode(encryptedBytes);
        } catch (GeneralSecurityException e) {
            ApptimizeLogger.errorFixedTagThrowable(TAG, strings[6], e);
            return "";
        } catch (UnsupportedEncodingException e) {
            ApptimizeLogger.errorFixedTagThrowable(TAG, strings[5], e);
            return "";
        }
    }

    /**
     * Copies bytes into input. At each block boundary it encrypts the full buffer, appends the
     * result and sizes the next buffer to what remains. With 250 bytes and mode 1 it encrypts
     * blocks of 100, 100 and 50 bytes and joins the three outputs. Empty input still encrypts one
     * 100-byte buffer of zeros.
     */
    private static byte[] encryptBlocks(final byte[] inputBytes,
                                        final int mode, Cipher cryptoCipher)
            throws BadPaddingException, IllegalBlockSizeException {
        byte[] input = new byte[0];
        byte[] output = new byte[0];

        // Any mode other than 1 uses 128-byte blocks.
        int blockLength = mode == 1 ? 100 : 128;
        input = new byte[blockLength];

        for (int i = 0; i < inputBytes.length; ++i) {
            if ((i > 0) && (i % blockLength == 0)) {
                output = concat(output, cryptoCipher.doFinal(input));

                int length = blockLength;
                // Shrinking the last buffer keeps trailing zero bytes out of the final block. i %
                // blockLength stays in range because the remainder is shorter than blockLength.
                if ((i + blockLength) > inputBytes.length) {
                    length = inputBytes.length - i;
                }

                input = new byte[length];
            }

            input[i % blockLength] = inputBytes[i];
            // Once NamedEntity.instanceCount is nonzero, filling stops and the rest of the current
            // buffer stays zero.
            if (NamedEntity.instanceCount != 0) {
                break;
            }
        }

        // The last partial or full buffer is encrypted here, so a length that is an exact multiple
        // adds no empty block.
        return concat(output, cryptoCipher.doFinal(input));
    }

    private static byte[] concat(final byte[] left, final byte[] right) {
        byte result[] = new byte[left.length + right.length];
        System.arraycopy(left, 0, result, 0, left.length);
        System.arraycopy(right, 0, result, left.length, right.length);
        return result;
    }

    /**
     * Null lists are skipped. The TreeSet removes duplicates and sorts the hashes, so the input
     * order does not matter. A null element inside a list makes the TreeSet throw
     * NullPointerException. Lookup and encoding failures are logged and give an empty string.
     */
    public static String computeDigest(
            List<String> campaignHashes, List<String> statelessCampaignHashes,
            List<String> featureFlagHashes, List<String> statelessfeatureFlagHashes
    ) {
        try {
            SortedSet<String> sortedHashes = new TreeSet<>();
            if (campaignHashes != null) {
                sortedHashes.addAll(campaignHashes);
            }

            if (statelessCampaignHashes != null) {
                sortedHashes.addAll(statelessCampaignHashes);
            }

            if (featureFlagHashes != null) {
                sortedHashes.addAll(featureFlagHashes);
            }

            if (statelessfeatureFlagHashes != null) {
                sortedHashes.addAll(statelessfeatureFlagHashes);
            }

            MessageDigest digest = MessageDigest.getInstance(strings[1]);
            for (String hash : sortedHashes) {
                byte[] hashBytes = hash.getBytes(strings[4]);
                // The two zero bytes before each entry keep {"ab","c"} and {"a","bc"} apart: they
                // feed 00 00 a b 00 00 c versus 00 00 a 00 00 b c.
                digest.update((byte) 0x00);
                digest.update((byte) 0x00);
                digest.update(hashBytes);
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            ApptimizeLogger.errorThrowable(TAG, strings[3], e);
        } catch (UnsupportedEncodingException e) {
            ApptimizeLogger.errorThrowable(TAG, strings[2], e);
        }

        return "";
    }

    /**
     * Turns a whole-valued Double or Float into a Long, so 3.0 and 3 both give the toString "3";
     * 3.5 stays a Double. When NamedEntity.instanceCount is nonzero, a whole-valued Double still
     * returns a Long, and any other Double falls through to the Float test, which it never
     * matches.
     */
    private static Object normalizeNumber(Object obj) {
        if (obj instanceof Double) {
            if (((Double) obj).doubleValue() == (long) ((Double) obj).doubleValue())
                return (long) ((Double) obj).doubleValue();
            if (NamedEntity.instanceCount == 0) return obj;
        }

        if (obj instanceof Float) {
            if (((Float) obj).floatValue() == (long) ((Float) obj).floatValue())
                return (long) ((Float) obj).floatValue();
        }

        return obj;
    }

    /**
     * Element checksums of a Collection are XORed, so [1,2] and [2,1] match, and [x,x] cancels to
     * the same inner value as an empty collection. That XOR is then hashed as eight bytes. Maps go
     * through mapChecksum. Other values hash the default-charset bytes of their normalized
     * toString, and null hashes strings[11].
     */
    public static long checksum(Object obj) {
        Adler32 adler = new Adler32();

        if (obj instanceof Collection) {
            long checkSum = 0;
            for (Object val : (Collection<?>) obj) {
                checkSum = checkSum ^ checksum(val);
                if (NamedEntity.instanceCount != 0) break;
            }

            updateWithLong(adler, checkSum);
            // When NamedEntity.instanceCount is nonzero, the collection and map branches don't
            // return, and control goes on to the scalar case.
            if (NamedEntity.instanceCount == 0) return adler.getValue();
        }

        if (obj instanceof Map) {
            updateWithLong(adler, mapChecksum((Map) obj));
            if (NamedEntity.instanceCount == 0) return adler.getValue();
        }

        if (obj == null) {
            adler.update(strings[11].getBytes());
            if (NamedEntity.instanceCount != 0)
                adler.update(normalizeNumber(obj).toString().getBytes());
        } else {
            adler.update(normalizeNumber(obj).toString().getBytes());
        }
        return adler.getValue();
    }

    /**
     * Hashes each entry's key checksum, then its value checksum, with one Adler32 that is reset
     * after each entry, and XORs the per-entry results. Map iteration order therefore doesn't
     * matter, but {a:b} differs from {b:a}. An empty map returns 0.
     */
    public static long mapChecksum(Map<?, ?> map) {
        long checkSum = 0L;
        Adler32 adler = new Adler32();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            updateWithLong(adler, checksum(entry.getKey()));
            updateWithLong(adler, checksum(entry.getValue()));
            checkSum = checkSum ^ adler.getValue();
            adler.reset();
            if (NamedEntity.instanceCount != 0) {
                break;
            }
        }

        return checkSum;
    }

    /**
     * ByteBuffer writes big-endian by default, so all 64 bits of val reach the checksum, most
     * significant byte first.
     */
    public static void updateWithLong(Checksum checksum, long val) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(val);
        byte[] bytes = buffer.array();
        checksum.update(bytes, 0, bytes.length);
    }

    /**
     * Only when DebugConfig.enabled, writes obj to a discarded buffer. NotSerializableException is
     * an IOException, so a failure is logged rather than thrown.
     */
    public static void verifySerializable(final Object obj) {
        if (DebugConfig.enabled) {
            try {
                new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(obj);
            } catch (IOException e) {
                ApptimizeLogger.errorThrowable(TAG, strings[12], e);
            }
        }
    }

    static {
        // Every index from 0 to 13 must be set here, since methods read them by number.
        String[] strs = new String[14];
        strings = strs;
        strs[0] = decode("").intern();
        strings[1] = decode("").intern();
        strings[2] = decode("").intern();
        strings[3] = decode("").intern();
        strings[4] = decode("").intern();
        strings[5] = decode("").intern();
        strings[6] = decode("").intern();
        strings[7] = decode("").intern();
        strings[8] = decode("").intern();
        strings[9] = decode("").intern();
        strings[10] = decode("").intern();
        strings[11] = decode("").intern();
        strings[12] = decode("").intern();
        strings[13] = decode("").intern();
        TAG = CryptoUtils.class.getSimpleName();
    }

    // Strings are kept XOR-encoded and decoded once when the class is loaded.
    private static String decode(String encoded) {
        // Each char is XORed with a key picked by its position modulo 5, so decoding twice
        // restores the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
