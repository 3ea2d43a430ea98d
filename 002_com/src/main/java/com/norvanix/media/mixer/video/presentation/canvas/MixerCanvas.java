package com.norvanix.media.mixer.video.presentation.canvas;

import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

/**
 * Mixer video canvas. Writes frame to output buffer and provides access to it.
 */
public interface MixerCanvas {

	/**
	 * Returns null for a mode not handled below.
	 */
	static MixerCanvas create(CanvasMode mode, int width, int height, String label, String mix_template, MixerConfig config) {
		switch (mode) {

			case JAVA:
				return new JavaCanvas(width, height, label, mix_template, config);
			case NATIVE:
				// NATIVE mode is served by LoggingCanvas.
				return new LoggingCanvas(width, height, label, mix_template, config);
			case MULTI_THREADED_NATIVE:
				return new MultiThreadedCanvas(width, height, label, mix_template, config);
		}
		return null;
	}

	/**
	 * Canvas of the configured mixer video size, with the configured background and watermark.
	 */
	static MixerCanvas create(CanvasMode mode, MixerConfig config) {
		return create(mode, config.getMixerVideoWidth(), config.getMixerVideoHeight(), config.getBackground(),
				config.getWatermark(), config);
	}

	/**
	 * Writes the specified layouts on the canvas.
	 *
	 */
	void writeLayouts(IVideoMixerLayout.Layout[] layouts);

	/**
	 * Returns canvas frame data.
	 */
	DecoderResult getCanvas();

	/**
	 * Width of the canvas.
	 *
	 * @return number of pixels
	 */
	public int getWidth();

	/**
	 * Height of the canvas.
	 *
	 * @return number of pixels
	 */
	public int getHeight();

	/**
	 * Releases resources held by the canvas.
	 */
	void dispose();
}
