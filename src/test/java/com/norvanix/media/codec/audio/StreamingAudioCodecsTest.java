package com.norvanix.media.codec.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.media.agent.codec.AacAgent;
import com.norvanix.media.agent.codec.NoMediaException;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.aac.AAC;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.audio.opus.OpusFactory;
import com.norvanix.media.mp4.container.AacConfig;
import com.norvanix.media.mp4.container.AvcConfig;
import com.norvanix.media.mp4.container.MediaType;
import com.norvanix.media.mp4.container.Mp4Track;
import com.norvanix.media.mp4.container.Mp4TrackEdit;
import com.norvanix.media.mp4.container.Mp4TrackSample;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The WebRTC and RTMP audio codecs over their native libraries: one second of a stereo 48 kHz sine
 * goes through encode and decode, 20 ms a call, as the codec classes are built by their factories;
 * the decoded length is right and the sine's energy survives.
 */
public class StreamingAudioCodecsTest {

    private static final int RATE = 48000;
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
                if (packet.length > 0) {
                    frames++;
                    byte[] decoded = aac.decode(packet);
                    assertEquals(1024 * 2 * 2, decoded.length);
                    out.write(decoded);
                }
            }
            // 48000 samples make 46 whole frames, less the encoder's delay
            assertTrue("frames " + frames, frames >= 44 && frames <= 46);
            // the encoder's AudioSpecificConfig begins as the one the RTP and RTMP sides announce
            byte[] config = AAC.getCodecConfig(aac);
            byte[] extradata = aac.getEncoderExtradata();
            assertEquals(config[0], extradata[0]);
            assertEquals(config[1], extradata[1]);
            assertEnergySurvives(in.toByteArray(), out.toByteArray());
        } finally {
            aac.close();
        }
    }

    @Test
    public void aacAgentStampsEachSplitFrameWithItsOwnStart() throws Exception {
        Codec aac = AACFactory.create(new AudioSettings(RATE, 2, 128000));
        aac.init();
        List<Mp4TrackSample> samples = new ArrayList<>();
        byte[] config;
        try {
            for (int p = 0; p < 50; p++) {
                byte[] packet = aac.encode(sine(p));
                if (packet.length > 0) {
                    samples.add(sample(packet));
                }
            }
            config = AAC.getCodecConfig(aac);
        } finally {
            aac.close();
        }
        AacAgent agent = new AacAgent(audioTrack(samples, config), 1, 95, new MixerAgentFilter());
        List<AudioDataChunk> chunks = new ArrayList<>();
        try {
            while (true) {
                List<AudioDataChunk> decoded = agent.decode();
                if (decoded != null) {
                    chunks.addAll(decoded);
                }
            }
        } catch (NoMediaException e) {
            agent.release();
        }
        // a 1024-sample AAC frame is cut into 20 ms frames, some decodes giving two of them
        assertTrue("chunks " + chunks.size(), chunks.size() > 40);
        for (int i = 1; i < chunks.size(); i++) {
            AudioDataChunk previous = chunks.get(i - 1);
            assertEquals("time of frame " + i, previous.sync + 20, chunks.get(i).sync);
            assertEquals("samples of frame " + i, previous.timecode + previous.data.readableBytes() / 2, chunks.get(i).timecode);
        }
    }

    private static Mp4TrackSample sample(byte[] packet) {
        return new Mp4TrackSample() {
            public ByteBuffer getByteBuffer() { return ByteBuffer.wrap(packet); }
            public long getSize() { return packet.length; }
            public void release() { }
        };
    }

    /** An audio track of raw AAC frames, 1024 samples each, with one edit from its start. */
    private static Mp4Track audioTrack(List<Mp4TrackSample> samples, byte[] config) {
        long[] durations = new long[samples.size()];
        Arrays.fill(durations, 1024);
        Mp4TrackEdit edit = new Mp4TrackEdit() {
            public long getTimeScale() { return RATE; }
            public double getSegmentDuration() { return samples.size() * 1024.0 / RATE; }
            public long getMediaTime() { return 0; }
            public double getMediaRate() { return 1; }
        };
        AacConfig aacConfig = new AacConfig() {
            public int getSamplingFrequency() { return RATE; }
            public int getChannelCount() { return 2; }
            public byte[] getConfigBytes() { return config; }
        };
        return new Mp4Track() {
            public MediaType getType() { return MediaType.AUDIO; }
            public List<Mp4TrackEdit> getEdits() { return new ArrayList<>(Collections.singletonList(edit)); }
            public long[] getSampleDurations() { return durations; }
            public List<Mp4TrackSample> getSamples() { return samples; }
            public long getTimescale2() { return RATE; }
            public AacConfig getAudioConfig() { return aacConfig; }
            public AvcConfig getVideoConfig() { return null; }
        };
    }

    /** 20 ms of a 440 Hz sine, stereo, 16-bit little-endian; packet p of a continuous tone. */
    private static byte[] sine(int p) {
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
        double ratio = power(out) / power(in);
        assertTrue("energy ratio " + ratio, ratio > 0.5 && ratio < 2);
    }

    private static double power(byte[] pcm) {
        double sum = 0;
        int n = 0;
        for (int i = pcm.length / 2; i + 1 < pcm.length; i += 2, n++) {
            short s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) s * s;
        }
        return sum / n;
    }
}
