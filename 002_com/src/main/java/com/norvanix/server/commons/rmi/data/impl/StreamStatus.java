package com.norvanix.server.commons.rmi.data.impl;

/**
 * States of a stream as reported to clients and REST hooks.
 */
public enum StreamStatus {
    /**
     * The HLS provider acts only on PLAYING, STOPPED and FAILED and ignores the rest.
     */
    NEW,
    PENDING,
    PUBLISHING,
    PLAYING,
    PAUSED,
    UNPUBLISHED,
    STOPPED,
    FAILED,
    RESIZE,
    SNAPSHOT_COMPLETE,
    NOT_ENOUGH_BANDWIDTH
}
