/*
 * Human-readable hang-up reason texts, kept only as string constants. A reason is therefore
 * matched by comparing its text with equals, and changing any wording changes what matches.
 */
package com.norvanix.server.commons.rmi.data.impl;

public class CallHangupReason {

    /**
     * Ordinary call clearing. The constants below name a failure or a negotiation refusal.
     */
    public static final String NORMAL = "Normal call clearing";
    public static final String SESSION_FAILED = "Failed by session creation";
    public static final String ICE_FAILED = "Failed by ICE error";
    public static final String RTP_ACTIVITY_FAILED = "Failed by RTP activity";
    public static final String FF_RTMP_WRITER_FAILED = "Failed by RTMP writer error";
    public static final String DTLS_WRONG_FINGERPRINT = "Failed by DTLS fingerprint error";
    public static final String DTLS_FAILED = "Failed by DTLS error";
    public static final String ERROR = "Failed by error";
    public static final String REQUEST_TIMEOUT = "Failed by request timeout";
    public static final String NO_COMMON_CODECS = "No common codecs";
    public static final String TRANSCODING_REQUIRED_BUT_DISABLED = "Transcoding required, but disabled";

}
