package com.norvanix.cdn.message;

/**
 * Is used to update node id in stream access lists
 *
 * @since 2.2
 */
public class StreamAccessListNodeIdUpdate extends CDNMessage {
    /**
     * Null until set; this message carries only the id and no stream name.
     */
    private String id;

    public StreamAccessListNodeIdUpdate() {
        this.type = MessageType.STREAM_ACCESS_LIST_NODE_ID_UPDATE;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "StreamAccessListNodeIdUpdate{" +
                "id='" + id + '\'' +
                '}';
    }
}
