/*
 * Serializable pair of stream names, one local and one remote, for an injector filter.
 */
package com.norvanix.server.commons.rmi.data;

import java.io.Serializable;

public interface IInjectorFilter extends Serializable {
    String getLocalStreamName();

    void setLocalStreamName(String localStreamName);

    String getRemoteStreamName();

    void setRemoteStreamName(String remoteStreamName);
}
