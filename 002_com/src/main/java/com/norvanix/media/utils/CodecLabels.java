/*
 * Builds a label by appending a codec suffix to a message: "-PROXY" for a null codec,
 * "-name/sampleRate" for audio, and "-name" otherwise.
 */
package com.norvanix.media.utils;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;

public class CodecLabels {

    public static String describeCodec(String msg, Codec codec) {
        if (codec==null) {
            return msg+"-PROXY";
        } else if (codec.getType().equals(CodecType.AUDIO)) {
            // For example, msg "in" with an audio codec named X at 8000 gives "in-X/8000".
            return msg+"-"+codec.getName()+"/"+codec.getSampleRate();
        } else {
            return msg+"-"+codec.getName();
        }
    }

}
