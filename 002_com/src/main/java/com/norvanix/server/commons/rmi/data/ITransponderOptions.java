/*
 * Serializable transponder settings: stream name, RTMP URL, video width and height, and two audio
 * flags.
 */
package com.norvanix.server.commons.rmi.data;

import java.io.Serializable;

/**
 *
 * Transponder options
 *
 */
public interface ITransponderOptions extends Serializable {

    public java.lang.String getStreamName();

    public void setStreamName(java.lang.String streamName);

    public java.lang.String getRtmpUrl();

    public void setRtmpUrl(java.lang.String rtmpUrl);

    /**
     * Width and height are primitive ints, so they cannot be left null.
     */
    public int getWidth();

    public void setWidth(int width);

    public int getHeight();

    public void setHeight(int height);

    /**
     * Muted and sound-enabled are two independent booleans, and neither setter changes the other.
     */
    public boolean isMuted();

    public void setMuted(boolean muted);

    public boolean isSoundEnabled();

    public void setSoundEnabled(boolean soundEnabled);
}
