package com.norvanix.server.rtsp;

import com.norvanix.server.rtsp.session.SessionState;
import com.norvanix.rtsp.codec.InterleavedFrame;

import org.jboss.netty.channel.Channel;

public interface RtspSession {
    /**
     * Extracts the stream name from an RTSP URL.
     */
    String getStreamNameFromUrl(String req);

    /**
     * Handle setup command
     *
     * @param transport rtp transport options
     * @param url control url
     * @return true if server response to the client
     */
    boolean handleSetup(String transport, String url, int cSeq);

    /**
     * Update last activity
     */
    void touch();

    long getLastActivity();

    /**
     * Handle play command
     *
     * @param cseq request cseq
     */
    void play(int cseq);

    void acknowledge(int cseq);

    String getSessionHeader();

    void pause(int cseq);

    /**
     * Shutdown session
     */
    void shutdown();

    boolean isClosed();

    SessionState getState();

    /**
     * Returns Netty channel associated with this session
     *
     * @return Netty channel
     */
    Channel getChannel();

    void setChannel(Channel channel);

    /**
     * Mark session with persistent attribute to prevent it from being closed by keep-alive thread.
     *
     * @param persistent session persistence attribute
     */
    void setPersistent(boolean persistent);

    boolean isPersistent();

    void setRemoteAddress(String remoteAddress);

    void onWriteComplete(InterleavedFrame interleavedFrame);


    /**
     * Returns true when the request may play; a null ACL is denied when auth is enabled.
     */
    boolean authorize(String appKey, String clientAcl);
    /**
     * Stores the identifier applied to the client's access list on each SETUP.
     */
    void setAccessListIdentifier2(String identifier);
    String getAccessListIdentifier();

    void setTcpInterleaved(boolean tcpInterleaved);

    String getClientId();
}
