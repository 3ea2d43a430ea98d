/*
 * Pairs a local stream name with a remote one. It is filled either through the no-argument
 * constructor and the setters, or all at once through the two-argument constructor.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IInjectorFilter;

public class InjectorFilter implements IInjectorFilter {

    /**
     * Fixed id for Java serialization; changing it stops instances serialized under the old value
     * from being read back.
     */
    private static final long serialVersionUID = 42L;

    private String localStreamName;
    private String remoteStreamName;

    /**
     * Leaves both stream names null until they are set.
     */
    public InjectorFilter() {
    }

    public InjectorFilter(String localStreamName, String remoteStreamName) {
        this.localStreamName = localStreamName;
        this.remoteStreamName = remoteStreamName;
    }

    @Override
    public String getLocalStreamName() {
        return localStreamName;
    }

    @Override
    public void setLocalStreamName(String localStreamName) {
        this.localStreamName = localStreamName;
    }

    @Override
    public String getRemoteStreamName() {
        return remoteStreamName;
    }

    @Override
    public void setRemoteStreamName(String remoteStreamName) {
        this.remoteStreamName = remoteStreamName;
    }
}
