/*
 * Runs the mixer end to end without a network. A mixer is built from a MixerConfig, sessions are
 * added, and input is fed through onAudio or onVideo while mix() is polled for RTP packets. Audio
 * output is checked for track count, payload type and timestamp step. Video output is rebuilt into
 * Annex B from its RTP payloads, decoded to pictures, and judged by mean luma over regions of the
 * picture. Each loop sleeps so the mixer sees input arrive in real time, and each test closes its
 * decoders and the mixer at the end.
 */
package com.norvanix.media.mixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvanix.media.audiomixer.AudioMixerBase;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.rtp.depacketizer.avc.AvccDepacketizer;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.license.TestLicence;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The mixer as the REST mixer agent makes it (MixerConfig from the agent's filter, Mixer.create with the agent's
 * arguments, streams added under their session ids): two generated pictures, a dark one and a bright one, come out as
 * one H.264 picture of the mixer's size holding both.
 */
public class MixerTwoStreamsTest {
    /**
     * Size of the generated input pictures; the decoded output is checked against the mixer's
     * configured size instead.
     */
    private static final int W = 320, H = 240;

    /**
     * Builds a 4:2:0 picture: a W*H luma plane set to one value, then the chroma bytes at 128,
     * 320*240*3/2 = 115200 bytes in all. The RTP timestamp is the sync time on a 90 kHz clock,
     * e.g. 40 ms gives 3600.
     */
    private static DecoderResult flat(int luma, long sync) {
        ByteBuffer data = ByteBuffer.allocateDirect(W * H * 3 / 2);
        for (int i = 0; i < W * H; i++) {
            data.put(i, (byte) luma);
        }
        for (int i = W * H; i < W * H * 3 / 2; i++) {
            data.put(i, (byte) 128);
        }
        return new DecoderResult(data, sync * 90, sync, 2, W, H);
    }

    /** Appends the NAL units of one H.264 RTP payload (single, STAP-A or FU-A) in Annex B form. */
    private static void depacketize(byte[] p, ByteArrayOutputStream out) {
        // The low five bits of the first byte are the NAL unit type: 28 is FU-A, 24 is STAP-A, and
        // anything else is a single NAL unit.
        int type = p[0] & 0x1f;
        if (type == 28) {
            // Only the fragment with the start bit writes a start code, with a NAL header rebuilt
            // from the indicator's top three bits and the fragment header's type. Every fragment
            // then appends its data after the two header bytes.
            if ((p[1] & 0x80) != 0) {
                out.write(new byte[]{0, 0, 0, 1, (byte) ((p[0] & 0xe0) | (p[1] & 0x1f))}, 0, 5);
            }
            out.write(p, 2, p.length - 2);
        } else if (type == 24) {
            // Each aggregated unit is a 2-byte big-endian size followed by that many bytes. The
            // loop ends when fewer than two bytes are left for a size.
            for (int i = 1; i + 2 <= p.length; ) {
                int size = ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
                out.write(new byte[]{0, 0, 0, 1}, 0, 4);
                out.write(p, i + 2, size);
                i += 2 + size;
            }
        } else {
            out.write(new byte[]{0, 0, 0, 1}, 0, 4);
            out.write(p, 0, p.length);
        }
    }

    /**
     * Averages luma over columns x0 up to x1 on the middle half of the rows, reading the first
     * plane at stride w. At 240 rows that is rows 60 to 179: 120 rows times (x1 - x0) samples.
     */
    private static int meanLuma(DecoderResult frame, int x0, int x1) {
        long sum = 0;
        int w = frame.getWidth(), h = frame.getHeight();
        for (int y = h / 4; y < 3 * h / 4; y++) {
            for (int x = x0; x < x1; x++) {
                sum += frame.getData().get(y * w + x) & 0xff;
            }
        }
        return (int) (sum / ((long) (x1 - x0) * (h / 2)));
    }

    /** A mixer made as the REST mixer agent makes it: MixerConfig from the agent's filter, the agent's arguments. */
    private static Mixer createMixer(boolean audio, boolean video, boolean mcu, boolean realtime) throws Exception {
        TestLicence.install();
        MixerAgentFilter filter = new MixerAgentFilter();
        filter.setUri("mixer://test");
        filter.setLocalStreamName("mix");
        filter.setHasAudio(audio);
        filter.setHasVideo(video);
        filter.setMixerMcuAudio(mcu);
        filter.setMixerRealtime(realtime);
        MixerConfig config = new MixerConfig(filter);
        // The output codec is chosen from the config, and its rate and name are written back
        // before Mixer.create gets the config. The audio test reads the rate from the config as
        // well.
        Codec codec = AudioMixerBase.createOutputCodec(Codecs.create(null, true, CodecMode.STREAMING), config);
        config.setAudioMixerOutputSampleRate(codec.getSampleRate());
        config.setAudioMixerOutputCodec(codec.getName());
        // The callback ignores its arguments because output is taken by polling mix(). The codec's
        // payload type is used for audio and 119 for video.
        return Mixer.create(new MockMediaClient("mixer://test"), (m, time) -> { }, codec.getPt(), 119,
                audio, video, config.getMixerVideoFps(), config.isMixerMcuAudio(), config.getBackground(),
                config.getMixerLayoutClass(), config.getWatermark(), config);
    }

    /**
     * Two voices come out as one audio track: the payload type of the mixer's audio SDP, RTP timestamps 20 ms apart;
     * with MCU audio (mixer_mcu_audio) so do the root mix and the mix each stream gets without its own voice, also in
     * the realtime mixer (mixerRealtime), whose output is stereo.
     */
    @Test(timeout = 60000)
    public void twoVoicesAreMixedIntoOneAudioTrack() throws Exception {
        // Run 0 makes one root mix, run 1 adds MCU audio, and run 2 uses MCU audio in the realtime
        // mixer.
        for (int run = 0; run < 3; run++) {
            boolean mcu = run > 0;
            Mixer mixer = createMixer(true, false, mcu, run == 2);
            mixer.addMediaSession("session-a", "a", "a", false, true);
            mixer.addMediaSession("session-b", "b", "b", false, true);
            int rate = mixer.getConfig().getAudioMixerOutputSampleRate();
            Map<String, List<RtpPacket>> tracks = new HashMap<>();
            // Feeds both sessions until the root track has five packets or 100 rounds have passed.
            for (int n = 0; n < 100 && tracks.getOrDefault("ROOT", List.of()).size() < 5; n++) {
                // Each chunk is rate/25 bytes, which at two bytes a sample is rate/50 samples.
                // Both of its times advance 20 ms each round.
                mixer.onAudio("session-a", new AudioDataChunk(null, new byte[rate / 25], 20L * n, 20L * n), "a");
                mixer.onAudio("session-b", new AudioDataChunk(null, new byte[rate / 25], 20L * n, 20L * n), "b");
                // With MCU audio, mix takes the stream names and returns packets per track.
                // Without it the single list is filed under ROOT, so the loop's stop condition
                // works in both modes.
                Map<String, List<RtpPacket>> mixed = mcu ? mixer.mix(new HashSet<>(Arrays.asList("a", "b"))) : Map.of("ROOT", mixer.mix());
                mixed.forEach((track, packets) -> tracks.computeIfAbsent(track, t -> new ArrayList<>()).addAll(packets));
                // Paces the rounds at the same 20 ms in real time as the chunk times.
                Thread.sleep(20);
            }
            assertEquals("mixed audio tracks", mcu ? 3 : 1, tracks.size());
            for (List<RtpPacket> audio : tracks.values()) {
                assertTrue("mixed audio packets " + audio.size(), audio.size() >= 5);
                for (int i = 1; i < audio.size(); i++) {
                    assertEquals("audio payload type", mixer.getAudioPt(), audio.get(i).getPayloadType());
                    // Packets must be rate/50 apart in RTP time, e.g. 960 at 48000 Hz.
                    assertEquals("RTP timestamp step", rate / 50, audio.get(i).getRtpTimestamp() - audio.get(i - 1).getRtpTimestamp());
                }
            }
            mixer.close();
        }
    }

    @Test(timeout = 60000)
    public void twoStreamsAreMixedIntoOnePicture() throws Exception {
        Mixer mixer = createMixer(false, true, false, false);
        MixerConfig config = mixer.getConfig();
        mixer.addMediaSession("session-a", "dark", "dark", false, true);
        mixer.addMediaSession("session-b", "bright", "bright", false, true);

        // A separate decoder turns the mixer's H.264 back into pictures so the layout can be
        // measured.
        FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, true));
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DecoderResult last = null;
        int decoded = 0;
        long start = System.currentTimeMillis();
        // Stops after ten decoded pictures or six seconds, whichever comes first. Sync times are
        // 40 ms apart, and the 40 ms sleep keeps that pace.
        for (int n = 0; System.currentTimeMillis() - start < 6000 && decoded < 10; n++) {
            long sync = 40L * n;
            mixer.onVideo("session-a", flat(30, sync), "dark");
            mixer.onVideo("session-b", flat(220, sync), "bright");
            // Payloads are gathered as Annex B until a marker packet ends the access unit, which
            // is then decoded and the buffer cleared for the next one.
            for (RtpPacket packet : mixer.mix()) {
                assertEquals("video payload type", 119, packet.getPayloadType());
                byte[] payload = new byte[packet.getPayload().readableBytes()];
                packet.getPayload().getBytes(packet.getPayload().readerIndex(), payload);
                depacketize(payload, frame);
                if (packet.getMarker()) {
                    DecoderResult out = decoder.decode(frame.toByteArray(), packet.getTimestamp(), sync, 0, 0, FrameType.videoFrameDelta);
                    frame.reset();
                    // A null result means the decoder gave no picture for this input yet.
                    if (out != null) {
                        // Only the newest picture is held, so the previous one's reference is
                        // released before it is replaced. The last one is released after the
                        // checks.
                        if (last != null) {
                            last.decrementRef();
                        }
                        last = out;
                        decoded++;
                    }
                }
            }
            Thread.sleep(40);
        }
        assertNotNull("no mixed picture decoded", last);
        assertEquals(config.getMixerVideoWidth(), last.getWidth());
        assertEquals(config.getMixerVideoHeight(), last.getHeight());
        // the grid puts the two streams side by side, in the order they were added
        int left = meanLuma(last, last.getWidth() / 8, 3 * last.getWidth() / 8);
        int right = meanLuma(last, 5 * last.getWidth() / 8, 7 * last.getWidth() / 8);
        assertTrue("dark stream on the left, mean luma " + left, Math.abs(left - 30) < 25);
        assertTrue("bright stream on the right, mean luma " + right, Math.abs(right - 220) < 25);
        last.decrementRef();
        decoder.close();
        mixer.close();
    }

    /**
     * An RTMP publisher's H.264 with B-frames (FLV tags in decode order, each with its composition time offset; luma
     * rising 20 a picture) through the depacketizer the Flash publish uses, decoded at presentation times as the video
     * processor does, is mixed in presentation order.
     */
    @Test(timeout = 60000)
    public void bFramesOfAnRtmpStreamAreMixedInPresentationOrder() throws Exception {
        List<Integer> times = new ArrayList<>();
        List<byte[]> tags = new ArrayList<>();
        // Reads the FLV by hand. It skips the 13-byte file header and first back-pointer. Each tag
        // is then read as a type byte, a 24-bit size, a 24-bit time, four skipped bytes, the data
        // and a 4-byte back-pointer. Only video tags (type 9) are kept, with their times.
        try (DataInputStream in = new DataInputStream(MixerTwoStreamsTest.class.getResourceAsStream("/media/h264-bframes.flv"))) {
            in.skipNBytes(13);
            while (in.available() > 0) {
                int type = in.readUnsignedByte();
                byte[] data = new byte[(in.readUnsignedShort() << 8) | in.readUnsignedByte()];
                int time = (in.readUnsignedShort() << 8) | in.readUnsignedByte();
                in.skipNBytes(4);
                in.readFully(data);
                in.skipNBytes(4);
                if (type == 9) {
                    times.add(time);
                    tags.add(data);
                }
            }
        }
        Mixer mixer = createMixer(false, true, false, false);
        mixer.addMediaSession("session-a", "a", "a", false, true);
        AvccDepacketizer depacketizer = new AvccDepacketizer(new MockMediaClient("rtmp"));
        // One decoder turns the publisher's frames into pictures for the mixer, and the other
        // decodes the mixer's output.
        FFDecoder input = FFCodecFactory.createDecoder(new DecoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, true));
        FFDecoder output = FFCodecFactory.createDecoder(new DecoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, true));
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        List<Integer> lumas = new ArrayList<>();
        long start = System.currentTimeMillis();
        // The clip is replayed eight times, and each loop adds 400 ms so sync times keep rising
        // across repeats.
        for (int loop = 0; loop < 8; loop++) {
            for (int i = 0; i < tags.size(); i++) {
                long sync = loop * 400L + times.get(i);
                // Waits until the tag's sync time has passed since start, so tags arrive at their
                // own pace; a late tag does not wait.
                Thread.sleep(Math.max(0, start + sync - System.currentTimeMillis()));
                RtpPacket tag = new RtpPacket();
                tag.setBytes(tags.get(i));
                tag.setSyncTime(sync);
                // The RTP timestamp is the sync time on a 90 kHz clock, e.g. 440 ms gives 39600.
                tag.setTimestamp(sync * 90);
                depacketizer.addPacket(tag);
                // One tag can complete no frame or several, so all ready frames are drained.
                for (AbstractDepacketizer f; (f = depacketizer.nextFrame()) != null; ) {
                    // The sync time passed is the frame's decode time plus its composition offset,
                    // so pictures reach the mixer at presentation times.
                    DecoderResult picture = input.decode(f.getPayload(true), f.getTimestamp(), f.getSeqNumber() + f.getCompositionTimeOffset(), 0, 0, f.getHeader());
                    if (picture != null) {
                        mixer.onVideo("session-a", picture, "a");
                    }
                }
                for (RtpPacket packet : mixer.mix()) {
                    byte[] payload = new byte[packet.getPayload().readableBytes()];
                    packet.getPayload().getBytes(packet.getPayload().readerIndex(), payload);
                    depacketize(payload, frame);
                    if (packet.getMarker()) {
                        DecoderResult out = output.decode(frame.toByteArray(), packet.getTimestamp(), sync, 0, 0, FrameType.videoFrameDelta);
                        frame.reset();
                        if (out != null) {
                            // Only the centre band, 3/8 to 5/8 of the width, is measured.
                            lumas.add(meanLuma(out, 3 * out.getWidth() / 8, 5 * out.getWidth() / 8));
                            out.decrementRef();
                        }
                    }
                }
            }
        }
        // the source's luma rises 20 a picture, 0..180 in each loop of ten: each picture is shown once in turn (repeats
        // aside), from the first one on
        List<Integer> shown = new ArrayList<>();
        // Reduces the lumas to the pictures shown. The first must be near black (below 6), and
        // later values count only when they differ from the last kept one by more than 6, so
        // repeats drop out.
        for (int luma : lumas) {
            if (shown.isEmpty() ? luma < 6 : Math.abs(luma - shown.get(shown.size() - 1)) > 6) {
                shown.add(luma);
            }
        }
        for (int i = 1; i < shown.size(); i++) {
            int step = shown.get(i) - shown.get(i - 1);
            // Each step must rise by 15 to 25, or drop by more than 150 when the clip wraps from
            // its brightest picture back to black.
            assertTrue("pictures mixed out of order: " + shown, Math.abs(step - 20) < 6 || step < -150);
        }
        // More than 30 distinct pictures show that the mixer kept passing on new pictures through
        // the repeats.
        assertTrue("pictures mixed: " + shown, shown.size() > 30);
        input.close();
        output.close();
        mixer.close();
    }
}
