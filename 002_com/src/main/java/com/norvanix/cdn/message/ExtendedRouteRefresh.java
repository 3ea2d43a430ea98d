package com.norvanix.cdn.message;

import com.norvanix.cdn.stream.Stream;
import java.util.Set;

/**
 * Is used to notify edge CDN nodes about available streams with their next hop and profiles; a
 * refresh without streams asks the peer for its routes.
 *
 * @since 2.1
 */
public class ExtendedRouteRefresh extends CDNMessage {
    /**
     * Stays null until set; the set is stored as given, not copied.
     */
    private Set<Stream> streams;

    public ExtendedRouteRefresh() {
        // The type is fixed at construction, so receivers can tell this message apart from a plain
        // RouteRefresh.
        this.type = MessageType.EXTENDED_ROUTE_REFRESH;
    }

    public Set<Stream> getStreams() {
        return streams;
    }

    public void setStreams(Set<Stream> streams) {
        this.streams = streams;
    }

    @Override
    public String toString() {
        return "ExtendedRouteRefresh{" +
                "streams=" + streams +
                '}';
    }
}
