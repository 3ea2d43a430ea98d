package com.norvanix.media.codec.audio;

import com.norvanix.media.codec.BaseCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;
import com.norvanix.sdk.media.IPayloadType;

/**
 * Marks an audio chunk that stands for lost packets: it carries no data and is never sent.
 */
public class LostPacket extends BaseCodec {

    public LostPacket() {
        super();
        setType(CodecType.AUDIO);
        // IPayloadType.LOST tags the chunk so it can be told apart from a real payload type.
        setPt(IPayloadType.LOST);
        setName("lost-packet");
    }

    @Override
    public Codec clone() {
        // Name, type and payload type come from the constructor, so only the rate and channels are
        // copied.
        LostPacket codec = new LostPacket();
        codec.setSampleRate(getSampleRate());
        codec.setChannels(getChannels());
        return codec;
    }
}
