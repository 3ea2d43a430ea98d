/*
 * Picks the Opus implementation that matches the OS architecture string from Config.
 */
package com.norvanix.media.codec.audio.opus;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.opus.x8664.Opus;
import com.norvanix.sdk.config.Config;

public class OpusFactory {

    public static synchronized Codec newOpusCodec() {
        String arch = Config.getOsArch();
        if(arch.equals("x8664")) return new Opus();
        // Matching is case-sensitive: only exactly "x8664" or "X86" gives a codec, and any other
        // value returns null.
        if(arch.equals("X86")) return new com.norvanix.media.codec.audio.opus.x86.Opus();
        else return null;
    }
}
