package com.norvanix.rtcp;

import com.norvanix.rtp.packet.RtcpSdes;
import com.norvanix.rtp.stream.RtpSsrcInfo;

/**
 * Builds the SDES packet of the local source for each RTCP compound.
 */
public class SdesPacketBuilder {

    private final SdesBuilder builder;

    public SdesPacketBuilder(long localSsrc) {
        // The builder is made once for the local SSRC and reused for every compound this class
        // builds.
        this.builder = new SdesBuilder(localSsrc);
    }

    /**
     * @return an SDES packet with the CNAME of {@code info}.
     */
    public RtcpSdes build(RtpSsrcInfo info) {
        return new RtcpSdes(builder.updateCname(info));
    }
}
