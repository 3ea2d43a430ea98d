package com.norvanix.rtp.packet;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * An RTCP packet that the RTCP sender puts into the compound it sends: reports, SDES, BYE and the
 * feedback messages of RFC 4585 / 5104.
 */
public interface RtcpFeedback {

    /**
     * @return the packet as on the wire.
     */
    ChannelBuffer encode();

    /**
     * @return size of the packet on the wire in bytes.
     */
    int getSize();
}
