package com.norvanix.sfu.handler;

/**
 * An SDP sent to the client and its type, "offer" or "answer".
 */
public class SdpInfo {

    private String sdp;
    private String type;

    /**
     * The type is stored as given; nothing here checks that it is offer or answer.
     */
    public SdpInfo(String sdp, String type) {
        this.sdp = sdp;
        this.type = type;
    }

    public String getSdp() {
        return sdp;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
