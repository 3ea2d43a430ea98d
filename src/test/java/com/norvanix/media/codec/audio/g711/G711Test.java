package com.norvanix.media.codec.audio.g711;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.NumberUtils;

import org.junit.Test;

/**
 * G.711 through the codecs the server loads: 16-bit little-endian PCM in, one byte a sample out,
 * and back within the quantisation step of the segment.
 */
public class G711Test {

    /**
     * Includes both extremes of a 16-bit sample, where the widest segments quantise.
     */
    private static final short[] SAMPLES = {0, 1, -1, 100, -100, 1000, -1000, 8000, -8000, 32767, -32768};

    @Test
    public void ulawRoundTrip() throws CodecException {
        G711Ulaw codec = new G711Ulaw();
        byte[] encoded = codec.encode(NumberUtils.shortToByte(SAMPLES));
        assertEquals(SAMPLES.length, encoded.length);
        // silence is 0xFF in mu-law
        assertEquals((byte) 0xff, encoded[0]);
        short[] decoded = NumberUtils.byteToShort(codec.decode(encoded));
        for (int i = 0; i < SAMPLES.length; i++) {
            // The allowed error is the larger of 8 and a sixteenth of the sample, e.g. 500 at
            // 8000.
            assertTrue(SAMPLES[i] + " -> " + decoded[i], Math.abs(SAMPLES[i] - decoded[i]) <= Math.max(8, Math.abs(SAMPLES[i]) / 16));
        }
    }

    @Test
    public void alawRoundTrip() throws CodecException {
        G711Alaw codec = new G711Alaw();
        byte[] encoded = codec.encode(NumberUtils.shortToByte(SAMPLES));
        // silence is 0xD5 in A-law, and it decodes to the smallest positive step
        assertEquals((byte) 0xd5, encoded[0]);
        short[] decoded = NumberUtils.byteToShort(codec.decode(encoded));
        // Zero does not come back as zero in A-law.
        assertEquals(8, decoded[0]);
        for (int i = 0; i < SAMPLES.length; i++) {
            // A-law's step near zero is coarser, hence 16 rather than 8.
            assertTrue(SAMPLES[i] + " -> " + decoded[i], Math.abs(SAMPLES[i] - decoded[i]) <= Math.max(16, Math.abs(SAMPLES[i]) / 16));
        }
    }

    @Test
    public void encodeDropsOddTrailingByte() throws CodecException {
        // Five bytes: two whole zero samples and a lone trailing byte that is not encoded.
        byte[] pcm = {0, 0, 0, 0, 7};
        assertEquals(2, new G711Ulaw().encode(pcm).length);
        assertArrayEquals(new byte[]{(byte) 0xd5, (byte) 0xd5}, new G711Alaw().encode(pcm));
    }
}
