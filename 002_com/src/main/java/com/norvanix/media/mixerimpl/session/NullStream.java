/*
 * A MixerStream whose writeVideo and writeAudio drop their input; it passes the name "NullStream"
 * and true for both flags to the base constructor.
 */
package com.norvanix.media.mixerimpl.session;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

public class NullStream extends MixerStream {
	public NullStream(MixerClock mixer, long timeOffset, String id, MixerConfig config) {
		super(mixer, timeOffset, id, "NullStream", true, true, config);
	}

	@Override
	public void writeVideo(YUVFrame frame, String name) {
		
	}

	@Override
	public void writeAudio(byte[] data, long timestamp, String name) {
		
	}

	
}
