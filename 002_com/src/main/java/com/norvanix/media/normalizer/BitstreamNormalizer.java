/*
 * Turns incoming depacketized frames into output frames that a caller drains in arrival order: a
 * subclass's process builds new frames and calls copyFrameInfo, which repairs timing on the source
 * and copies its timing fields, sequence data and orientation onto the copy before queueing it,
 * and pollFrame hands them out. The last frame timestamp, last sync value and error counter are
 * kept per instance, so each stream needs its own normalizer and frames must be fed in arrival
 * order. The config array set through setConfig is shared with subclasses, which may overwrite its
 * slots.
 */
package com.norvanix.media.normalizer;

import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.timing.DecodingState;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.header.extension.VideoOrientationExtension;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.flightrecorder.Category;
import com.norvanix.sdk.flightrecorder.IFlightRecorder;
import com.norvanix.sdk.setting.Settings;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for input stream normalizer
 */
public abstract class BitstreamNormalizer implements Normalizer {

    private static final String LOGGER_NAME = "BitstreamNormalizer";
    protected static final Logger LOG = LoggerFactory.getLogger(LOGGER_NAME);
    protected final Logger log;
    protected final MediaClient client;
    protected final IFlightRecorder flightRecorder;
    /**
     * Holds the array passed to setConfig itself, not a copy, so writes by subclasses land in the
     * caller's array too.
     */
    byte[][] configNals;
    /**
     * Running 16-bit output sequence counter, advanced once per copied frame.
     */
    protected int sequenceNumber = 1;
    protected Long lastFrameTime;
    protected Long lastSyncTime;
    /**
     * Number of back-to-back timing errors after which one pending fix is dropped and the count
     * starts again.
     */
    protected final int consecutiveTsErrorsThreshold =
            Settings.VIDEO_BITSTREAM_NORMALIZER_CONSECUTIVE_TS_ERRORS_THRESHOLD.getValue();
    protected int consecutiveTsErrors = 0;
    protected LinkedList<AbstractDepacketizer> outputQueue = new LinkedList<AbstractDepacketizer>();

    public BitstreamNormalizer(MediaClient client) {
        this.client = client;
        this.log = client.getWCSClient().getLogger(LOGGER_NAME);
        this.flightRecorder = client.getWCSClient().getFlightRecorder();
    }

    @Override
    public abstract void process(AbstractDepacketizer packet);

    @Override
    public AbstractDepacketizer pollFrame() {
        // An empty queue yields null, the same as when no frame is ready yet.
        if (outputQueue.isEmpty()) {
            return null;
        }
        return outputQueue.poll();
    }

    @Override
    public void setConfig(byte[]... configNals) {
        this.configNals = configNals;
    }

    protected void copyFrameInfo(AbstractDepacketizer target, AbstractDepacketizer source) {
        // Runs before the copies so the target receives timestamp and sequence values that may
        // already have been moved forward.
        adjustTimestamps(source);
        target.setTimestamp(source.getTimestamp());
        target.setSeqNumber(source.getSeqNumber());
        target.setPayloadType(source.getPayloadType());
        target.setClockRate(source.getClockRate());
        target.setFrameSize(source.getFrameSize());
        target.setCompositionTimeOffset(source.getCompositionTimeOffset());
        // Feeds the running counter to computeLength and masks the result to 16 bits, so a
        // returned 65536 wraps to 0.
        sequenceNumber = target.computeLength(sequenceNumber) & 0xffff;
        copyOrientation(target, source);
    }

    /*
     * Copy orientation extension from source to target depacketizer.
     */
    private void copyOrientation(AbstractDepacketizer target, AbstractDepacketizer source) {
        // Only the first source packet that carries an orientation extension is used; its
        // orientation goes to setFrameCount and to every target packet that asks for one.
        if (source.getPackets().size() > 0) {
            for (RtpPacket p : source.getPackets()) {
                if (p.hasExtension(HeaderExtensionType.VIDEO_ORIENTATION)) {
                    VideoOrientationExtension ext = (VideoOrientationExtension) p.getExtension(HeaderExtensionType.VIDEO_ORIENTATION);
                    target.setFrameCount(ext.getOrientation());
                    for (RtpPacket tp : target.getPackets()) {
                        if (tp.needsVideoOrientation()) {
                            tp.setVideoOrientation(ext);
                        }
                    }
                    break;
                }
            }
        }
    }

    // helper (fix possible timing problems of incoming frames)
    private void adjustTimestamps(AbstractDepacketizer packet) {
        // Stays zero when timing is fine, leaving the frame unchanged.
        long timingFixDelta = 0;
        // skip first frame
        if (lastFrameTime != null && lastSyncTime != null) {
            // A sync value at or below the previous one is pushed one past it, e.g. previous 100
            // and current 100 gives 100 - 100 + 1 = 1 ms, converted at a 90000 clock rate.
            if (lastSyncTime >= packet.getSeqNumber()) {
                timingFixDelta = ClockUtils.msToTicks(lastSyncTime - packet.getSeqNumber() + 1, 90000L);
                consecutiveTsErrors++;
            } else if (lastFrameTime != packet.getTimestamp() && DecodingState.isTimestampNewer(packet.getTimestamp(), lastFrameTime)) {
                // reset consecutive timestamp errors count - timestamp ok
                consecutiveTsErrors = 0;
            } else {
                // A timestamp that is equal to or older than the last one is moved past it by
                // their distance plus 90 samples.
                timingFixDelta = DecodingState.timestampDistance(packet.getTimestamp(), lastFrameTime) + 90;
                consecutiveTsErrors++;
            }
            if (Settings.ENABLE_FLIGHT_RECORDER_TEST.getValue() && flightRecorder.isCategoryEnabled(Category.WCS1438)) {
                flightRecorder.record("TEST MESSAGE");
                flightRecorder.flush();
                flightRecorder.stop();
            }
            // too many consecutive errors, stop adjusting
            if (timingFixDelta > 0 && consecutiveTsErrors >= consecutiveTsErrorsThreshold) {
                log.warn("Reached consecutive timestamp errors threshold, errors count " + consecutiveTsErrors);
                // do not adjust remote stream
                consecutiveTsErrors = 0;
                timingFixDelta = 0;
            }

            if (timingFixDelta > 0) {
                String timingProblemMsg = "Timing problem: Last received frame time " + lastFrameTime + "; syncTime - " + lastSyncTime +
                        ".\nCurrent frame time - " + packet.getTimestamp() + "; syncTime - " + packet.getSeqNumber() + "; frame type - " + packet.getHeader() +
                        "\nIncreasing on " + timingFixDelta + " samples";
                log.warn(timingProblemMsg);
                // fix timing problem by moving timestamp and sync time forward
                packet.setTimestamp(packet.getTimestamp() + timingFixDelta);
                // The sync value moves by the same shift converted back to milliseconds, keeping
                // both clocks in step.
                packet.setSeqNumber(packet.getSeqNumber() + ClockUtils.toMillis(timingFixDelta, 90000L));
                if (timingFixDelta > 1000 && flightRecorder.isCategoryEnabled(Category.WCS1438)) {
                    flightRecorder.record(timingProblemMsg);
                    flightRecorder.flush();
                    flightRecorder.stop();
                }
            }
        }
        // Stores the possibly adjusted values, so the next frame is checked against the corrected
        // timing.
        lastSyncTime = packet.getSeqNumber();
        lastFrameTime = packet.getTimestamp();

    }
}
