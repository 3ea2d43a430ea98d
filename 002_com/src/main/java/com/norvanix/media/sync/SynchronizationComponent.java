/*
 * Converts one stream's RTP timestamps to millisecond sync times from a sync point, which pairs a
 * time with a reference RTP timestamp, minus an adjustable offset. Packets go through
 * applyTimestamp, which records the first timestamp as the base. Sync points come from reports via
 * setSyncPoint or, without those, from forceSynchronization at the base. Until a sync point
 * exists, or after a large backward jump clears it, conversion yields -1. Each audio component
 * owns an external twin that shares its forced sync values, clock rate and resets.
 */
package com.norvanix.media.sync;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.frame.timing.DecodingState;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.media.utils.MonotonicTimestamper;
import com.norvanix.rels.RemoteEventLogger;
import com.norvanix.rels.event.SessionState;
import com.norvanix.sdk.flightrecorder.Category;
import com.norvanix.sdk.flightrecorder.IFlightRecorder;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import org.jboss.marshalling.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchronizationComponent {

    private static final String EXTERNAL_SUFFIX = "-EXTERNAL";
    private static final Logger LOG = LoggerFactory.getLogger("SynchronizationComponent");
    private final String componentId;
    private Logger log;
    /**
     * First packet's RTP timestamp, -1 until one is seen or after a reset; forced sync uses it as
     * the reference.
     */
    protected long baseTimestamp = -1;
    private long referenceTs = -1;
    private long syncPointTs = -1;
    private int clockRate = 90000;
    private long elapsedThreshold;
    private Pair<Long, Long> pendingPair;
    /**
     * Wall time of the last report-driven sync point. Forced sync leaves it at -1, which the
     * session reads as no report yet.
     */
    private long lastSyncTime = -1L;
    /**
     * Wall time of the first packet, used by the session to bridge gaps between components when
     * forcing.
     */
    private long syncTimeMillis = -1;
    private final MediaType mediaType;
    private long offset = 0;
    private MonotonicTimestamper smoother = new MonotonicTimestamper();
    private final SynchronizationComponent externalComponent;
    private IFlightRecorder recorder;
    private Stream stream = null;

    public SynchronizationComponent(String componentId, Logger log, IFlightRecorder recorder, Stream stream) {
        this.componentId = componentId;
        this.log = log;
        elapsedThreshold = Settings.RTP_ELAPSED_TIME_THRESHOLD.getValue();
        this.recorder = recorder;
        mediaType = componentId.contains("AUDIO-") ? MediaType.AUDIO : MediaType.VIDEO;
        // The twin's id contains the suffix, so it builds no twin of its own, and it still counts
        // as audio.
        if (mediaType.equals(MediaType.AUDIO) && !componentId.contains(EXTERNAL_SUFFIX)) {
            externalComponent = new SynchronizationComponent(componentId + EXTERNAL_SUFFIX, log, recorder, stream);
        } else {
            externalComponent = null;
        }
        this.stream = stream;
    }

    public synchronized boolean isSynchronized() {
        return syncPointTs > -1;
    }

    public synchronized void applyTimestamp(RtpPacket packet) {
        if (baseTimestamp == -1) {
            baseTimestamp = packet.getRtpTimestamp();
            syncTimeMillis = System.currentTimeMillis();
        }
        long timestamp = convertTimestamp(packet.getRtpTimestamp());
        if (Settings.SYNC_TIME_FORCE_NEWEST.getValue()) {
            timestamp = smoother.next(timestamp);
        }
        packet.setSyncTimestamp(timestamp);
    }

    /**
     * With sync point 10000 and a distance of 90000 ticks from the reference at 90000 Hz, elapsed
     * is 1000 ms, so an offset of -200 gives 11200.
     */
    public synchronized long convertTimestamp(long ts) {
        if (isSynchronized()) {
            final long elapsed = ClockUtils.toMillis(DecodingState.timestampDistance(ts, referenceTs), clockRate);
            // A backward distance of at least the threshold clears the sync point and the base, so
            // the next packet restarts the base and a new report or forced sync is needed.
            if (checkElapsed(elapsed)) {
                reset();
                return -1;
            }
            return syncPointTs + elapsed - offset;
        }
        return -1;
    }

    public synchronized double convertTimestampPrecise(long ts) {
        if (isSynchronized()) {
            final double elapsed = ClockUtils.toMillisExact(DecodingState.timestampDistance(ts, referenceTs), clockRate);
            if (checkElapsed((long) elapsed)) {
                reset();
                return -1;
            }
            return syncPointTs + elapsed - offset;
        }
        return -1;
    }

    /**
     * Smaller backward distances are let through; with a threshold of zero or less, every negative
     * value resets.
     */
    private boolean checkElapsed(long elapsed) {
        if (elapsed < 0 && Math.abs(elapsed) >= elapsedThreshold) {
            log.warn("Elapsed time " + elapsed + " is negative, drop synchronization");
            return true;
        }
        return false;
    }

    /**
     * An already synced component returns true unchanged, and one that has seen no packet has no
     * base and returns false. Unlike setSyncPoint, this sets no last sync time and marks no
     * smoother floor.
     */
    synchronized boolean forceSynchronization(long syncTime) {
        if (isSynchronized()) return true;
        if (baseTimestamp != -1) {
            log.info("Force synchronization, component id " + componentId);
            setSyncValues(syncTime, baseTimestamp);
            if (externalComponent != null) {
                externalComponent.setSyncValues(syncTime, baseTimestamp);
            }
            return true;
        }
        return false;
    }

    synchronized void setSyncPoint(long syncTime, long ts) {
        this.lastSyncTime = System.currentTimeMillis();
        setSyncValues(syncTime, ts);
        smoother.markFloor();
    }

    private void setSyncValues(long syncTime, long ts) {
        // Must run before the fields change, because it measures against the previous mapping.
        logTimeShift(syncTime, ts);
        syncPointTs = syncTime;
        referenceTs = ts;
    }

    public long getSyncTimeMillis() {
        return syncTimeMillis;
    }

    private void logTimeShift(long syncTime, long ts) {
        if (syncPointTs != -1) {
            final long elapsed = ClockUtils.toMillis(DecodingState.timestampDistance(ts, referenceTs), clockRate);
            // The shift is the gap between the new sync time and where the old mapping puts ts. An
            // old point of 10000 plus 500 ms elapsed is 10500, so a new time of 10650 logs 150
            // and, being over 100, raises a SYNC_SHIFT event.
            long shift = syncTime - (syncPointTs + elapsed);
            if (log.isDebugEnabled()) {
                log.debug("Synchronization " + componentId + " time shift " + shift);
            }
            if (recorder.isCategoryEnabled(Category.WCS1438))
                recorder.record("Synchronization " + componentId + " time shift " + shift);
            if (Math.abs(shift) > 100L) {
                RemoteEventLogger.getInstance().logStreamEvent(stream, SessionState.SYNC_SHIFT, componentId + " " + shift);
            }
        }
    }

    public synchronized void setClockRate(int clockRate) {
        this.clockRate = clockRate;
        if (externalComponent != null) {
            externalComponent.setClockRate(clockRate);
        }
    }

    public String getId() {
        return componentId;
    }

    /**
     * Keeps referenceTs, offset, clock rate and any pending pair.
     */
    private void reset() {
        syncPointTs = -1;
        baseTimestamp = -1;
        lastSyncTime = -1L;
        syncTimeMillis = -1;
        if (externalComponent != null) {
            externalComponent.reset();
        }
    }

    public void setBaseTimestamp(long baseTimestamp) {
        this.baseTimestamp = baseTimestamp;
    }

    public synchronized long getBaseTimestamp() {
        return baseTimestamp;
    }

    public synchronized long getReferenceTs() {
        return referenceTs;
    }

    public synchronized long getSyncPointTs() {
        return syncPointTs;
    }

    public synchronized int getClockRate() {
        return clockRate;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public synchronized boolean hasLastSyncTime() {
        return lastSyncTime > -1L;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * Only the latest pair is kept; an earlier one is overwritten.
     */
    synchronized void storePendingPair(long timestamp, long ts) {
        this.pendingPair = new Pair<>(timestamp, ts);
    }

    /**
     * A pending pair (5000, ts) with offset 500 becomes sync point 4500 at ts, and clearing it
     * means the pair is applied only once.
     */
    synchronized void applyPendingOffset(long newOffset) {
        if (pendingPair != null) {
            setSyncValues(pendingPair.getA() - newOffset, pendingPair.getB());
            pendingPair = null;
        }
    }

    /**
     * Subtracts from the offset that conversion subtracts, so a positive change makes converted
     * times later by that many milliseconds, as the audio component keeps its first sync point.
     */
    synchronized void updateOffset(long offset) {
        if (log.isDebugEnabled()) {
            log.debug("Update offset " + this.offset + " on " + offset);
        }
        smoother.markFloor();
        this.offset -= offset;
    }

    synchronized long getOffset() {
        return offset;
    }

    public SynchronizationComponent getExternalComponent() {
        return externalComponent;
    }

    @Override
    public String toString() {
        return "SynchronizationComponent{" +
                "id='" + componentId + '\'' +
                '}';
    }
}
