/*
 * Request to play a sound file into a media session, optionally on loop.
 */
package com.norvanix.server.commons.rmi.data;

public interface IPushSound {
    public String getMediaSessionId();

    public void setMediaSessionId(String mediaSessionId);

    public String getSoundFile();

    public void setSoundFile(String soundFile);

    /**
     * Boxed Boolean, so it can be true, false or null.
     */
    public Boolean getLoop();

    public void setLoop(Boolean loop);
}
