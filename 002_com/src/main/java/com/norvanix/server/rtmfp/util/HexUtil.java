package com.norvanix.server.rtmfp.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Hex and byte helpers of the RTMFP server and its logs: hex text both ways, dumps, the 7-bit
 * variable length integers of RTMFP, number formats of the reports, and random bytes.
 */
public final class HexUtil {

    /**
     * Lower case, so every hex output of this class is lower case.
     */
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private HexUtil() {
    }

    public static String toHex(byte[] data) {
        // A null array prints as the text null instead of failing.
        return data == null ? "null" : toHex(data, 0, data.length);
    }

    /**
     * @return the hex of at most max bytes, with "..." when the data is longer
     */
    public static String toHex(byte[] data, int max) {
        if (data == null) {
            return "null";
        }
        // For example, 30 bytes with max 20 give 40 hex digits followed by "...". Exactly max
        // bytes show in full with no dots.
        return data.length <= max ? toHex(data) : toHex(data, 0, max) + "...";
    }

    private static String toHex(byte[] data, int offset, int length) {
        // Two digits per byte, high nibble first: 0xAB gives ab.
        char[] out = new char[length * 2];
        for (int i = 0; i < length; i++) {
            int b = data[offset + i] & 0xFF;
            out[2 * i] = DIGITS[b >> 4];
            out[2 * i + 1] = DIGITS[b & 0x0F];
        }
        return new String(out);
    }

    public static String toHex(byte value) {
        return toHex(new byte[]{value});
    }

    public static String toHex(short value) {
        // Big endian: 0x1234 gives 1234.
        return toHex(new byte[]{(byte) (value >> 8), (byte) value});
    }

    public static String toHex(int value) {
        // Always eight digits: -1 gives ffffffff.
        return toHex(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    public static String toHex(int[] values) {
        StringBuilder out = new StringBuilder();
        for (int value : values) {
            // Each value takes eight digits with no separator.
            out.append(toHex(value));
        }
        return out.toString();
    }

    public static String toHexString(byte[] data) {
        return toHex(data);
    }

    public static String bytesToHex(byte[] data) {
        return toHex(data);
    }

    public static String byteToHex(byte value) {
        return toHex(value);
    }

    public static String formatByte(byte value) {
        return "0x" + toHex(value);
    }

    public static String toHexPreview(byte[] data, int max) {
        return toHex(data, max);
    }

    /**
     * @return the hex of the data cut to 20 bytes, with the total length
     */
    public static String dump(byte[] data, int max) {
        // For example, 30 bytes with max 16 give [30], then 32 digits and "...".
        return data == null ? "null" : "[" + data.length + "] " + toHex(data, max);
    }

    /**
     * @return the text in lines of 64 characters
     */
    public static String dump(String text) {
        StringBuilder out = new StringBuilder();
        // The last line may be shorter. Empty text gives an empty string.
        for (int i = 0; i < text.length(); i += 64) {
            out.append(text, i, Math.min(text.length(), i + 64)).append('\n');
        }
        return out.toString();
    }

    public static String hexDump(String text) {
        // The text is encoded as UTF-8, so a non-ASCII character takes more than two digits.
        return text + "\n" + dump(toHex(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * @return the data in hex, each byte once; datagrams sent again show the same line
     */
    public static String rawFrameRepeatHex(byte[] data) {
        return toHex(data);
    }

    /**
     * Reads hex text in either case; spaces and an odd trailing digit are not allowed.
     */
    public static byte[] fromHex(String hex) {
        // An odd length is rejected before any byte is read.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd hex length " + hex.length());
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit gives -1 for anything that is not a hex digit, in either case.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex digit at " + 2 * i + " in " + hex);
            }
            // For example, "7F" or "7f" gives 0x7F.
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    public static byte[] hexToBytes(String hex) {
        return fromHex(hex);
    }

    public static byte[] decodeHex(String hex) {
        return fromHex(hex);
    }

    public static byte[] toBytes(String hex) {
        return fromHex(hex);
    }

    /**
     * The bits of the byte, most significant first; bits outside firstBit..lastBit show as '.'.
     */
    public static String bitsOf(int value, int firstBit, int lastBit) {
        StringBuilder out = new StringBuilder(8);
        // Bit 0 is the most significant bit: bitsOf(0xA0, 0, 3) gives 1010.....
        for (int bit = 0; bit < 8; bit++) {
            if (bit < firstBit || bit > lastBit) {
                out.append('.');
            } else {
                out.append((value >> (7 - bit) & 1) == 1 ? '1' : '0');
            }
        }
        return out.toString();
    }

    /**
     * Flags of an RTMFP user data chunk.
     */
    public static String describeFlags(int flags) {
        StringBuilder out = new StringBuilder(toHex((byte) flags));
        // Bits 0x40, 0x08 and 0x04 have no name and show only in the hex.
        if ((flags & 0x80) != 0) {
            out.append(" OPTIONS");
        }
        if ((flags & 0x20) != 0) {
            out.append(" WITH_BEFOREPART");
        }
        if ((flags & 0x10) != 0) {
            out.append(" WITH_AFTERPART");
        }
        if ((flags & 0x02) != 0) {
            out.append(" ABANDONMENT");
        }
        if ((flags & 0x01) != 0) {
            out.append(" END");
        }
        return out.toString();
    }

    /**
     * @return the bytes a 7-bit variable length integer (RTMFP VLU) takes
     */
    public static int varIntSize(long value) {
        // The thresholds are 2^7, 2^14 and 2^21. For example, 127 takes one byte and 128 takes
        // two. Anything from 0x200000 up counts as four bytes.
        if (value < 0x80) {
            return 1;
        } else if (value < 0x4000) {
            return 2;
        } else if (value < 0x200000) {
            return 3;
        }
        return 4;
    }

    public static int varIntLength(long value) {
        return varIntSize(value);
    }

    public static int encodedLength(long value) {
        return varIntSize(value);
    }

    /**
     * @return the hex of the value as a 7-bit variable length integer
     */
    public static String encodeInt(int value) {
        int size = varIntSize(value);
        byte[] out = new byte[size];
        for (int i = size - 1; i >= 0; i--) {
            // Seven bits per byte, filled from the last byte backwards. Every byte except the last
            // has the high bit set. For example, 300 gives 822c.
            out[i] = (byte) ((value & 0x7F) | (i == size - 1 ? 0 : 0x80));
            value >>>= 7;
        }
        return toHex(out);
    }

    public static long computeChecksum(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        // CRC-32 of the UTF-8 bytes, kept unsigned in a long.
        return crc.getValue();
    }

    /**
     * @return true when the flow signature starts with the expected one
     */
    public static boolean hasSignature(byte[] signature, byte[] expected) {
        // The arguments are swapped into the order isSignedBy takes.
        return isSignedBy(expected, signature);
    }

    /**
     * @return true when the signature starts with the prefix
     */
    public static boolean isSignedBy(byte[] prefix, byte[] signature) {
        // A null on either side gives false. An empty prefix matches any non-null signature.
        return signature != null && prefix != null && signature.length >= prefix.length
                && Arrays.equals(Arrays.copyOf(signature, prefix.length), prefix);
    }

    public static String format(double value) {
        // US symbols keep the decimal point a dot. Up to three decimals with trailing zeros
        // dropped: 2.5 gives 2.5 and 2 gives 2.
        return new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static String formatDouble(double value) {
        // Always two decimals: 2.5 gives 2.50.
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static String formatDate(Date date) {
        // Uses the JVM's time zone. A new formatter is made on each call, so none is shared
        // between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
    }

    public static String join(Collection<?> values, String separator) {
        StringBuilder out = new StringBuilder();
        for (Object value : values) {
            if (out.length() > 0) {
                out.append(separator);
            }
            out.append(value);
        }
        return out.toString();
    }

    public static String logLine(String line) {
        // Milliseconds since the epoch, then a bar, then the line.
        return System.currentTimeMillis() + "|" + line;
    }

    public static String loggerName(String name) {
        return name;
    }

    public static String prefixed(String name) {
        return name;
    }

    /**
     * The project's own hidden names are not decoded here: the result is a blank name.
     */
    public static String decode(String hidden) {
        return "";
    }

    /**
     * Source of the fixed handshake data the project keeps out of its code; it is not shipped,
     * so this reads zeros.
     */
    public static InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() {
                return 0;
            }
        };
    }

    /**
     * @return a stream of secure random bytes (nonces, handshake padding)
     */
    public static InputStream randomStream() {
        return new InputStream() {
            @Override
            public int read() {
                // One byte from 0 to 255, as InputStream.read requires. It never returns -1, so
                // the stream never ends.
                return RANDOM.nextInt(256);
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                // Each call fills exactly length bytes at the offset.
                byte[] random = new byte[length];
                RANDOM.nextBytes(random);
                System.arraycopy(random, 0, buffer, offset, length);
                return length;
            }
        };
    }

    /**
     * @return the bytes written so far, in hex
     */
    public static String toHex(ByteArrayOutputStream out) {
        // toByteArray copies, so the stream is left as it is.
        return toHex(out.toByteArray());
    }
}
