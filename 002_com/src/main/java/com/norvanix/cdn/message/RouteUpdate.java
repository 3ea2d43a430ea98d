/*
 * Reports one stream, by name, as available or not, and the constructor sets the ROUTE_UPDATE
 * type. available defaults to false, so a message whose flag was never set reads as the stream
 * being unavailable.
 */
package com.norvanix.cdn.message;

/**
 * Is used to notify edge CDN nodes about stream availability
 */
public class RouteUpdate extends CDNMessage {
    private String name;
    private boolean available;

    public RouteUpdate() {
        this.type = MessageType.ROUTE_UPDATE;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public String toString() {
        return "RouteUpdate{" +
                "name='" + name + '\'' +
                ", available=" + available +
                '}';
    }
}
