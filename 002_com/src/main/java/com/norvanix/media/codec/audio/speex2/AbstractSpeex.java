/*
 * Base for the speex2 codecs, preset as an available 16000 Hz audio codec with payload type 100
 * and priority 100. It holds an opened flag and a new-packet flag. The flag is read through
 * gotNewPacketFlag and cleared through resetGotNewPacketFlag.
 */
package com.norvanix.media.codec.audio.speex2;

import com.norvanix.media.codec.BaseCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;

public abstract class AbstractSpeex extends BaseCodec implements Codec {

    /**
     * Both flags are volatile, so a write on one thread is visible to readers on other threads.
     */
    protected volatile boolean opened = false;
    protected volatile boolean gotNewPacket = false;
    public AbstractSpeex() {
        super();
        opened = false;
        setAvailable(true);
        setType(CodecType.AUDIO);
        setPriority(100);
        setPt(100);
        setName("speex");
        setSampleRate(16000);
    }

    @Override
    public abstract Codec clone();

    @Override
    public boolean gotNewPacketFlag() {
        return gotNewPacket;
    }

    @Override
    public void resetGotNewPacketFlag() {
        gotNewPacket = false;
    }
}
