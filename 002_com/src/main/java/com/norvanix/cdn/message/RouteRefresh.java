package com.norvanix.cdn.message;

import java.util.Set;

/**
 * Is used to notify edge CDN nodes about available streams; a refresh without streams asks the
 * peer for its routes.
 */
public class RouteRefresh extends CDNMessage {
    /**
     * Holds plain stream names, unlike ExtendedRouteRefresh, which carries Stream objects; null
     * until set.
     */
    private Set<String> streams;

    public RouteRefresh() {
        this.type = MessageType.ROUTE_REFRESH;
    }

    public Set<String> getStreams() {
        return streams;
    }

    public void setStreams(Set<String> streams) {
        this.streams = streams;
    }

    @Override
    public String toString() {
        return "RouteRefresh{" +
                "streams=" + streams +
                '}';
    }
}
