package com.norvanix.server.remote.rtmp;

/**
 * What an RTMP client connection does with its stream: sends it, or plays it from the remote
 * server.
 */
public enum PublisherRole {
    /**
     * After createStream it sends publish, and on stop it also unpublishes and deletes the stream.
     */
    PUBLISHER,
    /**
     * Sends play, and the media it receives is forwarded to the session.
     */
    SUBSCRIBER
}
