/*
 * Coordinates the synchronization components of a session, creating one per id on first use and
 * feeding them report pairs of report time and RTP timestamp. The first report from a non-video id
 * fixes a session offset, and video reports that arrive earlier are parked until audio syncs.
 * Audio keeps its first sync point, and later audio reports only shift the video components by the
 * measured drift. When reports are missing, synchronize forces the components onto a common base
 * time, after which new components sync on their first packet.
 */
package com.norvanix.media.sync;

import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.flightrecorder.IFlightRecorder;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class SessionSynchronizer {

    public static final String AUDIO_PREFIX = "AUDIO-";
    public static final String VIDEO_PREFIX = "VIDEO-";
    /** Milliseconds from the NTP epoch (1900) to the Unix epoch (1970): sender reports count from 1900. */
    public static final long NTP_TO_UNIX_MS = 2208988800000L;

    private static final String LOGGER_NAME = "SessionSynchronization";
    private Logger log;
    private IFlightRecorder recorder;
    private final Map<String, SynchronizationComponent> components = new HashMap<>();
    /**
     * Stays -1 until the first report from a non-video id; after that it is subtracted from every
     * report time.
     */
    private long offset = -1;
    private boolean audioSynchronized = false;
    private boolean forcedSync = false;
    private Stream stream = null;

    public SessionSynchronizer(MediaClient client, Stream stream) {
        log = client.getWCSClient().getLogger(LOGGER_NAME);
        recorder = client.getWCSClient().getFlightRecorder();
        this.stream = stream;
    }

    public synchronized SynchronizationComponent getComponent(String id) {
        SynchronizationComponent component = getOrCreateComponent(id);
        return component;
    }

    public synchronized void setStream(Stream stream) {
        this.stream = stream;
    }

    public synchronized void updateComponent(String id, long globalTs, long localTs) {
        final SynchronizationComponent component = getOrCreateComponent(id);
        // Under forced sync the report may be the component's first sight of a timestamp, so it
        // becomes the base and is synced to now before the offset step tries to convert it.
        if (forcedSync && component.getBaseTimestamp() == -1) {
            component.setBaseTimestamp(localTs);
            component.forceSynchronization(System.currentTimeMillis() + NTP_TO_UNIX_MS);
        }
        if (calculateOffset(component, globalTs, localTs)) {
            applyAudioSync(component, globalTs - offset, localTs);
        }

    }

    /** Same as {@link #updateComponent(String, long, long)}. */
    public void update(String id, long globalTs, long localTs) {
        updateComponent(id, globalTs, localTs);
    }

    /**
     * For audio with an earlier report, the external twin's prediction for localTs is compared
     * with the report. A prediction of 5000.4 against 4999 gives a change of 1 with a fraction,
     * which is ignored as rounding, while a change of 40 makes every video component's times 40 ms
     * later.
     */
    private void applyAudioSync(SynchronizationComponent component, long globalTs, long localTs) {
        if (MediaType.AUDIO.equals(component.getMediaType())) {
            if (component.hasLastSyncTime()) {
                final SynchronizationComponent externalComponent = component.getExternalComponent();
                double ts = externalComponent.convertTimestampPrecise(localTs);
                long audioSynchronizationChange = (long) ts - globalTs;
                double delta = ts % 1;
                final List<SynchronizationComponent> videoComponents = getComponentsOfType(MediaType.VIDEO);
                // With no video component the method returns before the twin is updated, so the
                // next report is still measured against the older twin point.
                if (videoComponents.isEmpty()) return;
                externalComponent.setSyncPoint(globalTs, localTs);
                for (SynchronizationComponent videoComponent : videoComponents) {
                    // skip synchronization change if audio has fractional part and change == 1ms
                    if (Math.abs(delta) > 0 && Math.abs(audioSynchronizationChange) == 1) {
                        if (log.isDebugEnabled()) {
                            log.debug("Skip audio synchronization change");
                        }
                    } else {
                        videoComponent.updateOffset(audioSynchronizationChange);
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug("calculatedAudioSynchronization " + (long) ts + " audioSynchronizationChange " + audioSynchronizationChange);
                }
            } else {
                component.setSyncPoint(globalTs, localTs);
                component.getExternalComponent().setSyncPoint(globalTs, localTs);
                audioSynchronized = true;
                final List<SynchronizationComponent> videoComponents = getComponentsOfType(MediaType.VIDEO);
                if (!videoComponents.isEmpty()) {
                    for (SynchronizationComponent videoComponent : videoComponents) {
                        videoComponent.applyPendingOffset(offset);
                    }
                }
            }
        } else {
            component.applyPendingOffset(offset);
            component.setSyncPoint(globalTs, localTs);
        }
    }

    /**
     * If localTs converts, the offset keeps the report on the component's current timeline:
     * converting to 1000 against a report of 1500 gives offset 500, so the sync point is 1000.
     * Otherwise the offset is 0. Only ids containing VIDEO- are deferred.
     */
    private boolean calculateOffset(SynchronizationComponent component, long timestamp, long ts) {
        if (offset == -1) {
            if (component.getId().contains(VIDEO_PREFIX)) {
                log.debug("Skip calculating offset based on component " + component.getId());
                component.storePendingPair(timestamp, ts);
                return false;
            }
            long rtpTs = component.convertTimestamp(ts);
            if (rtpTs == -1) {
                offset = 0;
            } else {
                offset = timestamp - rtpTs;
            }
            log.debug("Calculated offset based on component " + component.getId() + " offset " + offset);
        }
        return true;
    }

    public synchronized boolean isSynchronized() {
        for (SynchronizationComponent component : components.values()) {
            if (!component.isSynchronized()) return false;
        }
        return true;
    }

    /**
     * The first component with no packet yet ends the loop with false, and the components already
     * forced stay forced. HashMap order decides which components those are.
     */
    public synchronized boolean synchronize() {
        if (!isSynchronized()) {
            long now = getSyncBaseTime();
            for (SynchronizationComponent component : components.values()) {
                if (!component.forceSynchronization(now)) {
                    log.warn("Failed to synchronize component " + component);
                    return false;
                } else {
                    forcedSync = true;
                }
            }
        }
        return isSynchronized();
    }

    /** Same as {@link #synchronize()}. */
    public boolean forceSynchronization() {
        return synchronize();
    }

    /**
     * If some component is synced, continues from its sync point plus the gap to another
     * component's first-packet time, otherwise uses now, counted from 1900 as the reports are.
     */
    private long getSyncBaseTime() {
        // If audio is synced at 10000, its last report came at wall time 2000, and the other
        // component saw its first packet at wall time 2500, the result is 10500. With only one
        // component the gap is 0.
        long now = System.currentTimeMillis() + NTP_TO_UNIX_MS;
        for (SynchronizationComponent component : components.values()) {
            if (component.isSynchronized()) {
                long gap = 0;
                for (SynchronizationComponent second : components.values()) {
                    if (!second.getId().equals(component.getId())) {
                        gap = second.getSyncTimeMillis() - component.getLastSyncTime();
                        break;
                    }
                }
                return component.getSyncPointTs() + gap;
            }
        }
        return now;
    }

    /**
     * Duplicate media types only log a warning; both components are kept, and for video both are
     * shifted by the audio drift.
     */
    private synchronized SynchronizationComponent getOrCreateComponent(String id) {
        if (!components.containsKey(id)) {
            SynchronizationComponent component = null;
            if (forcedSync) {
                component = new FirstPacketSynchronizationComponent(id, log, recorder);
            } else {
                component = new SynchronizationComponent(id, log, recorder, stream);
            }
            if (hasComponentOfType(component.getMediaType()))
                log.warn("Session synchronization already has a component with type " + component.getMediaType());
            components.put(id, component);
        }
        return components.get(id);
    }

    private boolean hasComponentOfType(MediaType type) {
        for (SynchronizationComponent component : components.values()) {
            if (type.equals(component.getMediaType())) return true;
        }
        return false;
    }

    private List<SynchronizationComponent> getComponentsOfType(MediaType type) {
        final List<SynchronizationComponent> result = new ArrayList<>();
        for (SynchronizationComponent component : components.values()) {
            if (type.equals(component.getMediaType())) result.add(component);
        }
        return result;
    }
}
