package com.norvanix.media.depacketizer;

import com.norvanix.rtp.packet.RtpPacket;

public interface Depacketizer {

    void setFrameListener(DepacketizerListener frameListener);


    /**
     * <p>Add rtp packet
     * @param packet RTP packet
     */
    void addPacket(RtpPacket packet);

    /**
     * Returns the codec state object behind this depacketizer.
     */
    AbstractDepacketizer getDepacketizer();

    /**
     * Does nothing unless an implementation overrides it.
     */
    default void reset() {
    }


}
