package com.norvanix.media.codec.audio.g711;

/**
 * ITU-T G.711 companding between 16-bit linear PCM and 8-bit A-law / mu-law. The decode tables
 * are computed once from the segment rules of the recommendation.
 */
public final class G711Algorithms {

    private static final int SIGN_BIT = 0x80;
    private static final int QUANT_MASK = 0x0f;
    private static final int SEG_SHIFT = 4;
    private static final int SEG_MASK = 0x70;

    /** mu-law bias added before segment search, and the largest 14-bit magnitude coded */
    private static final int BIAS = 0x84;
    private static final int CLIP = 8159;

    /**
     * Upper bound of each of the 8 segments: A-law works on 13-bit magnitudes, and mu-law on
     * 14-bit magnitudes with the bias added.
     */
    private static final int[] SEG_AEND = {0x1f, 0x3f, 0x7f, 0xff, 0x1ff, 0x3ff, 0x7ff, 0xfff};
    private static final int[] SEG_UEND = {0x3f, 0x7f, 0xff, 0x1ff, 0x3ff, 0x7ff, 0xfff, 0x1fff};

    private static final short[] ALAW_TO_LINEAR = new short[256];
    private static final short[] ULAW_TO_LINEAR = new short[256];

    static {
        // All 256 codes are decoded once, so decoding is a table lookup.
        for (int i = 0; i < 256; i++) {
            ALAW_TO_LINEAR[i] = (short) decodeAlaw(i);
            ULAW_TO_LINEAR[i] = (short) decodeUlaw(i);
        }
    }

    private G711Algorithms() {
    }

    private static int segment(int value, int[] table) {
        for (int i = 0; i < table.length; i++) {
            if (value <= table[i]) {
                return i;
            }
        }
        // 8 means the value is above the last bound, and the callers then emit their largest code.
        return table.length;
    }

    /**
     * @param pcm 16-bit linear sample
     * @return A-law code (even bits inverted)
     */
    public static byte linear2alaw(short pcm) {
        // Reduced to 13 bits. Negative values take the ones' complement (-value - 1), so -8 lands
        // on magnitude 0 in the negative half.
        int value = pcm >> 3;
        int mask;
        if (value >= 0) {
            // 0xd5 is the even-bit inversion 0x55 plus the sign bit, which A-law sets for
            // non-negative samples.
            mask = 0xd5;
        } else {
            mask = 0x55;
            value = -value - 1;
        }
        int seg = segment(value, SEG_AEND);
        if (seg >= 8) {
            return (byte) (0x7f ^ mask);
        }
        int aval = seg << SEG_SHIFT;
        // Segments 0 and 1 share one step size, so both shift by 1.
        if (seg < 2) {
            aval |= (value >> 1) & QUANT_MASK;
        } else {
            aval |= (value >> seg) & QUANT_MASK;
        }
        return (byte) (aval ^ mask);
    }

    /**
     * @param alaw A-law code; only its low 8 bits are used
     * @return 16-bit linear sample
     */
    public static int alaw2linear(char alaw) {
        // The mask limits the index to 0..255 even for chars above 0xff.
        return ALAW_TO_LINEAR[alaw & 0xff];
    }

    private static int decodeAlaw(int alaw) {
        alaw ^= 0x55;
        int t = (alaw & QUANT_MASK) << 4;
        int seg = (alaw & SEG_MASK) >> SEG_SHIFT;
        switch (seg) {
        case 0:
            // The added 8 places the result mid-step. In the higher segments, 0x108 is the segment
            // start 0x100 plus that half step.
            t += 8;
            break;
        case 1:
            t += 0x108;
            break;
        default:
            t += 0x108;
            t <<= seg - 1;
        }
        return (alaw & SIGN_BIT) != 0 ? t : -t;
    }

    /**
     * @param pcm 16-bit linear sample
     * @return mu-law code (all bits inverted)
     */
    public static byte linear2ulaw(short pcm) {
        // Reduced to 14 bits.
        int value = pcm >> 2;
        int mask;
        if (value < 0) {
            value = -value;
            mask = 0x7f;
        } else {
            mask = 0xff;
        }
        if (value > CLIP) {
            value = CLIP;
        }
        // BIAS is 0x84 (132) on the 16-bit scale, which is 33 on the 14-bit scale.
        value += BIAS >> 2;
        int seg = segment(value, SEG_UEND);
        // This is only reached by a clipped value: 8159 + 33 = 8192, just above the last bound
        // 0x1fff.
        if (seg >= 8) {
            return (byte) (0x7f ^ mask);
        }
        int uval = (seg << SEG_SHIFT) | ((value >> (seg + 1)) & 0xf);
        return (byte) (uval ^ mask);
    }

    /**
     * @param ulaw mu-law code; only its low 8 bits are used
     * @return 16-bit linear sample
     */
    public static int ulaw2linear(char ulaw) {
        return ULAW_TO_LINEAR[ulaw & 0xff];
    }

    private static int decodeUlaw(int ulaw) {
        // Codes are stored with all bits inverted, so they are inverted back first.
        ulaw = ~ulaw;
        int t = ((ulaw & QUANT_MASK) << 3) + BIAS;
        t <<= (ulaw & SEG_MASK) >> SEG_SHIFT;
        // The bias added when encoding is removed here, on the correct side of zero.
        return (ulaw & SIGN_BIT) != 0 ? (BIAS - t) : (t - BIAS);
    }
}
