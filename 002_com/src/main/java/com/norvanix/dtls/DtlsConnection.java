package com.norvanix.dtls;

import com.norvanix.srtp.MediaTransformer;
import com.norvanix.srtp.MuxParams;

/**
 * A connection whose DTLS handshake is done: the SRTP transforms that the keys it exported give
 * (RFC 5764), under the names the packet pipelines use.
 */
public interface DtlsConnection extends MuxParams {

    /**
     * @return the transform of the RTP packets.
     */
    default MediaTransformer getPacketTransformer() {
        // Same transform as getRtpTransformer, under the name the pipelines use.
        return getRtpTransformer();
    }

    /**
     * @return the transform of the RTCP packets.
     */
    default MediaTransformer getRawTransformer() {
        return getRtcpTransformer();
    }
}
