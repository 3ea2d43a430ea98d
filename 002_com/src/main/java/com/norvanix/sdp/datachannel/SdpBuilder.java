package com.norvanix.sdp.datachannel;

import com.norvanix.media.sdp.SdpDirection;

/**
 * SDP direction rules of the SFU sessions.
 */
public final class SdpBuilder {

    private SdpBuilder() {
    }

    /**
     * @param direction a direction attribute name as an SDP section carries it
     * @return its direction; sendrecv when the section names none
     */
    public static SdpDirection toDirection(String direction) {
        return direction == null ? SdpDirection.sendrecv : SdpDirection.valueOf(direction);
    }

    /**
     * The direction of the answering side: sendonly and recvonly swap, sendrecv and inactive stay.
     */
    public static SdpDirection invertDirection(SdpDirection direction) {
        switch (direction) {
            case sendonly:
                return SdpDirection.recvonly;
            case recvonly:
                return SdpDirection.sendonly;
            default:
                return direction;
        }
    }
}
