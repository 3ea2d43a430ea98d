package com.norvanix.media.rtp;

/**
 * Jitter buffer that passes packets to the given sink with no extra behavior.
 */
public class StreamAdapter extends AbstractJitterBuffer{


    public StreamAdapter(PacketSink target) {
        super(target);
    }
}
