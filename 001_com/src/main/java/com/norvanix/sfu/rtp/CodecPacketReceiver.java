/*
 * Reassembles the RTP packets of one incoming track into media frames and forwards each frame to
 * the sinks of a list of destination tracks. The first packet creates an H264 or VP8 depacketizer
 * from the track's negotiated codec; every packet is fed to it, and all frames it completes are
 * drained. Each frame is counted by a frame-rate meter, and key frames update the stored
 * resolution. Both values are read back through providers registered on the track's time sources.
 * Key frames call subscribe on the handler and other frames call unsubscribe; while the handler
 * reports active, frames are not delivered.
 */
package com.norvanix.sfu.rtp;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.DepacketizerListener;
import com.norvanix.media.depacketizer.RtpDepacketizer;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.H264Depacketizer;
import com.norvanix.media.rtp.vp8.Vp8Depacketizer;
import com.norvanix.media.stats.FpsMeter;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.video.VideoResolution;
import com.norvanix.sfu.logging.LogProvider;
import com.norvanix.sfu.track.Track;
import com.norvanix.sfu.settings.DefaultPairSupplier;
import com.norvanix.sfu.settings.IntegerProvider;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class CodecPacketReceiver implements PacketReceiver {
    private final Logger log;
    private final String name;
    private final Track track;
    private final List<Track> destinations;
    private final SubscriptionHandler subscriber;
    /**
     * Counts drained frames by wall-clock time; its rate is what the track's integer provider
     * reports.
     */
    private final FpsMeter clock;
    /**
     * Starts at the default pair value and is replaced on each key frame; the pair provider reads
     * it at query time.
     */
    private VideoResolution resolution;
    /**
     * Null until the first packet and never rebuilt after that, so a codec change later on is not
     * picked up.
     */
    private RtpDepacketizer depacketizer;

    private AtomicBoolean started = new AtomicBoolean(false);
    private static final int WARN_INTERVAL = 100;
    /**
     * Counts frames skipped because a destination had no sink, once per destination; a warning is
     * logged on each hundredth, for example the 100th and the 200th.
     */
    private int droppedFrames;

    public CodecPacketReceiver(String name, Track track, List<Track> destinations, SubscriptionHandler subscriber, LogProvider logProvider) {
        this.log = logProvider.getLogger(CodecPacketReceiver.class);
        this.name = name;
        this.track = track;
        this.destinations = destinations;
        this.subscriber = subscriber;
        this.clock = new FpsMeter();
        this.resolution = DefaultPairSupplier.DEFAULT_VALUE;
        // The lambda reads the meter when it is queried, so callers get the current rate, cast to
        // int.
        track.getTimeSources().setIntProvider((IntegerProvider) () -> (int) clock.getRate(System.currentTimeMillis()));
        track.getTimeSources().setPairProvider((DefaultPairSupplier) () -> resolution);
    }

    /**
     * Builds the depacketizer and a listener that, on packet loss, logs a PLI request and runs the
     * track's frame callback. Any codec name other than H264 or VP8 leaves the field null.
     */
    private void createDepacketizer(Codec codec) {
        switch (codec.getName()) {
            case "H264":
                depacketizer = new H264Depacketizer(new VideoCodec(), new MockMediaClient(this.name));
                depacketizer.setFrameListener(new DepacketizerListener() {
                    @Override
                    public void onPacketLoss(RtcpFeedbackType feedback, List<Integer> list) {
                        log.info("PLI request from depacketizer " + track.getSessionId() + " " + track.getId());
                        track.getFrameCallback().execute();
                    }

                    @Override
                    public boolean hasPendingFrame() {
                        return true;
                    }

                    @Override
                    public boolean isNackSupported() {
                        return false;
                    }
                });
                break;
            case "VP8":
                depacketizer = new Vp8Depacketizer(new MockMediaClient(this.name));
                depacketizer.setFrameListener(new DepacketizerListener() {
                    @Override
                    public void onPacketLoss(RtcpFeedbackType feedback, List<Integer> list) {
                        log.info("PLI request from depacketizer " + track.getSessionId() + " " + track.getId());
                        track.getFrameCallback().execute();
                    }

                    @Override
                    public boolean hasPendingFrame() {
                        return true;
                    }

                    @Override
                    public boolean isNackSupported() {
                        return false;
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void receivePacket(RtpPacket packet) {
        started.set(true);
        // The negotiated codec must be set on the track before the first packet arrives, since it
        // is read only here.
        if (depacketizer == null) createDepacketizer(track.getNegotiatedCodec());
        depacketizer.addPacket(packet);
        AbstractDepacketizer unit;
        // One packet can complete zero, one or several frames, so the queue is drained in a loop.
        while ((unit = depacketizer.pollFrame()) != null) {
            MediaFrame frame = toMediaFrame(unit);
            clock.record(1, System.currentTimeMillis());
            // Every packet of the frame gets the receive time of the packet that completed it.
            for (RtpPacket p : frame.getPackets()) {
                p.setReceiveTime(packet.getReceiveTime());
            }
            if (FrameType.videoFrameKey.equals(frame.getFrameType())) {
                resolution = new VideoResolution(frame.getWidth(), frame.getHeight());
                if (subscriber != null) subscriber.subscribe(this);
            } else {
                subscriber.unsubscribe(this);
            }
            // Returning here leaves any further completed frames in the depacketizer until the
            // next packet drains them.
            if (subscriber.isActive()) return;
            deliverFrame(frame);
        }
    }

    /**
     * The frame of the depacketizer as the routes take it: data, type, time, packets and, for a
     * video depacketizer, the resolution (held in its payload type and clock rate fields).
     */
    private static MediaFrame toMediaFrame(AbstractDepacketizer unit) {
        // The depacketizer timestamp fills both timestamp arguments.
        MediaFrame frame = new MediaFrame(unit.getData(), unit.getTimestamp(), unit.getTimestamp(), unit.getFrameType());
        frame.setResolution(unit.getPayloadType(), unit.getClockRate());
        for (RtpPacket packet : unit.getPackets()) {
            frame.addPacket(packet);
        }
        return frame;
    }

    /**
     * The same frame object goes to the sink of every destination.
     */
    private void deliverFrame(MediaFrame frame) {
        for (Track destination : destinations) {
            if (destination.getSink() != null) {
                destination.getSink().sendFrame(frame);
            } else {
                // Pre-increment makes the first warning fire on the 100th dropped frame, not the
                // first.
                if (++droppedFrames % WARN_INTERVAL == 0) {
                    log.warn("Failed to send frame " + track.getId() + "-" + track.getRid() + " ==> " + destination.getSessionId() + ":" + destination.getId());
                }
            }
        }
    }
}
