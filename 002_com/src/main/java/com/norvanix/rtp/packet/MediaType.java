package com.norvanix.rtp.packet;

/**
 * Kind of media packet an RTP packet was built as; V2 is an RTP version 2 media packet.
 */
public enum MediaType {
    /**
     * This is the only constant, so every packet built with a MediaType is version 2.
     */
    V2
}
