/*
 * Appends a codec suffix to a label: "-PROXY" with no codec, name and sample rate for audio,
 * otherwise the name alone.
 */
package com.norvanix.media.utils;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;

public class CodecLabel {
	public static String describe(String s, Codec codec) {
		if (codec == null) {
			s = s + "-PROXY";
		} else if (codec.getType().equals(CodecType.AUDIO)) {
			s = s + "-" + codec.getName() + "/" + codec.getSampleRate();
		} else {
			s = s + "-" + codec.getName();
		}
		return s;
	}
}
