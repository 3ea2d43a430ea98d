package com.norvanix.cdn.message;

import java.util.Set;

/**
 * Notifies node about the other CDN nodes; a refresh without nodes asks the peer for its list.
 */
public class NodeRefresh extends CDNMessage {
    /**
     * Null until set; the set is stored as given, so later changes by the caller show up here.
     */
    private Set<String> nodes;

    public NodeRefresh() {
        this.type = MessageType.NODE_REFRESH;
    }

    public Set<String> getNodes() {
        return nodes;
    }

    public void setNodes(Set<String> nodes) {
        this.nodes = nodes;
    }

    @Override
    public String toString() {
        return "NodeRefresh{" +
                "nodes=" + nodes +
                '}';
    }
}
