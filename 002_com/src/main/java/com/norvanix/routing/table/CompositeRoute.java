/*
 * Routes one composite incoming track through one SimpleRoute per sub-track, keyed by the
 * sub-track's label or receive SSRC. Outgoing tracks are meant to sit on a single primary
 * sub-route. Frame events from the sub-routes reach a per-sub-track listener that calls rebalance.
 * Rebalance picks or replaces the primary and moves outgoing tracks onto it. routeEnabled records
 * which qualities were last announced active, so the composite's own listeners hear quality
 * changes only on a transition.
 */
package com.norvanix.routing.table;

import com.norvanix.routing.logging.LogProvider;
import com.norvanix.track.model.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Composite route
 */
public class CompositeRoute extends AbstractRoute {

    /**
     * Rebalancing runs on the first route add or remove event and then only on every 240th.
     */
    private static final int REBALANCE_INTERVAL = 240;
    private final Track track;
    /**
     * Two sub-tracks with the same label or SSRC string share one key, and only the last sub-route
     * is kept.
     */
    private final Map<String, Route> routesByName;
    /**
     * Starts false for every sub-route. It becomes true on that sub-route's first added event and
     * false again when rebalance finds it inactive.
     */
    private final Map<Route, Boolean> routeEnabled;
    /**
     * Null until the first event from any sub-route. It is read and changed only under lock.
     */
    private Route primary;
    /**
     * Counts added and removed events from all sub-routes together, which paces rebalancing.
     */
    private long eventCount;

    public CompositeRoute(final Track track, LogProvider context) {
        super(context);
        // Checked before any field is set, so a non-composite track never yields a half-built
        // route.
        if (!track.isComposite()) {
            throw new IllegalArgumentException("Can't create composite routing record with non composite track");
        }
        eventCount = 0;
        this.track = track;
        this.routesByName = new ConcurrentHashMap<String, Route>();
        this.routeEnabled = new ConcurrentHashMap<Route, Boolean>();
        for (final Track subTrack : track.getSubTracks()) {
            // One listener per sub-track, capturing that sub-track's label (or, without one, the
            // SSRC it receives) for quality notifications.
            RouteListener listener = new RouteListener() {
                @Override
                public void onRouteAdded(final Route route) {
                    // Track added - check primary
                    rebalance(route);
                    // Move pendings to all routes
                    for (Route r2 : routesByName.values()) {
                        // Strips the reporting route's pending tracks from every other sub-route,
                        // so a track waiting here is not also served elsewhere.
                        if (r2 != route) {
                            List<Track> pendings = route.getPendingTracks();
                            for (Track pend : pendings) {
                                r2.removeTrack(pend);
                            }
                        }
                    }
                    synchronized (lock) {
                        // Check and set happen under lock, so quality-active is announced once per
                        // change from disabled to enabled.
                        if (!routeEnabled.get(route)) {
                            routeEnabled.put(route, true);
                            notifyQualityChanged(subTrack.getLabel() != null ? subTrack.getLabel() : String.valueOf(subTrack.getReceiveParams().getSsrc()), true);
                        }
                    }
                }

                @Override
                public void onRouteRemoved(Route route) {
                    // Removed events also count toward the rebalance interval.
                    rebalance(route);
                }

            };
            // The SimpleRoute subscribes this listener itself in its constructor.
            SimpleRoute r = new SimpleRoute(subTrack, listener, context);
            routesByName.put(subTrack.getLabel() != null ? subTrack.getLabel() : String.valueOf(subTrack.getReceiveParams().getSsrc()), r);
            routeEnabled.put(r, false);
        }

    }

    private void rebalance(Route route) {
        synchronized (lock) {
            eventCount++;
            // Example: once a primary is set, events up to 239 return here and event 240 runs the
            // rebalance; the counter is a long, so it is not expected to overflow.
            if (eventCount % REBALANCE_INTERVAL != 0 && primary != null) {
                return;
            }
            // On the first event, the reporting route becomes primary. The tracks of every other
            // sub-route are moved onto it.
            if (primary == null) {
                // First activated route
                // Move tracks to primary
                primary = route;
                for (Route r : routesByName.values()) {
                    if (r.equals(primary)) {
                        // primary - nothing to do
                        continue;
                    }
                    // SimpleRoute.getTracks empties the source route, so tracks are moved rather
                    // than copied.
                    List<Track> tracks = r.getTracks();
                    primary.addTracks(tracks);
                }
                return;
            }
            // While the primary is active, each inactive sub-route is announced inactive and its
            // tracks are pulled onto the primary.
            if (primary.isActive()) {
                // primary - good. Check quality for other routes
                for (Route r : routesByName.values()) {
                    if (r.isActive()) {
                        continue;
                    }
                    String label = null;
                    // The map is keyed by name, so the name is found by scanning for the matching
                    // route.
                    for(Map.Entry<String, Route> entry : routesByName.entrySet()) {
                        if (r.equals(entry.getValue())) {
                            label = entry.getKey();
                            break;
                        }
                    }
                    notifyQualityChanged(label, false);
                    routeEnabled.put(r, false);
                    List<Track> tracks = r.getTracks();
                    primary.addTracks(tracks);
                }
            } else {
                // Primary - bad
                // Find first active route and move tracks to it
                String label = null;
                for(Map.Entry<String, Route> entry : routesByName.entrySet()) {
                    if (primary.equals(entry.getValue())) {
                        label = entry.getKey();
                        break;
                    }
                }
                notifyQualityChanged(label, false);
                // The old primary is marked disabled even if no active replacement is found below.
                routeEnabled.put(primary, false);
                for (Route r : routesByName.values()) {
                    if (r.isActive()) {
                        // Tracks are taken from the old primary only once an active replacement
                        // exists. If no sub-route is active, the primary and its tracks stay as
                        // they are.
                        List<Track> tracks = primary.getTracks();
                        primary = r;
                        primary.addTracks(tracks);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void addTrack(Track track, String quality) {
        synchronized (lock) {
            Route to = null;
            // With no quality, the track goes to choosePrimary's pick rather than the primary
            // field. With a quality, an unknown name finds no route and the track is dropped.
            if (quality == null) {
                // Empty routes = add to first active, or to first non-active
                to = choosePrimary();
            } else {
                // Target quality
                to = routesByName.get(quality);
            }
            if (to != null) {
                to.addTrack(track, null);
            }
        }
    }

    /**
     * Returns the first active sub-route in iteration order. If none is active, it returns the
     * last route the loop visited; with no sub-routes it returns null.
     */
    private Route choosePrimary() {
        // Empty routes = add to first active, or to first non-active
        Route res = null;
        Route r = null;
        for (Route r2 : routesByName.values()) {
            r = r2;
            if (r.isActive()) {
                res = r;
                break;
            }
        }
        if (res == null) {
            res = r;
        }
        return res;
    }

    @Override
    public void removeTrack(Track track) {
        synchronized (lock) {
            // The track may sit on any sub-route, so removal is tried on every one.
            for (Route r : routesByName.values()) {
                r.removeTrack(track);
            }
        }
    }

    @Override
    public List<Track> getTracks() {
        synchronized (lock) {
            // Each SimpleRoute.getTracks clears that sub-route, so this call empties the whole
            // composite route.
            List<Track> res = new ArrayList<Track>();
            for (Route r : routesByName.values()) {
                res.addAll(r.getTracks());
            }
            return res;
        }
    }

    @Override
    public void addTracks(List<Track> tracks) {
        // Each track goes through addTrack with no quality, so the target is chosen per track.
        for (Track incoming : tracks) {
            addTrack(incoming, null);
        }
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    @Override
    public List<Track> getPendingTracks() {
        // Null, as the Route contract states for composite routes. The sub-routes' pending lists
        // are read instead.
        return null;
    }

    @Override
    public List<String> getRouteNames() {
        return new ArrayList<String>(routesByName.keySet());
    }

    @Override
    public boolean isActive() {
        for (Route r : routesByName.values()) {
            if (r.isActive()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public RouteSnapshot getSnapshot() {
        // Not locked, so counts come from each sub-route's own snapshot. Example: sub-routes with
        // 3 and 2 tracks, one active, give count 5, active true and two RouteInfo entries.
        List<RouteView> res = new ArrayList<RouteView>(routesByName.size());
        int cnt = 0;
        boolean active = false;
        for (Map.Entry<String, Route> entry : routesByName.entrySet())  {
            RouteSnapshot snapshot = entry.getValue().getSnapshot();
            if (snapshot.isActive()) {
                active = true;
            }
            cnt = cnt + snapshot.getCount();
            res.add(new RouteInfo(entry.getKey(), snapshot.getCount(), snapshot.isActive()));
        }
        return new RouteSnapshotImpl(track, cnt, res, active);
    }

}
