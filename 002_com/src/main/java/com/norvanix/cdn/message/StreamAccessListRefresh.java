/*
 * Message bundling a set of StreamAccessListUpdate messages into one, tagged
 * STREAM_ACCESS_LIST_REFRESH by its constructor.
 */
package com.norvanix.cdn.message;

import java.util.Set;

/**
 * Refreshes stream access lists.
 *
 * @since 2.2
 */
public class StreamAccessListRefresh extends CDNMessage {
    /**
     * Duplicates are decided by the equals and hashCode of StreamAccessListUpdate; the field is
     * null until set.
     */
    private Set<StreamAccessListUpdate> accessLists;

    public StreamAccessListRefresh() {
        this.type = MessageType.STREAM_ACCESS_LIST_REFRESH;
    }

    public Set<StreamAccessListUpdate> getAccessLists() {
        return accessLists;
    }

    public void setAccessLists(Set<StreamAccessListUpdate> accessLists) {
        this.accessLists = accessLists;
    }

    @Override
    public String toString() {
        // The set is printed with its own toString, so an unset field shows as accessLists=null.
        final StringBuilder sb = new StringBuilder("StreamAccessListRefresh{");
        sb.append("accessLists=").append(accessLists);
        sb.append('}');
        return sb.toString();
    }
}
