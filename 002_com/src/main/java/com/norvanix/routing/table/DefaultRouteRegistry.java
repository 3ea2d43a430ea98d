/*
 * Routing table that maps each incoming track to a route, creating a CompositeRoute or SimpleRoute
 * on first use. addRoute checks SDP directions before attaching an outgoing track. setRouteTarget
 * either detaches one outgoing track or drops the whole route. changeQuality moves an outgoing
 * track to a named sub-route of a composite route. removeTracksByOwner drops every route whose
 * incoming track belongs to a given media session.
 */
package com.norvanix.routing.table;

import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.routing.logging.LogProvider;
import com.norvanix.track.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;

/**
 * Default routing table
 */
public class DefaultRouteRegistry implements RouteRegistry {

    private final Logger log;
    private final LogProvider context;
    private final Map<Track, Route> routes;

    public DefaultRouteRegistry(LogProvider context) {
        this.context = context;
        this.log = context.getLogger(DefaultRouteRegistry.class);
        this.routes = new ConcurrentHashMap<Track, Route>();
    }

    /**
     * @inheritdoc
     */
    @Override
    public List<Route> getRoutes() {
        // A copy wrapped as unmodifiable, so callers cannot change the table through it.
        return Collections.unmodifiableList(new ArrayList<Route>(routes.values()));
    }

    /**
     * @inheritdoc
     */
    @Override
    public List<Track> getTracks() {
        List<Track> res = new ArrayList<Track>(routes.size());
        res.addAll(routes.keySet());
        return res;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Map<String, List<Track>> groupTracksByOwner() {
        // One list per media session id, filled in map iteration order.
        Map<String, List<Track>> res = new ConcurrentHashMap<String, List<Track>>();
        for (Track track : routes.keySet()) {
            List<Track> tracks = res.computeIfAbsent(track.getMediaSessionId(), k -> new ArrayList<Track>());
            tracks.add(track);
        }
        return res;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void addRoute(Track inc, Track out, RouteListener listener) {
        // Null incoming tracks are rejected, as are any whose local direction is not sendrecv or
        // recvonly.
        if (!canRoute(inc)) {
            return;
        }
        // The route and listener are set up even when the outgoing track cannot send.
        Route route = getOrCreateRoute(inc);
        if (listener != null) {
            route.addListener(listener);
        }
        if (canSend(out)) {
            route.addTrack(out, null);
        }
    }

    private Route getOrCreateRoute(Track inc) {
        Route route = routes.get(inc);
        if (route == null) {
            if (inc.isComposite()) {
                route = new CompositeRoute(inc, context);
            } else {
                // Simple routes get no listener here; addRoute attaches the caller's listener
                // afterwards.
                route = new SimpleRoute(inc, null, context);
            }
            routes.put(inc, route);
        }
        return route;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void setRouteTarget(Track inc, Track out) {
        Route route = routes.get(inc);
        if (route != null) {
            // A null target removes the route from the map without detaching its outgoing tracks.
            // Otherwise only that outgoing track is taken off the route.
            if (out == null) {
                routes.remove(inc);
            } else {
                route.removeTrack(out);
            }
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public void changeQuality(String incomeTrackId, Track outTrack, String quality, String sinkId) {
        if (quality != null) {
            // Only the first incoming track with a matching id is considered. A non-composite
            // match stops the search without changing anything.
            for (Map.Entry<Track, Route> route : routes.entrySet()) {
                if (route.getKey().getId().equals(incomeTrackId)) {
                    // Found matched income track
                    Route r = route.getValue();
                    if (r.isComposite()) {
                        r.addTrack(outTrack, quality);
                        log.info("Changed quality for track " + outTrack.getId() + " to " + quality);
                    }
                    break;
                }
            }
        }
        // The sink id is applied whether or not the quality changed, so outTrack needs a sink
        // whenever sinkId is given.
        if (sinkId != null) {
            outTrack.getTrackSink().setId(sinkId);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public List<Track> removeTracksByOwner(String ownerId) {
        List<Track> tracks = new ArrayList<Track>();
        // Matches are collected first and then removed through setRouteTarget with null, which
        // drops each route.
        for (Track track : routes.keySet()) {
            if (track.getMediaSessionId().equals(ownerId)) {
                tracks.add(track);
            }
        }
        for (Track track : tracks) {
            setRouteTarget(track, null);
        }
        return tracks;
    }

    @Override
    public RouteSnapshot getRouteInfo(Track track) {
        Route route = routes.get(track);
        if (route != null) {
            return route.getSnapshot();
        }
        // Null when the track has no route.
        return null;
    }

    private boolean canRoute(Track inc) {
        if (inc == null) {
            return false;
        }
        SdpDirection d = inc.getLocalState();
        if (!d.equals(SdpDirection.sendrecv) && !d.equals(SdpDirection.recvonly)) {
            // Inverse income link
            return false;
        }
        return true;
    }

    private boolean canSend(Track out) {
        if (out == null) {
            return false;
        }
        SdpDirection d = out.getLocalState();
        if (!d.equals(SdpDirection.sendrecv) && !d.equals(SdpDirection.sendonly)) {
            // Inverse outgoing link
            return false;
        }
        return true;
    }

}
