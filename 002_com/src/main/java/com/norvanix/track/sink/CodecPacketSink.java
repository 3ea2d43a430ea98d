/*
 * Depacketizes the RTP packets of one sending track into frames and hands each frame to the track
 * sinks of its receivers. The depacketizer is built lazily on the first packet from the track's
 * receive codec, so setRecvCodec must come before handlePacket. Frame rate and key-frame
 * resolution reach the sending track's send stats through suppliers installed by the constructor,
 * and a ReceiverListener hears on each frame whether it was a key frame.
 */
package com.norvanix.track.sink;

import com.norvanix.routing.logging.LogProvider;
import com.norvanix.track.model.Track;
import com.norvanix.core.track.model.support.FpsSupplier;
import com.norvanix.core.track.model.support.ResolutionSupplier;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.DepacketizerListener;
import com.norvanix.media.depacketizer.RtpDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.H264Depacketizer;
import com.norvanix.media.rtp.vp8.Vp8Depacketizer;
import com.norvanix.media.stats.FpsMeter;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class CodecPacketSink implements PacketSink {

    private final Logger log;
    private final String id;
    private final Track track;
    /**
     * Kept by reference and read on every frame, so changes the owner makes to this list apply
     * from the next frame.
     */
    private final List<Track> receivers;
    private final ReceiverListener listener;
    private final FpsMeter rateCounter;
    /**
     * Starts as ResolutionSupplier.DEFAULT and is replaced on each key frame; the resolution
     * supplier reads it.
     */
    private VideoResolution keyFrameInfo;

    private RtpDepacketizer decoder;
    private AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Drops are counted across all receivers together and a warning is logged at every hundredth;
     * 250 drops log at drop 100 and 200.
     */
    private static final int WARN_INTERVAL = 100;
    private int frameDropCount;

    public CodecPacketSink(String id, Track track, List<Track> receivers, ReceiverListener listener,
                           LogProvider logProvider) {
        this.log = logProvider.getLogger(CodecPacketSink.class);
        this.id = id;
        this.track = track;
        this.receivers = receivers;
        this.listener = listener;
        this.rateCounter = new FpsMeter();
        keyFrameInfo = ResolutionSupplier.DEFAULT;
        // The frame-rate supplier reports the meter's rate at call time, cut to an int.
        track.getSendStats().setFpsSupplier((FpsSupplier) () -> (int) rateCounter.getRate(System.currentTimeMillis()));
        track.getSendStats().setResolutionSupplier((ResolutionSupplier) () -> keyFrameInfo);
    }

    /**
     * Only the names VP8 and H264 select a depacketizer. In both, the listener always claims a
     * pending frame and refuses NACK, so packet loss is handled by logging and closing the track
     * through its Closer, which must be set before loss can occur.
     */
    private void configureCodec(Codec receivedCodec) {
        switch (receivedCodec.getName()) {
            case "VP8":
                decoder = new Vp8Depacketizer(new MockMediaClient(id));
                decoder.setFrameListener(new DepacketizerListener() {
                    @Override
                    public boolean hasPendingFrame() {
                        return true;
                    }

                    // This sink sends no NACK; lost packets are given up on, only a PLI reaches it.
                    @Override
                    public boolean isNackSupported() {
                        return false;
                    }

                    @Override
                    public void onPacketLoss(RtcpFeedbackType feedbackType, List<Integer> missingSeqNumbers) {
                        log.info("PLI request from depacketizer " + track.getMediaSessionId() + " " + track.getId());
                        track.getCloser().close();
                    }
                });
                break;
            case "H264":
                decoder = new H264Depacketizer(new VideoCodec(), new MockMediaClient(id));
                decoder.setFrameListener(new DepacketizerListener() {
                    @Override
                    public boolean hasPendingFrame() {
                        return true;
                    }

                    // This sink sends no NACK; lost packets are given up on, only a PLI reaches it.
                    @Override
                    public boolean isNackSupported() {
                        return false;
                    }

                    @Override
                    public void onPacketLoss(RtcpFeedbackType feedbackType, List<Integer> missingSeqNumbers) {
                        log.info("PLI request from depacketizer " + track.getMediaSessionId() + " " + track.getId());
                        track.getCloser().close();
                    }
                });
                break;
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void handlePacket(RtpPacket packet) {
        // The packet's size goes into the send stats before depacketizing, so the count includes
        // packets that never complete a frame.
        started.set(true);
        track.getSendStats().onPacket(packet.getSize());
        if (null == decoder) {
            configureCodec(track.getRecvCodec());
        }
        decoder.addPacket(packet);
        AbstractDepacketizer frame = null;
        // Drains every frame the depacketizer has ready after this packet; each one is recorded by
        // the rate meter.
        while ((frame = decoder.getDepacketizer()) != null) {
            rateCounter.record(1, System.currentTimeMillis());
            for (RtpPacket framePacket : frame.getPackets()) {
                // Every packet of the frame takes the timestamp of the packet that completed it.
                framePacket.setTimestamp(packet.getTimestamp());
            }
            // A key frame updates the reported resolution and calls removeReceiver; any other
            // frame calls addReceiver. Both calls are skipped when no listener was given.
            if (FrameType.videoFrameKey.equals(frame.getHeader())) {
                keyFrameInfo = new VideoResolution(frame.getPayloadType(), frame.getClockRate());
                if (null != listener) {
                    listener.removeReceiver(this);
                }
            } else {
                if (null != listener) {
                    listener.addReceiver(this);
                }
            }
            sendFrame(frame);
        }
    }

    private void sendFrame(AbstractDepacketizer frame) {
        // Example: packets of 1200, 1200 and 400 bytes give 2800, added to each receiving track's
        // receive stats after its sink takes the frame.
        int size = 0;
        for (RtpPacket framePacket : frame.getPackets()) {
            size += framePacket.getSize();
        }
        for (Track receiver : receivers) {
            if (receiver.getTrackSink() != null) {
                receiver.getTrackSink().handleFrame(frame);
                receiver.getRecvStats().onPacket(size);
            } else {
                frameDropCount++;
                if (frameDropCount % WARN_INTERVAL == 0) {
                    log.warn("Failed to send frame " + track.getId() + "-" + track.getLabel()
                        + " ==> " + receiver.getMediaSessionId() + ":" + receiver.getId());
                }
            }
        }
    }
}
