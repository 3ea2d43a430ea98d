/*
 * Stream info within an IContext: media session id, name, sampling time and recording details.
 */
package com.norvanix.server.commons.rmi.data;

public interface IStreamInfoParams extends IContext {
    public String getMediaSessionId();
    public void setMediaSessionId(String mediaSessionId);

    public String getName();
    public void setName(String name);

    /**
     * Sampling time and record-started have getters only, so this interface cannot set them.
     */
    public Long getSamplingTime();

    public Long getRecordTimestamp();
    public void setRecordTimestamp(Long recordTimestamp);

    public Boolean getRecordStarted();
}
