/*
 * Chooses the G.722 implementation that matches the platform architecture reported by Config.
 */
package com.norvanix.media.codec.audio.g722;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.g722.x8664.G72216;
import com.norvanix.sdk.config.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class G722Factory {

	private static Logger log = LoggerFactory.getLogger("_" + G722Factory.class.getName());

	public static synchronized Codec newG722Codec() {
		String osArch = Config.getOsArch();
		AbstractG722 g722Codec = null;
		// The comparison is exact and case-sensitive; any other architecture string leaves the
		// result null.
		if (osArch.equals("x8664")) {
			g722Codec = new G72216();
		} else if (osArch.equals("X86")) {
			g722Codec = new com.norvanix.media.codec.audio.g722.x86.G72216();
		}
		return g722Codec;
	}
}
