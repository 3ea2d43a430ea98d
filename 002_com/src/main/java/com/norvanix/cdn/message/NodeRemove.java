/*
 * Carries the set of nodes to drop. The constructor stamps the NODE_REMOVE type, and nodes stays
 * null until setNodes is called, which toString prints as nodes=null.
 */
package com.norvanix.cdn.message;

import java.util.Set;

/**
 * Notifies that the listed nodes must be removed.
 *
 * @since 2.5
 */
public class NodeRemove extends CDNMessage {
    private Set<String> nodes;

    public NodeRemove() {
        this.type = MessageType.NODE_REMOVE;
    }

    public Set<String> getNodes() {
        return nodes;
    }

    public void setNodes(Set<String> nodes) {
        this.nodes = nodes;
    }

    @Override
    public String toString() {
        return "NodeRemove{" +
                "nodes=" + nodes +
                '}';
    }
}
