/*
 * Shared base for the native G.722 codecs, setting payload type 9 and keeping the open and
 * new-packet flags that subclasses update.
 */
package com.norvanix.media.codec.audio.g722;

import com.norvanix.media.codec.BaseCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;

public abstract class AbstractG722 extends BaseCodec {

    public static final int TIMESTAMP_CLOCK = 16000;

    /**
     * Both flags are volatile, so threads that read them outside the subclasses' synchronized
     * methods see the latest writes.
     */
    protected volatile boolean opened = false;
    protected volatile boolean gotNewPacket = false;

    public AbstractG722() {
        super();
        opened = false;
        setAvailable(true);
        setType(CodecType.AUDIO);
        setPriority(75);
        setPt(9);
        setName("G722");
        setSampleRate(8000);
    }

    @Override
    public abstract Codec clone();

}
