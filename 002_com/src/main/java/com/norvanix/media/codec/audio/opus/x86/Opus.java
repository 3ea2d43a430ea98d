/*
 * An Opus codec for the x86 architecture that does no coding work here: init and terminate do
 * nothing, decode returns an empty array and clone returns null.
 */
package com.norvanix.media.codec.audio.opus.x86;

import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.opus.AbstractOpus;

public class Opus extends AbstractOpus {

    @Override
    public Codec clone() {
        return null;
    }

    @Override
    public void init() {

    }

    @Override
    public byte[] decode(byte[] in) throws CodecException {
        return new byte[0];
    }

    @Override
    public void terminate() {

    }
}
