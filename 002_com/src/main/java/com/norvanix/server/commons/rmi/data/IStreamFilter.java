/*
 * Stream filter criteria: media session id, name, published flag and StreamStatus; it extends
 * neither IContext nor Serializable.
 */
package com.norvanix.server.commons.rmi.data;

import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

public interface IStreamFilter {

    public String getMediaSessionId();

    public void setMediaSessionId(String mediaSessionId);

    public String getName();

    public void setName(String name);

    /**
     * Boxed Boolean, so the published value can also be null.
     */
    public Boolean getPublished();

    public void setPublished(Boolean published);

    public StreamStatus getStatus();

    public void setStatus(StreamStatus status);
}
