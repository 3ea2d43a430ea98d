/*
 * Lifecycle states of an RTSP session, set by RtspSession as requests arrive.
 */
package com.norvanix.server.rtsp.session;

public enum SessionState {
    INIT,
    CONNECTED,
    READY,
    PLAYING,
    PUBLISHING,
    PAUSE
}
