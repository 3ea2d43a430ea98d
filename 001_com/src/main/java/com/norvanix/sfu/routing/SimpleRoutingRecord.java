/*
 * Moves RTP from one source track to its subscriber tracks by installing a receiver on the source.
 * Audio is forwarded at once to every route. Video subscribers first wait in a pending list until
 * the codec receiver reports a key frame, and are then moved into the live routes. Both lists are
 * copy-on-write, so the packet path reads them without the record lock while add, remove and drain
 * run under it. Packet and frame arrival stamp an activity time that isActive compares against a
 * one second window, and readiness and changes are reported to listeners.
 */
package com.norvanix.sfu.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.rtp.frame.FlushFrame;
import com.norvanix.sfu.logging.LogProvider;
import com.norvanix.sfu.rtp.CodecPacketReceiver;
import com.norvanix.sfu.rtp.PacketReceiver;
import com.norvanix.sfu.rtp.ReceiveAction;
import com.norvanix.sfu.rtp.RtpSink;
import com.norvanix.sfu.rtp.SubscriptionHandler;
import com.norvanix.sfu.session.MediaType;
import com.norvanix.sfu.settings.BooleanProvider;
import com.norvanix.sfu.settings.StringProvider;
import com.norvanix.sfu.track.Track;

/**
 * Simple routing record that routes packets from one source track to single or multiple sinks
 */
public class SimpleRoutingRecord extends AbstractRoutingRecord {

    /**
     * A source counts as active only if a packet or frame arrived within this many milliseconds.
     */
    private static final long ACTIVITY_TIMEOUT_MS = 1000;

    /**
     * Routing source track
     */
    private final Track source;

    /**
     * List of routing tracks
     */
    private final List<Track> routes;

    /**
     * List of pending routing tracks
     */
    private final List<Track> pendingTracks;

    /**
     * Paused status
     */
    private volatile boolean paused = false;

    /**
     * Starts at -1, so isActive is false until the first packet or frame arrives.
     */
    private long lastActivityTime = -1;

    /**
     * Constructor
     * Creates packet receiver on the source track and adds listener
     * @param source source track
     * @param listener routing record listeners
     * @param context log context
     */
    public SimpleRoutingRecord(Track source, RoutingListener listener, LogProvider context) {
        super(context);
        this.source = source;
        addListener(listener);
        routes = new CopyOnWriteArrayList<>();
        pendingTracks = new CopyOnWriteArrayList<>();
        // The source's time sources ask this record whether it is active, so they follow the same
        // one second window.
        source.getTimeSources().setBooleanProvider((BooleanProvider) this::isActive);
        if (source.getMediaType().equals(MediaType.AUDIO)) {
            source.setReceiver(new PacketReceiver() {

                private static final int LOG_INTERVAL = 100;

                // Counts sends skipped because a route has no sink; only every hundredth one is
                // logged (the 100th, 200th and so on).
                private int missingSinkCount;

                @Override
                public String getName() {
                    return source.getId();
                }

                @Override
                public void receivePacket(RtpPacket packet) {
                    // The activity time is stamped even while paused, so a paused record still
                    // reports active as long as packets flow.
                    lastActivityTime = System.currentTimeMillis();
                    if (!paused) {
                        for (Track route : routes) {
                            if (route.getSink() != null) {
                                route.getSink().sendPacket(packet);
                            } else {
                                missingSinkCount++;
                                if (missingSinkCount % LOG_INTERVAL == 0) {
                                    log.warn("Failed to send packet " + source.getId() + "-" + source.getRid() + " ==> " + route.getSessionId() + ":" + route.getId());
                                }
                            }
                        }
                    }
                }
            });
        } else {
            // Video goes through a codec receiver that gets the same live routes list, while this
            // handler moves subscribers out of pending when a key frame arrives.
            source.setReceiver(new CodecPacketReceiver(source.getId(), source, routes, new SubscriptionHandler() {
                @Override
                public void subscribe(PacketReceiver receiver) {
                    log.info("Received IFrame from " + source.getId() + "-" + source.getRid());
                    lastActivityTime = System.currentTimeMillis();
                    // Listeners hear of readiness before the pending move, so a composite parent
                    // can strip these pending sinks from its other sub records before they go live
                    // here.
                    notifyReady();
                    synchronized (lock) {
                        // Each pending sink gets a flush frame and the source's rid provider
                        // before it is appended, so it starts cleanly on the new key frame.
                        if (pendingTracks.size() > 0) {
                            log.info("Move tracks from pending, size " + pendingTracks.size());
                            StringProvider rids = source::getRid;
                            for (Track route : pendingTracks) {
                                RtpSink sink = route.getSink();
                                if (sink != null) {
                                    sink.sendFrame(new FlushFrame());
                                }
                                route.getValueSources().setStringProvider(rids);
                            }
                            routes.addAll(pendingTracks);
                            pendingTracks.clear();
                        }
                    }
                }

                @Override
                public void unsubscribe(PacketReceiver receiver) {
                    lastActivityTime = System.currentTimeMillis();
                    notifyChanged();
                    if (log.isDebugEnabled() && pendingTracks.size() > 0) {
                        log.debug("Received frame, pending size " + pendingTracks.size());
                    }
                }

                @Override
                public boolean isActive() {
                    return paused;
                }
            }, context));
        }
    }

    /**
     * Add track
     * @param rid ignored by the simple record
     */
    @Override
    public void addTrack(Track subscriber, String rid) {
        // A true result means a video subscriber was queued as pending, so the source's frame
        // callback is run to get a frame that will release it.
        if (addSubscriber(subscriber)) {
            source.getFrameCallback().execute();
        }
    }

    private boolean addSubscriber(Track subscriber) {
        synchronized (lock) {
            // A track already routed or already pending is ignored, so adding the same subscriber
            // twice has no effect.
            if (routes.contains(subscriber) || pendingTracks.contains(subscriber)) {
                return false;
            }
            if (!source.getMediaType().equals(MediaType.AUDIO)) {
                pendingTracks.add(subscriber);
                // When the subscriber itself asks for a frame, the request is passed on to the
                // source's frame callback.
                subscriber.setCallback(new ReceiveAction() {
                    @Override
                    public void execute() {
                        log.info("Received pli " + subscriber.getSessionId() + " " + subscriber.getId() + "  ==> " + source.getSessionId() + " " + source.getId());
                        source.getFrameCallback().execute();
                    }
                });
                return true;
            } else {
                routes.add(subscriber);
                subscriber.setCallback(new ReceiveAction() {
                    @Override
                    public void execute() {
                        source.getFrameCallback().execute();
                    }
                });
            }
        }
        log.info("Add route " + source.getSessionId() + " " + source.getId() + " " + source.getMediaType() + " ==> " + subscriber.getSessionId() + " " + subscriber.getId() + " " + subscriber.getMediaType());
        // Audio routes and the log line reach here and return false, since audio needs no key
        // frame before sending.
        return false;
    }

    /**
     * Remove media route
     *
     * @param track sink to remove
     */
    @Override
    public void removeTrack(Track track) {
        synchronized (lock) {
            // Removing from both lists covers a sink whether or not its key frame has arrived yet.
            routes.remove(track);
            pendingTracks.remove(track);
        }
    }

    /**
     * Remove and return all media routes, including pending ones
     *
     * @return list of routes
     */
    @Override
    public List<Track> getTracks() {
        List<Track> sinks;
        synchronized (lock) {
            // Drains routes and pending together under the lock, so the caller owns the returned
            // sinks and this record keeps none; the composite record uses this to move sinks
            // between sub records.
            sinks = new ArrayList<>(routes.size() + pendingTracks.size());
            sinks.addAll(routes);
            routes.clear();
            sinks.addAll(pendingTracks);
            pendingTracks.clear();
        }
        return sinks;
    }

    /**
     * Add routes
     *
     * @param tracks routes to add
     */
    @Override
    public void addTracks(List<Track> tracks) {
        // Runs the frame callback once for the whole batch instead of once per queued video
        // subscriber.
        boolean resume = false;
        for (Track track : tracks) {
            if (addSubscriber(track)) {
                resume = true;
            }
        }

        if (resume) {
            source.getFrameCallback().execute();
        }
    }

    /**
     * Check if the record is composite
     *
     * @return true if composite
     */
    @Override
    public boolean isComposite() {
        return false;
    }

    /**
     * Get the list of pending sinks
     * @return list of sinks
     */
    @Override
    public List<Track> getPendingTracks() {
        synchronized (lock) {
            // Returns a copy, so callers iterating it are not affected by the pending list being
            // cleared in subscribe.
            return new ArrayList<>(pendingTracks);
        }
    }

    /**
     * Simple routing record doesn't have to return targets
     *
     * @return empty list
     */
    @Override
    public List<String> getSubRecordIds() {
        return Collections.emptyList();
    }

    /**
     * Check if source is active
     *
     * @return true if active
     */
    @Override
    public boolean isActive() {
        // For example, with the last activity at 5000 ms the record is active at 5999 ms and
        // inactive from 6000 ms.
        return System.currentTimeMillis() - lastActivityTime < ACTIVITY_TIMEOUT_MS;
    }

    /**
     * Pause or resume record
     *
     * @param paused flag of the record state
     */
    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
        source.setEnabled(paused);
        if (!paused) {
            // On resume the source's frame callback is run, so routed sinks can pick up a fresh
            // frame.
            source.getFrameCallback().execute();
        }
    }

    @Override
    public RoutingSnapshot getSnapshot() {
        // The count covers only live routes, not pending ones, and a simple record reports no
        // targets, giving null.
        return new BasicRoutingSnapshot(source, routes.size(), null, isActive());
    }
}
