package com.norvanix.sfu.routing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.norvanix.sfu.logging.LogProvider;
import com.norvanix.sfu.track.Track;

/**
 * Composite routing record that routes composite tracks to all its sub tracks depending on record quality
 */
public class CompositeRoutingRecord extends AbstractRoutingRecord {

    /**
     * Rebalancing of the already chosen primary runs only on every 240th readiness or change
     * event, e.g. calls 240, 480, 720.
     */
    private static final int REBALANCE_INTERVAL = 240;
    /**
     * Routing tracks
     */
    private final Track compositeTrack;

    /**
     * Routing records by rid, or by SSRC for children without one
     */
    private final Map<String, RoutingRecord> recordsById;

    /**
     * Record ready states
     */
    private final Map<RoutingRecord, Boolean> readyFlags;

    /**
     * Record receiver
     */
    private RoutingRecord primary;

    /**
     * Paused flag
     */
    private volatile boolean paused = false;

    /**
     * Rebalance call counter
     */
    private long updateCount = 0;

    /**
     * Constructor
     * @param compositeTrack source track
     * @param context log context
     */
    public CompositeRoutingRecord(Track compositeTrack, LogProvider context) {
        super(context);

        // Only group tracks have children to build sub records from.
        if (!compositeTrack.isGroup()) {
            throw new IllegalArgumentException("Can't create composite routing record with non composite track");
        }

        this.compositeTrack = compositeTrack;

        recordsById = new ConcurrentHashMap<>();
        readyFlags = new ConcurrentHashMap<>();
        // One simple sub record per child track, keyed by its rid, or by the SSRC it receives when
        // it has none; every one starts as not ready.
        for (Track subTrack : compositeTrack.getChildren()) {
            SimpleRoutingRecord subRecord = new SimpleRoutingRecord(subTrack, new RoutingListener() {
                @Override
                public void onRecordReady(RoutingRecord record) {
                    // Rebalance first so the primary may collect sinks before pending sinks are
                    // cleared elsewhere.
                    rebalance(record);
                    for (RoutingRecord r : recordsById.values()) {
                        if (r != record) {
                            // A sink waiting on this sub record is dropped from all other sub
                            // records, so it is routed from one quality only.
                            for (Track sink : record.getPendingTracks()) {
                                r.removeTrack(sink);
                            }
                        }
                    }
                    synchronized (lock) {
                        // The quality event fires once per transition to ready; the flag is reset
                        // when the sub record goes inactive.
                        if (!readyFlags.get(record)) {
                            readyFlags.put(record, true);
                            notifyQualityChanged(subTrack.getRid() != null ? subTrack.getRid() : String.valueOf(subTrack.getRtxSsrc().getSsrc()), true);
                        }
                    }
                }

                @Override
                public void onRecordChanged(RoutingRecord record) {
                    rebalance(record);
                }
            }, context);
            recordsById.put(subTrack.getRid() != null ? subTrack.getRid() : String.valueOf(subTrack.getRtxSsrc().getSsrc()), subRecord);
            readyFlags.put(subRecord, false);
        }
    }

    private void rebalance(RoutingRecord caller) {
        synchronized (lock) {
            updateCount++;
            // The first event always runs, because primary is still null.
            if (updateCount % REBALANCE_INTERVAL == 0 || primary == null) {
                if (primary == null) {
                    // The first sub record that reports becomes primary and takes over the sinks
                    // of all others.
                    primary = caller;
                    for (RoutingRecord record : recordsById.values()) {
                        if (!record.equals(primary)) {
                            List<Track> otherSinks = record.getTracks();
                            primary.addTracks(otherSinks);
                        }
                    }
                } else if (!primary.isActive()) {
                    //Get sub id for event
                    String shortId = null;
                    for (Map.Entry<String, RoutingRecord> entry : recordsById.entrySet()) {
                        if (primary.equals(entry.getValue())) {
                            shortId = entry.getKey();
                            break;
                        }
                    }
                    notifyQualityChanged(shortId, false);
                    readyFlags.put(primary, false);
                    for (RoutingRecord record : recordsById.values()) {
                        if (record.isActive()) {
                            List<Track> primarySinks = primary.getTracks();
                            primary = record;
                            primary.addTracks(primarySinks);
                            break;
                        }
                    }
                } else {
                    // With an active primary, sinks of every inactive sub record are moved to the
                    // primary.
                    for (RoutingRecord record : recordsById.values()) {
                        if (!record.isActive()) {
                            //Get sub id for event
                            String shortId = null;
                            for (Map.Entry<String, RoutingRecord> entry : recordsById.entrySet()) {
                                if (record.equals(entry.getValue())) {
                                    shortId = entry.getKey();
                                    break;
                                }
                            }
                            notifyQualityChanged(shortId, false);
                            readyFlags.put(record, false);
                            List<Track> inactiveSinks = record.getTracks();
                            primary.addTracks(inactiveSinks);
                        }
                    }
                }
            }
        }
    }

    /**
     * Add new media sink
     *
     * @param track sink to add
     * @param rid sink rid
     */
    @Override
    public void addTrack(Track track, String rid) {
        synchronized (lock) {
            RoutingRecord record;
            // Without a rid the sink goes to the first active sub record; with an unknown rid it
            // is silently ignored.
            if (rid == null) {
                record = selectRecord();
            } else {
                record = recordsById.get(rid);
            }
            if (record != null) {
                // The sink is not removed from its previous sub record here; sub records drop it
                // once the new one turns ready.
                record.addTrack(track, null);
            }
        }
    }

    /**
     * Returns the first active sub record, otherwise the last one iterated; null only when there
     * are no sub records.
     */
    private RoutingRecord selectRecord() {
        RoutingRecord selected = null;
        RoutingRecord lowest = null;
        for (RoutingRecord record : recordsById.values()) {
            lowest = record;
            if (record.isActive()) {
                selected = record;
                break;
            }
        }
        if (selected == null) {
            selected = lowest;
        }
        return selected;
    }

    /**
     * Remove media sink
     *
     * @param track sink to remove
     */
    @Override
    public void removeTrack(Track track) {
        synchronized (lock) {
            // The sink may be in any sub record, so it is removed from all of them.
            for (RoutingRecord record : recordsById.values()) {
                record.removeTrack(track);
            }
        }
    }

    /**
     * Remove and return media sinks of all sub records
     *
     * @return list of sinks
     */
    @Override
    public List<Track> getTracks() {
        List<Track> result;
        // Sub record getTracks() empties them, so this call leaves every sub record without sinks.
        synchronized (lock) {
            result = new ArrayList<>();
            for (RoutingRecord record : recordsById.values()) {
                result.addAll(record.getTracks());
            }
        }
        return result;
    }

    /**
     * Add multiple media sinks at once
     *
     * @param tracks sinks to add
     */
    @Override
    public void addTracks(List<Track> tracks) {
        // Each sink is placed separately through rid-less selection.
        for (Track track : tracks) {
            addTrack(track, null);
        }
    }

    /**
     * Check if the record is composite
     * @return true if record is composite
     */
    @Override
    public boolean isComposite() {
        return true;
    }

    /**
     * Composite record doesn't have pending sinks
     * @return null
     */
    @Override
    public List<Track> getPendingTracks() {
        return null;
    }

    /**
     * Get identifiers of record targets
     * @return list of target identifiers
     */
    @Override
    public List<String> getSubRecordIds() {
        return new ArrayList<>(recordsById.keySet());
    }

    /**
     * Check if source is active
     *
     * @return true if active
     */
    @Override
    public boolean isActive() {
        // Active when at least one sub record has seen packets recently.
        for (RoutingRecord record : recordsById.values()) {
            if (record.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pause or resume record
     *
     * @param paused flag of the record state
     */
    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
        for (RoutingRecord record : recordsById.values()) {
            record.setPaused(paused);
        }
    }

    @Override
    public RoutingSnapshot getSnapshot() {
        List<RouteTarget> targets = new ArrayList<>(recordsById.size());
        int count = 0;
        boolean active = false;
        for (Map.Entry<String, RoutingRecord> entry : recordsById.entrySet()) {
            RoutingSnapshot snapshot = entry.getValue().getSnapshot();
            if (snapshot.isActive()) {
                active = true;
            }
            // Total count is the sum of sub record route counts; pending sinks are not included.
            count += snapshot.getCount();
            targets.add(new BasicRouteTarget(entry.getKey(), snapshot.getCount(),
                    snapshot.isActive(), snapshot.getTrack().getTimeSources().getPair()));
        }
        return new BasicRoutingSnapshot(compositeTrack, count, targets, active);
    }
}
