/*
 * Acts as the video sink of a stream with no picture. It ignores added frames, and every
 * pollExpired while running hands out one shared blank frame, cut from a picture of the configured
 * audio-only size and filled with the configured text background colour. The blank frame gets one
 * reference at construction and one per poll, and close releases the construction reference. Voice
 * activity is stamped on the frame at poll time. The frame map stays empty, so getFirstTime is -1
 * and BufferController skips this sink wherever it checks hasVideo.
 */
package com.norvanix.media.mixerimpl.session;

import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.video.presentation.YuvColorUtils;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;

/**
 * Empty stream with a plain background image
 */
public class NullVideoStream extends MixerInputStream<VideoFrame, VideoFrame> {

	private final DecoderResult decoder;
	/**
	 * Guards the pixel writes and the shared frame list, separately from the stream lock.
	 */
	private final Object lock2 = new Object();
	private final VideoFrame blankFrame;
	private final ArrayList<VideoFrame> frameList;
	private final VoiceActivityFilter voiceActivity;
	private final MixerConfig config;

	private void fillBlack() {
		synchronized (lock2) {
			byte[] background = YuvColorUtils.parseRgbToYuv(config.getMixerTextBackgroundColour(), config.getMixerTextBackgroundColour());
			// Writes every pixel, column by column within each row, with the same background
			// value.
			for (int x = 0; x < decoder.getHeight(); x++) {
				for (int y = 0; y < decoder.getWidth(); y++) {
					decoder.writePixel(y, x, background);
				}
			}
		}
	}

	public NullVideoStream(MixerClock mixer, long timeOffset, String id, MixerStream stream, Object lock, String streamId, String streamName, MixerConfig config) {
		super(mixer, timeOffset, id, stream, lock);

		decoder = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(config.getMixerAudioOnlyWidth(), config.getMixerAudioOnlyHeight()));
		decoder.setSyncTime(-1);
		YUVFrame yuv = decoder.softClone();
		// This reference keeps the blank frame alive across polls; close releases it.
		yuv.incrementRef();
		blankFrame = new VideoFrame(yuv, streamId, streamName);
		this.config = config;

		frameList = new ArrayList<VideoFrame>(1);
		voiceActivity = new VoiceActivityFilter(stream, config);
		// Must run after config is set, because fillBlack reads the background colour from it.
		fillBlack();
	}

	@Override
	public void add(VideoFrame data) {
		// Ignore data sent to this stream, use the background image
	}

	@Override
	protected void onEmpty() {

	}

	@Override
	public boolean isReady(long time) {
		return false;
	}

	@Override
	public ArrayList<VideoFrame> pollFrames(long start, long end) {
		return null;
	}

	@Override
	public ArrayList<VideoFrame> pollExpired(long time) {
		synchronized (lock) {
			if (running) {
				// One extra reference for each time the blank frame is handed out.
				blankFrame.frame.incrementRef();
				voiceActivity.updateActivity(blankFrame, time);
				synchronized (lock2) {
					// The same list instance is returned on every poll; the caller empties it, so
					// it holds one entry after each running poll.
					frameList.add(blankFrame);
				}
			}
			// The list is returned even after close, holding whatever the caller left in it.
			return frameList;
		}
	}

	@Override
	public void discardUntil(long key) {

	}

	@Override
	public synchronized void close() {
		synchronized (lock) {
			// Guards against releasing the construction reference twice.
			if (!running) return;
			blankFrame.frame.decrementRef();
			super.close();
		}
	}

	@Override
	public long getFirstTime() {
		// Always -1, so alignStartTimes never shifts this sink and treats audio as the only sink.
		return -1;
	}

	@Override
	public String toString() {
		return "NullVideoStream " + super.toString();
	}

	@Override
	protected VideoFrame wrap(VideoFrame frame) {
		return frame;
	}
}
