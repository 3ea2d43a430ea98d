package com.norvanix.server.rtmp.rtmp;

/**
 * Receiver of the messages that an RTMP client connection reads from the remote server.
 */
public interface RtmpSession {

    void writeMessage(RtmpMessage message);
}
