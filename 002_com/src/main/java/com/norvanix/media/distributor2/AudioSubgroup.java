/*
 * Contract for a set of audio sessions fed from one packet stream: start and stop delivery,
 * enqueue codec-tagged RTP packets, and add, remove and look up sessions by id.
 */
package com.norvanix.media.distributor2;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.session.AudioSession;

import java.util.Collection;
import java.util.List;

public interface AudioSubgroup {

    void start();
    void stop();

    void enqueue(Codec context, List<RtpPacket> packets);

    void addSession(AudioSession session);
    boolean removeSession(String sessionId);
    boolean containsSession(String sessionId);
    int getSessionCount();
    Collection<AudioSession> getSessions();
    Collection<String> getSessionIds();
}
