package com.norvanix.media.codec;

/**
 * Stands for "no common codec": returned instead of null when the remote side offers no codec of
 * the wanted type. It has no name and no payload type and codes nothing.
 */
public class NullCodec extends BaseCodec {

    public NullCodec() {
        super();
        setName("");
        // -1 lies outside the RTP payload type range 0..127.
        setPt(-1);
        setPriority(0);
        setAvailable(false);
    }

    @Override
    public Codec clone() {
        // All NullCodecs are alike, so a fresh one serves as the copy.
        return new NullCodec();
    }
}
