package com.norvanix.media.rtp.depacketizer;

import java.util.List;

/**
 * Class RTPPacketCodecConfigInfo holds codec configuration data:
 * SPS Sequence Parameter Set, ppss Picture Parameter Sets
 */
public class RTPPacketCodecConfigInfo {
    
    /**
     * SPS data
     */
    public byte[] sps = null;
    
    /**
     * ppss Picture Parameter Sets
     */
    public List<byte[]> ppss = null;
    
}
