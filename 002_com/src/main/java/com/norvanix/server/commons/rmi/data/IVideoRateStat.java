/*
 * Interface for a record that also extends IContext and carries a media session id and an integer
 * video rate.
 */
package com.norvanix.server.commons.rmi.data;

public interface IVideoRateStat extends IContext {

    void setMediaSessionId(String mediaSessionId);

    void setVideoRate(int videoRate);


    String getMediaSessionId();

    int getVideoRate();

}
