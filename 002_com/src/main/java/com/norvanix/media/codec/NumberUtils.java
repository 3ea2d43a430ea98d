package com.norvanix.media.codec;

/**
 * Conversions of 16-bit little-endian PCM (the server's raw audio format) to and from shorts,
 * ints and floats; float samples are scaled to -1..1.
 */
public final class NumberUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private NumberUtils() {
    }

    /**
     * One short per two bytes; an odd trailing byte is dropped.
     */
    public static short[] byteToShort(byte[] data) {
        short[] shorts = new short[data.length / 2];
        for (int i = 0; i < shorts.length; i++) {
            // The low byte is masked to stop sign extension. The high byte keeps its sign, so the
            // result is a signed sample. For example, bytes 0x34, 0x12 give 0x1234.
            shorts[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        }
        return shorts;
    }

    public static byte[] shortToByte(short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // The cast keeps the low byte, and the shifted value gives the high byte, which is
            // written second (little-endian).
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    /**
     * Each int is written as a 16-bit sample (its low two bytes).
     */
    public static byte[] intToByte(int[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // Ints outside -32768..32767 wrap instead of clipping.
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    public static float[] byteToFloat(byte[] data) {
        float[] floats = new float[data.length / 2];
        for (int i = 0; i < floats.length; i++) {
            // Dividing by 32768 maps -32768 to exactly -1 and 32767 to just under 1.
            floats[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8)) / 32768f;
        }
        return floats;
    }

    public static byte[] floatToByte(float[] samples) {
        return floatToByte(samples, samples.length);
    }

    /**
     * Converts the first length samples; values beyond -1..1 are clipped.
     */
    public static byte[] floatToByte(float[] samples, int length) {
        // length must not exceed samples.length.
        byte[] bytes = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            float f = samples[i];
            if (f > 1f) {
                f = 1f;
            } else if (f < -1f) {
                f = -1f;
            }
            // Scaling by 32767 (not 32768) keeps 1.0 at 32767 instead of overflowing to -32768, so
            // a byteToFloat round trip is not exact. NaN passes the clipping and rounds to 0.
            int s = Math.round(f * 32767f);
            bytes[2 * i] = (byte) s;
            bytes[2 * i + 1] = (byte) (s >> 8);
        }
        return bytes;
    }

    public static String byteArrayToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // High nibble first, in lowercase. The masks undo sign extension of negative bytes.
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }
}
