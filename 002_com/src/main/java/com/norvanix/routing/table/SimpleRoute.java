/*
 * Forwards one incoming track to its outgoing tracks through a sink installed on the source track.
 * Audio outgoing tracks join the live list at once, and every packet is sent to each of them.
 * Video and other outgoing tracks wait in pendingTracks until the codec sink's removeReceiver
 * callback moves them to the live list. That callback also raises notifyRouteAdded, which drives
 * CompositeRoute's rebalance. Each packet or frame stamps lastActivity, and isActive is true for
 * 1000 ms after the last stamp.
 */
package com.norvanix.routing.table;

import com.norvanix.media.depacketizer.NullDepacketizer;
import com.norvanix.routing.logging.LogProvider;
import com.norvanix.routing.session.MediaType;
import com.norvanix.track.sink.CodecPacketSink;
import com.norvanix.track.sink.PacketSink;
import com.norvanix.track.sink.ReceiverListener;
import com.norvanix.track.sink.Resettable;
import com.norvanix.track.sink.TrackSink;
import com.norvanix.track.model.Track;
import com.norvanix.routing.media.track.stats.TrackEventListener;
import com.norvanix.routing.media.track.stats.TrackNameSupplier;
import com.norvanix.rtp.packet.RtpPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Single track route
 */
public class SimpleRoute extends AbstractRoute {

    // Timeout to detect active route
    private static final long ACTIVE_WINDOW_MS = 1000;
    private final Track track;
    /**
     * Live outgoing tracks, which the sink forwards to.
     */
    private final List<Track> tracks;
    /**
     * Outgoing tracks that wait for the next removeReceiver callback before joining tracks.
     */
    private final List<Track> pendingTracks;
    /**
     * Starts at -1, so isActive is false before any packet. Example: with lastActivity at 10000,
     * time 10500 gives 500 and the route is active; time 11000 gives 1000, which is not below
     * 1000, so it is inactive.
     */
    private long lastActivity;

    public SimpleRoute(Track track, RouteListener listener, LogProvider context) {
        super(context);
        lastActivity = -1;
        this.track = track;
        addListener(listener);
        // Copy-on-write lists let the sink iterate without the lock while routeTrack changes them.
        this.tracks = new CopyOnWriteArrayList<Track>();
        this.pendingTracks = new CopyOnWriteArrayList<Track>();
        track.getSendStats().addEventListener((TrackEventListener)this::isActive);
        if (track.getType().equals(MediaType.AUDIO)) {
            track.setSink(new PacketSink() {
                private static final int WARN_INTERVAL = 100;
                private int failedCount;
                @Override
                public String getId() {
                    return track.getId();
                }
                @Override
                public void handlePacket(final RtpPacket packet) {
                    lastActivity = System.currentTimeMillis();
                    for (Track r2 : tracks) {
                        if (r2.getTrackSink() != null) {
                            r2.getTrackSink().handlePacket(packet);
                        } else {
                            // Counts outgoing tracks with no sink and warns on every 100th
                            // failure, for example the 100th and the 200th.
                            failedCount++;
                            if (failedCount % WARN_INTERVAL == 0) {
                                log.warn("Failed to send packet " + track.getId() + "-" + track.getLabel()
                                        + " ==> " + r2.getMediaSessionId() + ":" + r2.getId());
                            }
                        }
                    }
                }
            });
        } else {
            // The codec sink receives the live list only, so pending tracks get nothing until they
            // are moved.
            track.setSink(new CodecPacketSink(track.getId(), track, tracks, new ReceiverListener() {
                @Override
                public void removeReceiver(final PacketSink receiver) {
                    log.info("Received IFrame from " + track.getId() + "-" + track.getLabel());
                    // Notif that receiver is active
                    lastActivity = System.currentTimeMillis();
                    // Notifies before the move, because CompositeRoute's listener reads this
                    // route's pending tracks to strip them from sibling routes; after the move the
                    // list would be empty.
                    notifyRouteAdded();
                    synchronized (lock) {
                        if (pendingTracks.size() > 0) {
                            log.info("Move tracks from pending, size " + pendingTracks.size());
                            final TrackNameSupplier nameSupplier = track::getLabel;
                            for (Track t : pendingTracks) {
                                TrackSink ts = t.getTrackSink();
                                if (ts != null) {
                                    ts.handleFrame(new NullDepacketizer());
                                }
                                // Update outgoing track name
                                t.getRecvStats().setNameSupplier(nameSupplier);
                            }
                            // The move happens under lock, as in routeTrack and removeTrack, so no
                            // track is added or removed between addAll and clear.
                            tracks.addAll(pendingTracks);
                            pendingTracks.clear();
                        }
                    }
                }
                @Override
                public void addReceiver(final PacketSink receiver) {
                    lastActivity = System.currentTimeMillis();
                    // Raised on every addReceiver callback, and CompositeRoute counts each one
                    // toward its rebalance interval.
                    notifyRouteRemoved();
                    if (log.isDebugEnabled() && pendingTracks.size() > 0) {
                        log.debug("Received frame, pending size " + pendingTracks.size());
                    }
                }
            }, context));
        }
    }

    @Override
    public void addTrack(Track t2, String quality) {
        // The quality argument is ignored. The source's closer is called only when a video
        // outgoing track has just become pending.
        if (routeTrack(t2)) {
            track.getCloser().close();
        }
    }

    /**
     * Route outgoing track
     * @param out outgoing track
     * @return true if keyframe request required
     */
    private boolean routeTrack(final Track out) {
        // Returns false for a duplicate or an audio track, and true only when a track is newly
        // added to pending.
        synchronized (lock) {
            if (tracks.contains(out) || pendingTracks.contains(out)) {
                // Already routing
                return false;
            } else if (track.getType().equals(MediaType.AUDIO)) {
                // Audio = go
                tracks.add(out);
                // The outgoing track's flusher calls the source track's closer, which the existing
                // comments describe as a keyframe request.
                out.setFlusher(new Resettable() {
                    @Override
                    public void reset() {
                        // Request kf
                        track.getCloser().close();
                    }
                });
            } else {
                // Video or other = must receive frame or request kfrm
                pendingTracks.add(out);
                out.setFlusher(new Resettable() {
                    @Override
                    public void reset() {
                        log.info("Received pli " + out.getMediaSessionId() + " " + out.getId()
                                + "  ==> " + track.getMediaSessionId() + " " + track.getId());
                        track.getCloser().close();
                    }
                });
                return true;
            }
        }
        // Reached only for a newly added audio track; the other branches return inside the lock.
        log.info("Add route " + track.getMediaSessionId() + " " + track.getId() + " " + track.getType() + " ==> "
                + out.getMediaSessionId() + " " + out.getId() + " " + out.getType());
        return false;
    }


    @Override
    public void removeTrack(Track track) {
        synchronized (lock) {
            tracks.remove(track);
            pendingTracks.remove(track);
        }
    }

    @Override
    public List<Track> getTracks() {
        // Get tracks clearing route
        synchronized (lock) {
            List<Track> res = new ArrayList<Track>(tracks.size() + pendingTracks.size());
            res.addAll(tracks);
            tracks.clear();
            res.addAll(pendingTracks);
            pendingTracks.clear();
            return res;
        }
    }

    @Override
    public void addTracks(List<Track> tracks) {
        // Add pendingTracks = when previous route is active
        boolean needKeyFrame = false;
        for (Track track : tracks) {
            if (routeTrack(track)) {
                needKeyFrame = true;
            }
        }
        if (needKeyFrame) {
            // this.track is the source track; the loop variable above hides it.
            this.track.getCloser().close();
        }

    }

    @Override
    public boolean isComposite() {
        return false;
    }

    @Override
    public List<Track> getPendingTracks() {
        synchronized (lock) {
            // A copy made under lock, so callers can iterate it while the route changes.
            return new ArrayList<Track>(pendingTracks);
        }
    }

    @Override
    public List<String> getRouteNames() {
        return Collections.emptyList();
    }

    @Override
    public boolean isActive() {
        return System.currentTimeMillis() - lastActivity < ACTIVE_WINDOW_MS;
    }

    @Override
    public RouteSnapshot getSnapshot() {
        // The count covers live tracks only, not pending ones. The routes list is null for a
        // single-track route.
        return new RouteSnapshotImpl(track, tracks.size(), null, isActive());
    }
}
