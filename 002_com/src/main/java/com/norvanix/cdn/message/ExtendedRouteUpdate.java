/*
 * Message pairing one Stream with an availability flag; the constructor fixes the type string that
 * CDNMessage maps back to this class when reading JSON.
 */
package com.norvanix.cdn.message;

import com.norvanix.cdn.stream.Stream;

/**
 * Is used to notify edge CDN nodes about stream availability
 */
public class ExtendedRouteUpdate extends CDNMessage {
    /**
     * Stream information
     */
    private Stream stream;

    /**
     * Stream availability
     */
    private boolean available;

    public ExtendedRouteUpdate() {
        this.type = MessageType.EXTENDED_ROUTE_UPDATE;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * A freshly built update reports false, meaning unavailable, until this is called.
     */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    public Stream getStream() {
        return stream;
    }

    public void setStream(Stream stream) {
        this.stream = stream;
    }

    @Override
    public String toString() {
        return "ExtendedRouteUpdate{" +
                "stream=" + stream +
                ", available=" + available +
                '}';
    }
}
