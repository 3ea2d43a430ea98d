/*
 * Wraps one snapshot as a single text value, set through the constructor or setData. The
 * no-argument constructor leaves it null, so readers must allow for a missing snapshot.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.ISnapshotData;
import java.io.Serializable;

/**
 * A snapshot taken from a stream.
 */
public class SnapshotData implements ISnapshotData {

    private static final long serialVersionUID = 1L;

    private String data;

    public SnapshotData() {
    }

    public SnapshotData(String data) {
        this.data = data;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public void setData(String data) {
        this.data = data;
    }
}
