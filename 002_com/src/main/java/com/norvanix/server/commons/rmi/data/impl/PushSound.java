/*
 * Holds a media session id, a sound file string and a loop flag behind the IPushSound accessors.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IPushSound;

public class PushSound implements IPushSound {

	private String mediaSessionId;

	private String soundFile;

	/**
	 * A boxed Boolean that starts as false, but setLoop(null) stores null, and unboxing that value
	 * throws NullPointerException.
	 */
	private Boolean loop = false;

	@Override
	public String getMediaSessionId() {
		return mediaSessionId;
	}

	@Override
	public void setMediaSessionId(String mediaSessionId) {
		this.mediaSessionId = mediaSessionId;
	}

	@Override
	public String getSoundFile() {
		return soundFile;
	}

	@Override
	public void setSoundFile(String soundFile) {
		this.soundFile = soundFile;
	}

	@Override
	public Boolean getLoop() {
		return loop;
	}

	@Override
	public void setLoop(Boolean loop) {
		this.loop = loop;
	}
}
