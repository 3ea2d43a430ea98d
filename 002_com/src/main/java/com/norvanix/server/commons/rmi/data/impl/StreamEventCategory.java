package com.norvanix.server.commons.rmi.data.impl;

/**
 * StreamEvent category
 */
public enum StreamEventCategory {

    /**
     * muted / unmuted event
     */
    audioMute,

    /**
     * muted / unmuted event
     */
    videoMute;
}
