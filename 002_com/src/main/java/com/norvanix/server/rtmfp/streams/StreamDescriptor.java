/*
 * Describes a named stream that exposes its play metadata and lets callers set its media session
 * identifier.
 */
package com.norvanix.server.rtmfp.streams;

import com.norvanix.server.remote.rtmp.PlayMetaData;

public interface StreamDescriptor {

    public abstract String getName();

    public abstract void setName(String name);

    public abstract PlayMetaData getPlayMetaData();

    public abstract String getMediaSessionId();

    public abstract void setMediaSessionId(String mediaSessionId);

}
