package com.norvanix.srtp;

/**
 * Transforms a media session applies to the packets of its socket: SRTP for RTP and SRTCP for RTCP.
 * Each transformer protects outgoing packets and unprotects incoming ones.
 */
public interface MuxParams {

    MediaTransformer getRtpTransformer();

    MediaTransformer getRtcpTransformer();
}
