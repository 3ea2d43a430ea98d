/*
 * Chooses the G.729 Annex B implementation for the platform architecture; any other value gives
 * null.
 */
package com.norvanix.media.codec.audio.g729ba;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.g729ba.x8664.G729BA;
import com.norvanix.sdk.config.Config;

public class G729BAFactory {

	public static synchronized Codec newG729BACodec() {
		String osArch = Config.getOsArch();
		AbstractG729 g729Codec = null;
		if (osArch.equals("x8664")) {
			g729Codec = new G729BA();
		} else if (osArch.equals("X86")) {
			g729Codec = new com.norvanix.media.codec.audio.g729ba.x86.G729BA();
		}
		return g729Codec;
	}
}
