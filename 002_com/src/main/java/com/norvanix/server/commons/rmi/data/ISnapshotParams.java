package com.norvanix.server.commons.rmi.data;

import java.io.Serializable;

public interface ISnapshotParams extends Serializable {
    /**
     * Stream name
     * If not set, name will be generated from file name
     *
     * @return stream name
     */
    public java.lang.String getStreamName();

    /**
     * Stream name
     * If not set, name will be generated from file name
     *
     * @param streamName stream name
     */
    public void setStreamName(java.lang.String streamName);

    /**
     * Set to publish stream
     *
     * @return
     */
    public boolean isPersist();

    /**
     * Set to publish stream
     *
     * @param persist
     */
    public void setPersist(boolean persist);
}
