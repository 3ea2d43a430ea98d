/*
 * Replays captured RTP sessions through a jitter-buffer and synchronizer pipeline and asserts that
 * audio and video timestamps stay less than maxSkewMs apart. For each entry in pcapFileNames the
 * test builds a fresh PcapStream from one shared config and a fresh SyncHandler. It then starts
 * the stream's serving thread and joins it, so every callback has finished before the assertion
 * runs. The handler routes RTP packets into per-track JitterBuffers and feeds RTCP sender reports
 * to a shared SessionSynchronizer. It drains ready packets through Opus loss and timing correction
 * or through H.264 depacketization, updating the latest timestamp per track and the static
 * maxObservedSkew.
 */
package com.norvanix.media.test.avsync;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.opus.OpusFactory;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.RtpDepacketizer;
import com.norvanix.media.frame.video.H264Depacketizer;
import com.norvanix.media.jitter.BufferStatus;
import com.norvanix.media.jitter.JitterBuffer;
import com.norvanix.media.jitter.PacketLossDetector;
import com.norvanix.media.jitter.PacketTimeCorrector;
import com.norvanix.media.sync.SessionSynchronizer;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.remote.pcap.PcapStream;
import com.norvanix.server.remote.pcap.StreamHandler;
import com.norvanix.server.remote.pcap.config.PcapStreamConfig;
import com.norvanix.server.remote.pcap.config.PcapStreamConfigReader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class AvSyncTest {

    private static final String testName = "test";

    /**
     * mediaDir ends with a slash, so configPath names a "config" entry inside the media directory.
     */
    private static final String mediaDir = Config.getFullPath(Settings.MEDIA_DIR.getValue() + "/");
    private static final String configPath = mediaDir + "config";

    /**
     * Each file name pairs an audio state with a video state (in time, late, never), and the nine
     * constants cover every pairing.
     */
    private static final String audioInTimeVideoInTime = "Audio in time_Video in time.pcap";
    private static final String audioInTimeVideoLate = "Audio in time_Video Late.pcap";
    private static final String audioInTimeVideoNever = "Audio in time_Video Never.pcap";

    private static final String audioLateVideoInTime = "Audio Late_Video in time.pcap";
    private static final String audioLateVideoLate = "Audio Late_Video Late.pcap";
    private static final String audioLateVideoNever = "Audio Late_Video Never.pcap";

    private static final String audioNeverVideoInTime = "Audio Never_Video in time.pcap";
    private static final String audioNeverVideoLate = "Audio Never_Video Late.pcap";
    private static final String audioNeverVideoNever = "Audio Never_Video Never.pcap";

    /**
     * Filled by the constructor in audio-major order; it is an instance field, so each JUnit test
     * instance builds its own list.
     */
    private final List<String> pcapFileNames = new ArrayList<>();

    private static final String audioTrackId = "AUDIO-1";
    private static final String videoTrackId = "VIDEO-2";

    /**
     * Buffer sizes are read from Settings once, at class load, and become the maximum of each
     * JitterBuffer and, for audio, also its minimum.
     */
    private static final int videoBufferSize = Settings.VIDEO_INCOMING_BUFFER_SIZE.getValue().intValue();
    private static final int audioBufferSize = Settings.AUDIO_INCOMING_BUFFER_SIZE.getValue().intValue();
    private static final int audioMinBufferSize = Settings.AUDIO_INCOMING_MIN_BUFFER_SIZE.getValue().intValue();
    /**
     * The bound is in milliseconds; timestamp differences are converted from sampleRate ticks
     * to milliseconds before that comparison.
     */
    private static final int maxSkewMs = 400;
    private static final int sampleRate = 48000;

    /**
     * Static and only ever raised by recordSkew, so it holds the largest skew across all handlers
     * and loop iterations, and each assertion checks the worst value seen so far.
     */
    private static long maxObservedSkew = 0;

    public AvSyncTest() {
        pcapFileNames.add(audioInTimeVideoInTime);
        pcapFileNames.add(audioInTimeVideoLate);
        pcapFileNames.add(audioInTimeVideoNever);

        pcapFileNames.add(audioLateVideoInTime);
        pcapFileNames.add(audioLateVideoLate);
        pcapFileNames.add(audioLateVideoNever);

        pcapFileNames.add(audioNeverVideoInTime);
        pcapFileNames.add(audioNeverVideoLate);
        pcapFileNames.add(audioNeverVideoNever);
    }

    @Test
    public void testAvSync() throws Exception {
        // The config is read once and reused for every PcapStream created in the loop.
        PcapStreamConfig config = PcapStreamConfigReader.readConfig(Config.getFullPath(configPath));

        for (String pcapFileName : pcapFileNames) {
            PcapStream pcapStream = new PcapStream(config);
            SyncHandler handler = new SyncHandler();

            Thread streamThread = pcapStream.createServingThread(handler);

            // Starting and then joining blocks until the handler has received every callback, so
            // the assertion reads the final maxObservedSkew for this run.
            streamThread.start();
            streamThread.join();

            // The comparison is strict, so a skew of exactly 400 ms fails.
            Assert.assertTrue(maxObservedSkew < maxSkewMs);
        }
    }

    /**
     * Receives callbacks from the PcapStream serving thread; its fields are created with the
     * handler, so only the static maxObservedSkew carries over between files.
     */
    private static class SyncHandler implements StreamHandler {

        private MediaClient client = new MockMediaClient(testName);
        /**
         * Both jitter buffers report into this synchronizer, and RTCP sender reports update its
         * per-track components; its isSynchronized result decides whether a full buffer is drained
         * or trimmed.
         */
        private SessionSynchronizer sender = new SessionSynchronizer(client, null);
        private JitterBuffer audioBuffer = new JitterBuffer(sender, audioMinBufferSize, audioBufferSize,
                5, audioTrackId);
        /**
         * Video uses a minimum size of 0, while audio uses the configured minimum.
         */
        private JitterBuffer videoBuffer = new JitterBuffer(sender, 0, videoBufferSize,
                5, videoTrackId);

        private PacketLossDetector plDetector = new PacketLossDetector(LoggerFactory.getLogger("plDetector"));
        private PacketTimeCorrector ptCorrector = new PacketTimeCorrector(LoggerFactory.getLogger("ptCorrector"));
        private RtpDepacketizer videoDepacketizer = new H264Depacketizer(new VideoCodec(), client);

        /**
         * Zero means no timestamp has been seen yet, and recordSkew skips its check until both
         * values are non-zero.
         */
        private long audioTimestamp = 0;
        private long videoTimestamp = 0;

        /**
         * Set on the first audio drain so that codec setup runs once per handler.
         */
        private boolean opusInitialized = false;

        @Override
        public void onAudio(RtpPacket header) {
            processMedia(audioTrackId, audioBuffer, header);
        }

        @Override
        public void onAudioRtcp(RtcpCompound rtcpCompound) {
            processRtcp(rtcpCompound, audioTrackId);
        }

        @Override
        public void onVideo(RtpPacket header) {
            processMedia(videoTrackId, videoBuffer, header);

        }

        @Override
        public void onVideoRtcp(RtcpCompound rtcpCompound) {
            processRtcp(rtcpCompound, videoTrackId);

        }

        /**
         * Failure and end of stream are ignored; the test detects completion by the serving thread
         * ending.
         */
        @Override
        public void onFailed(String cause) {

        }

        @Override
        public void onEOFReached() {

        }

        /**
         * Only sender reports are used, and other RTCP packet types in the compound fall through
         * the switch. Each report maps a wall-clock time in milliseconds to an RTP timestamp for
         * the given track.
         */
        private void processRtcp(RtcpCompound rtcpCompound, String trackId) {
            List<RtcpPacket> packets = rtcpCompound.getPackets();
            for (RtcpPacket packet : packets) {
                switch (packet.getPacketType()) {
                    case SENDER_REPORT: {
                        RtcpSenderReport2 senderReport = (RtcpSenderReport2) packet;
                        long rtpTime = senderReport.getRtpTimestamp();

                        // For example, 12 NTP seconds and 345 ms give ntpTime 12 * 1000 + 345 =
                        // 12345.
                        long sec = senderReport.getNtpSeconds() * 1000L;
                        long ntpTs = senderReport.getNtpMilliseconds();

                        long ntpTime = sec + ntpTs;
                        sender.updateComponent(trackId, ntpTime, rtpTime);
                        break;
                    }
                }
            }
        }

        /**
         * A READY status drains the buffer. A FULL status drains it once the synchronizer reports
         * sync and otherwise drops the first two packets. Any other status leaves the packet
         * buffered.
         */
        private void processMedia(final String trackId, JitterBuffer jitterBuffer, RtpPacket packet) {
            BufferStatus status = jitterBuffer.offer(packet);
            switch (status) {
                case READY: {
                    drainBuffer(trackId, jitterBuffer);
                    break;
                }
                case FULL: {
                    if (sender.isSynchronized()) {
                        drainBuffer(trackId, jitterBuffer);
                    } else {
                        jitterBuffer.dropFirst(2); //fill sync buffer, but skip packets
                    }
                    break;
                }
                default:
            }
        }

        /**
         * Polls packets until the buffer is empty or, for audio, until loss detection returns a
         * negative count; audio and video take separate paths that each end in recordSkew.
         */
        private void drainBuffer(String trackId, JitterBuffer buffer) {
            if (trackId.equals(audioTrackId)) {
                // On the first drain a new Opus codec is attached to both the loss detector and
                // the time corrector after they are reset. The audio component's clock rate is
                // also set to sampleRate, the same rate recordSkew uses for its conversion to
                // milliseconds.
                if (!opusInitialized) {
                    Codec codec = OpusFactory.newOpusCodec();
                    plDetector.reset();
                    plDetector.setCodec(codec);
                    ptCorrector.reset();
                    ptCorrector.setCodec(codec);
                    sender.getComponent(audioTrackId).setClockRate(sampleRate);

                    opusInitialized = true;
                }

                for (RtpPacket p = buffer.poll(); p != null; p = buffer.poll()) {
                    // A negative count stops draining. The current packet has already been removed
                    // by poll and is not passed on, while later packets stay in the buffer for the
                    // next drain.
                    if (plDetector.countLostPackets(p) < 0) {
                        break;
                    }
                    // The packet time from the detector is set before addPacket so that the
                    // corrector applies the value for this packet.
                    ptCorrector.setPacketTime(plDetector.getPacketTime());
                    ptCorrector.addPacket(p);
                    // The corrector may release zero or several packets per input; each released
                    // timestamp becomes the current audio time and is checked against the latest
                    // video time.
                    for (RtpPacket audioPkt = ptCorrector.pollPacket(); audioPkt != null; audioPkt = ptCorrector.pollPacket()) {
                        audioTimestamp = audioPkt.getTimestamp();
                        recordSkew();
                    }
                }
            } else {
                for (RtpPacket p = buffer.poll(); p != null; p = buffer.poll()) {
                    // Each polled packet goes to the depacketizer; one packet may complete no
                    // frame or several, and each completed frame triggers a skew check.
                    videoDepacketizer.addPacket(p);
                    AbstractDepacketizer frame;
                    while ((frame = videoDepacketizer.getDepacketizer()) != null) {
                        // The video side stores the RTP timestamp of the packet that completed the
                        // frame, taken from the 90 kHz video clock to sampleRate ticks, in
                        // videoTimestamp, and that value is compared with the audio RTP timestamp.
                        videoTimestamp = p.getTimestamp() * sampleRate / 90000;
                        recordSkew();
                    }
                }
            }
        }

        // Keeps the largest gap seen between the latest audio and video timestamps
        private void recordSkew() {
            if (audioTimestamp == 0 || videoTimestamp == 0) {
                return;
            }
            // For example, audio 96000 and video 91200 ticks differ by 4800, and 4800 * 1000 /
            // 48000 = 100 ms; integer division truncates any remainder.
            long skew = Math.abs(videoTimestamp - audioTimestamp) * 1000L / sampleRate;
            if (skew > maxObservedSkew) {
                maxObservedSkew = skew;
            }
        }
    }
}
