package com.norvanix.media.mixerimpl.session;

import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;

/**
 * Sets voice activity flags on video frames from the audio state of a stream.
 */
public class VoiceActivityFilter  {
	protected final MixerStream stream;
	private long lastActiveTime = -1;
	private final int switchDelayMs;

	public VoiceActivityFilter(final MixerStream stream, MixerConfig config) {
		this.stream = stream;
		this.switchDelayMs = config.getMixerVoiceActivitySwitchDelay();
	}

	/** Updates the activity flag of every frame in the list. */
	public void filterFrames(final ArrayList<VideoFrame> frames) {
		if (frames.isEmpty()) {
			return;
		}

		for (VideoFrame frame : frames) {
			final long time = frame.getSyncTime();
			updateActivity(frame, time);
		}
	}

	/**
	 * Applies an activity flag to the frame.
	 */
	public void updateActivity(final VideoFrame frame, final long time) {
		final boolean audioDone = stream.isAudioDone();
		// Video is flagged active only when audio is done and the switch delay has passed.
		frame.voiceActive = audioDone && lastActiveTime <= time;
		if (!audioDone) {
			//Keep the flag off for the switch delay, this prevents many quick
			//switches when dialogue is running
			lastActiveTime = time + switchDelayMs;
		}
	}


}
