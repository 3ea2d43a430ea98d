package com.norvanix.srtp;

/**
 * Transforms a media session applies to the packets of its socket: SRTP for RTP and SRTCP for RTCP.
 * Each transformer protects outgoing packets and unprotects incoming ones.
 */
public interface MuxParams {

    MediaTransformer getRtpTransformer();

    MediaTransformer getRtcpTransformer();

    /**
     * @return the transform of the session (RTP) packets, as the pipeline codecs name it.
     */
    default MediaTransformer getSessionParams() {
        // The default returns whatever getRtpTransformer returns, so both names give the same
        // transformer.
        return getRtpTransformer();
    }

    /**
     * @return the transform of the data (RTCP) packets, as the pipeline codecs name it.
     */
    default MediaTransformer getDataParams() {
        // The default returns whatever getRtcpTransformer returns, with the same state.
        return getRtcpTransformer();
    }
}
