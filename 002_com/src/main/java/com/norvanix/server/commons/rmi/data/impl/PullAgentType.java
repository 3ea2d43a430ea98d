/*
 * Six kinds of pull agent as plain constants, with no fields or behaviour.
 */
package com.norvanix.server.commons.rmi.data.impl;

public enum PullAgentType {
    RTSP,
    RTMP,
    WS,
    MIXER,
    TRANSCODER,
    VOD;
}
