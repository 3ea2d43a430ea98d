package com.norvanix.server.remote.rtsp;

/** Defines commonly used RTSP headers. */
public class RtspHeaders {

    /**
     * {@code "Transport"}
     */
    public static final String TRANSPORT = "Transport";

    /**
     * {@code "Session"}
     */
    public static final String SESSION = "Session";

    /**
     * {@code "Public"}
     */
    public static final String PUBLIC = "Public";

    /**
     * {@code "Content-Base"}
     */
    public static final String CONTENT_BASE = "Content-Base";

    /**
     * {@code "WWW-Authenticate"}
     */
    public static final String WWW_AUTHENTICATE = "WWW-Authenticate";

    /**
     * {@code "Location"}
     */
    public static final String LOCATION = "Location";
}
