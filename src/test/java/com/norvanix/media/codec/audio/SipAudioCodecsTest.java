package com.norvanix.media.codec.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.g722.G722Factory;
import com.norvanix.media.codec.audio.g729ba.G729BAFactory;
import com.norvanix.media.codec.audio.speex.Speex16000;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The SIP audio codecs over their native libraries: a 20 ms stream of a sine goes through encode
 * and decode as the codec classes are built by their factories; the decoded length matches the
 * input and the sine's energy survives.
 */
public class SipAudioCodecsTest {

    @Test
    public void g729RoundTripKeepsLengthAndEnergy() throws Exception {
        // 8 kHz PCM, 20 ms a packet (two 10-byte frames)
        roundTrip(G729BAFactory.newG729BACodec(), 8000, 20);
    }

    @Test
    public void g722RoundTripKeepsLengthAndEnergy() throws Exception {
        // 16 kHz PCM (whatever the SDP clock says), 4 bits a sample at 64 kbit/s
        roundTrip(G722Factory.newG722Codec(), 16000, 160);
    }

    @Test
    public void speexJavaEngineRoundTripKeepsLengthAndEnergy() throws Exception {
        // use_speex_java_impl's codec (the JSpeex classes): 16 kHz wideband, VBR by the default policy
        roundTrip(new Speex16000(), 16000, 0);
    }

    /** encodedPacket 0: a variable bitrate, any packet well under the PCM's size. */
    private static void roundTrip(Codec codec, int rate, int encodedPacket) throws Exception {
        codec.init();
        try {
            // Samples in 20 ms: 8000 / 50 = 160, or 320 bytes of PCM. At 16 kHz it is 320 samples,
            // which at 4 bits each make G.722's 160 bytes.
            int frame = rate / 50;
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int p = 0; p < 25; p++) {
                byte[] pcm = new byte[frame * 2];
                for (int i = 0; i < frame; i++) {
                    // A 440 Hz tone of amplitude 8000. Counting p * frame + i keeps the phase
                    // continuous across packets.
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (p * frame + i) / rate));
                    // Little-endian: low byte first.
                    pcm[2 * i] = (byte) s;
                    pcm[2 * i + 1] = (byte) (s >> 8);
                }
                byte[] encoded = codec.encode(pcm);
                if (encodedPacket > 0) {
                    assertEquals(encodedPacket, encoded.length);
                } else {
                    // Variable bitrate: any packet under a quarter of the PCM, e.g. under 160
                    // bytes for 640 bytes of 16 kHz input.
                    assertTrue(encoded.length > 0 && encoded.length < pcm.length / 4);
                }
                byte[] decoded = codec.decode(encoded);
                // energy sums rather than averages, so the final ratio compares like with like
                // only because each decoded packet matches its input's length.
                assertEquals(pcm.length, decoded.length);
                in.write(pcm);
                out.write(decoded);
            }
            // the second half, past the codec's start-up
            double ratio = energy(out.toByteArray()) / energy(in.toByteArray());
            assertTrue("energy ratio " + ratio, ratio > 0.5 && ratio < 2);
        } finally {
            codec.close();
        }
    }

    private static double energy(byte[] pcm) {
        double sum = 0;
        // Starting at the half keeps i even, since each stream is a multiple of four bytes long,
        // so every pair is one whole sample.
        for (int i = pcm.length / 2; i + 1 < pcm.length; i += 2) {
            // Masking keeps the low byte's sign out of the high byte. The high byte's sign makes
            // the sample negative.
            short s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) s * s;
        }
        return sum;
    }
}
