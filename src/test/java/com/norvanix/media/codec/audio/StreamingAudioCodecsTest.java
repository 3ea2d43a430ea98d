package com.norvanix.media.codec.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.aac.AAC;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.audio.opus.OpusFactory;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The WebRTC and RTMP audio codecs over their native libraries: one second of a stereo 48 kHz sine
 * goes through encode and decode, 20 ms a call, as the codec classes are built by their factories;
 * the decoded length is right and the sine's energy survives.
 */
public class StreamingAudioCodecsTest {

    private static final int RATE = 48000;
    /**
     * 960 samples a channel in 20 ms. Stereo 16-bit makes 3840 bytes a packet.
     */
    private static final int FRAME = RATE / 50;

    @Test
    public void opusRoundTripKeepsLengthAndEnergy() throws Exception {
        Codec opus = OpusFactory.newOpusCodec();
        opus.init();
        try {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int p = 0; p < 50; p++) {
                byte[] pcm = sine(p);
                byte[] packet = opus.encode(pcm);
                // Under 960 bytes, a quarter of the PCM.
                assertTrue(packet.length > 0 && packet.length < pcm.length / 4);
                byte[] decoded = opus.decode(packet);
                // one packet decodes to the 20 ms it was made of
                assertEquals(pcm.length, decoded.length);
                in.write(pcm);
                out.write(decoded);
            }
            assertEnergySurvives(in.toByteArray(), out.toByteArray());
        } finally {
            opus.close();
        }
    }

    @Test
    public void aacRoundTripKeepsLengthAndEnergy() throws Exception {
        Codec aac = AACFactory.create(new AudioSettings(RATE, 2, 128000));
        aac.init();
        try {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int frames = 0;
            for (int p = 0; p < 50; p++) {
                byte[] pcm = sine(p);
                in.write(pcm);
                // the encoder gives back a raw AAC frame once it holds 1024 samples a channel
                byte[] packet = aac.encode(pcm);
                // An empty array means the encoder is still filling a frame.
                if (packet.length > 0) {
                    frames++;
                    byte[] decoded = aac.decode(packet);
                    // 1024 samples, 2 channels, 2 bytes each: 4096 bytes a decoded frame.
                    assertEquals(1024 * 2 * 2, decoded.length);
                    out.write(decoded);
                }
            }
            // 48000 samples make 46 whole frames, less the encoder's delay
            assertTrue("frames " + frames, frames >= 44 && frames <= 46);
            // the encoder's AudioSpecificConfig begins as the one the RTP and RTMP sides announce
            byte[] config = AAC.getCodecConfig(aac);
            byte[] extradata = aac.getEncoderExtradata();
            // Only the two leading bytes must match.
            assertEquals(config[0], extradata[0]);
            assertEquals(config[1], extradata[1]);
            assertEnergySurvives(in.toByteArray(), out.toByteArray());
        } finally {
            aac.close();
        }
    }

    /** 20 ms of a 440 Hz sine, stereo, 16-bit little-endian; packet p of a continuous tone. */
    private static byte[] sine(int p) {
        // Four bytes per sample instant: two channels of 16 bits, each carrying the same value.
        byte[] pcm = new byte[FRAME * 4];
        for (int i = 0; i < FRAME; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (p * FRAME + i) / RATE));
            for (int c = 0; c < 2; c++) {
                pcm[4 * i + 2 * c] = (byte) s;
                pcm[4 * i + 2 * c + 1] = (byte) (s >> 8);
            }
        }
        return pcm;
    }

    /** Mean power of the second half (past the codec's start-up) within a factor of two. */
    private static void assertEnergySurvives(byte[] in, byte[] out) {
        // A mean, not a sum, because the AAC output is shorter than its input.
        double ratio = power(out) / power(in);
        assertTrue("energy ratio " + ratio, ratio > 0.5 && ratio < 2);
    }

    private static double power(byte[] pcm) {
        double sum = 0;
        int n = 0;
        // n counts only the second half's samples, the divisor of the mean.
        for (int i = pcm.length / 2; i + 1 < pcm.length; i += 2, n++) {
            short s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) s * s;
        }
        return sum / n;
    }
}
