package com.norvanix.media.sdp;

/**
 * <p>SDP offer-answer directions enumeration.</p>
 */
public enum SdpDirection {
    /**
     * Names match the SDP direction attribute names, so name() and valueOf are used when reading
     * attributes.
     */
    recvonly, sendonly, sendrecv, inactive;

}
