package com.norvanix.server.rtsp.session;

import com.norvanix.rtsp.codec.InterleavedFrame;

import org.jboss.netty.channel.Channel;

/**
 * One RTSP client session of the server, driven by the requests of its connection.
 */
public interface IRtspSession {

    /**
     * Sets up the track the control url names; the session answers the request itself.
     *
     * @return true when an earlier SETUP of the session was already answered
     */
    boolean setup(String transport, String control, int cseq);

    void play(int cseq);

    void record(int cseq);

    void pause(int cseq);

    void shutdown();

    boolean isClosed();

    SessionState getState();

    Channel getChannel();

    void setChannel(Channel channel);

    String getTransportHeader();

    void updateActivity();

    long getLastActivity();

    /**
     * true for a publishing (ANNOUNCE / RECORD) session, whose tracks are named by trackID
     */
    void setTrackIdControl(boolean trackIdControl);

    boolean isTrackIdControl();

    void setRemoteSdp(String sdp);

    /**
     * true when media travels as interleaved frames on the RTSP connection, the frames
     * handlePacket receives.
     */
    void setInterleaved(boolean interleaved);

    void handlePacket(InterleavedFrame frame);

    boolean authorize();
}
