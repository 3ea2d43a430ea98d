/*
 * Contract for one slice of a video fan-out: start and stop it, feed it frames through pushFrame,
 * set its feeding session, and manage its own sessions by id.
 */
package com.norvanix.media.distributor2;

import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.session.VideoSession;

import java.util.Collection;

public interface VideoSubgroup {
    void start();
    void stop();

    void pushFrame(AbstractDepacketizer rtpDepacketizer);

    void addSession2(VideoSession session);
    /**
     * VideoDistributor stops and drops a subgroup whenever this returns true.
     */
    boolean removeSession2(String sessionId);
    boolean containsSession2(String sessionId);
    int getSessionCount2();
    Collection<VideoSession> getSessions2();
    Collection<String> getSessionIds2();
    void setSession(VideoSession session);

    boolean isVideo();
    String getName();
}
