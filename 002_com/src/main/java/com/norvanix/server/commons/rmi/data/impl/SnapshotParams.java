/*
 * Names the stream to snapshot and says whether to persist the result. persist is a primitive
 * boolean, so it reads false until set to true, while streamName starts null.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.ISnapshotParams;
import java.io.Serializable;

/**
 * Parameters of a snapshot request.
 */
public class SnapshotParams implements ISnapshotParams {

    private static final long serialVersionUID = 1L;

    private String streamName;
    private boolean persist;

    @Override
    public String getStreamName() {
        return streamName;
    }

    @Override
    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    @Override
    public boolean isPersist() {
        return persist;
    }

    @Override
    public void setPersist(boolean persist) {
        this.persist = persist;
    }
}
