package com.norvanix.sdk.media;

/**
 * Direction of a media line in an SDP offer or answer; the names are the SDP direction attribute
 * names.
 */
public enum SdpState {
    /**
     * Lower-case so that name() gives the attribute text exactly as SDP writes it.
     */
    sendrecv, sendonly, recvonly, inactive;
}
