/*
 * Loads a background image file and paints it onto mixer canvas frames. The constructor reads the
 * raw bytes. The first applyBackground call decodes them as PNG at the canvas size, caches the
 * picture and closes the decoder. Later calls copy the cached pixels into each canvas, and release
 * drops the cached picture's reference.
 */
package com.norvanix.media.mixer.video.presentation.canvas;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.util.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws background picture on canvas
 */
public class CanvasBackground {

	private final static Logger log = LoggerFactory.getLogger(CanvasBackground.class);
	private FFDecoder decoder;
	private byte[] backgroundData;
	private DecoderResult cachedBase;
	private DecoderVideoResolution baseResolution;
	private final MixerConfig config;

	public CanvasBackground(String customFile, MixerConfig config) {
		this.config = config;
		// A caller-supplied file wins over the configured background; with neither set, nothing is
		// loaded and applyBackground does nothing.
		if (customFile!=null) {
			loadBackgroundFile(customFile);
		} else {
			loadBackgroundFile(config.getBackground());
		}
	}

	private void loadBackgroundFile(String backgroundFile) {
		if (backgroundFile == null) return;

		try {
			Object conf = null;
			String location;
			// Absolute paths are used as given; a relative name is looked up under the conf
			// directory.
			if (backgroundFile.startsWith("/")) {
				location = backgroundFile;
			} else {
				location = Utils.getFullPath("conf/"+backgroundFile);
			}
			// Clearing the cache forces a fresh decode of the new bytes; a read failure is only
			// logged and backgroundData keeps its old value.
			cachedBase = null;
			log.info("Mixer background file path - "+location);
			backgroundData = Files.readAllBytes(Paths.get(location));
		} catch (IOException e) {
			log.warn("Can't read custom mixer background file");
		}
	}

	private synchronized void createDecoder(DecoderVideoResolution videoResolution) {
		if (decoder != null) {
			decoder.close();
		}

		DecoderConfig config = new DecoderConfig("PNG", TranscoderConfig.SAMPLE_AV_RATIONAL, true);
		decoder = FFCodecFactory.createDecoder(config);
		decoder.setVideoResolution(videoResolution);
	}

	private synchronized DecoderResult getBasePicture(DecoderVideoResolution videoResolution) {
		DecoderResult result;
		if (cachedBase != null) {
			result = cachedBase;
		} else {
			result = renderBasePicture(videoResolution);
		}
		return result;
	}

	private synchronized DecoderResult renderBasePicture(DecoderVideoResolution videoResolution) {
		DecoderResult base;
		try {
			log.debug("Create base " + videoResolution);

			createDecoder(videoResolution);
			// The decoder lives for this one decode only and is closed as soon as decode returns.
			base = decoder.decode(backgroundData, 3000, 3000, 0, 0, FrameType.videoFrameKey);

			closeDecoder();
			if (base != null) {
				cachedBase = base;
				return base;
			} else {
				log.error("Base picture result is null!");
				return null;
			}
		} catch (TranscoderException e) {
			log.error("Failed to prepare base picture! " + videoResolution);

			return null;
		}
	}

	public void applyBackground(DecoderResult canvas) {
		if (backgroundData == null)  return;

		// The size is taken from the first canvas and then kept, so the cached picture matches
		// that first canvas.
		if (baseResolution == null) {
			baseResolution = new DecoderVideoResolution(canvas.getWidth(), canvas.getHeight());
		}
		DecoderResult background = getBasePicture(baseResolution);

		if (background != null) {
			// put copies the background into the canvas and advances both positions; restoring
			// them lets the same cached picture be copied again on the next frame.
			int pos = canvas.data.position();
			int stored = background.data.position();
			canvas.data.put(background.data);
			canvas.data.position(pos);
			background.data.position(stored);
		}
	}

	public void release() {
		if (cachedBase!=null) {
			cachedBase.decrementRef();
		}
	}

	private void closeDecoder() {
		decoder.close();
		decoder = null;
	}
}
