/*
 * Wraps one native transcoder instance behind an int handle. The static block loads libtranscoder
 * from the lib folder under WOWZA_HOME, using the platform extension that Config picks. The
 * constructor opens a native instance only when the superclass flag needTranscoding is set, and
 * then sets opened. Each public wrapper first checks opened, then passes the stored handle to the
 * native method with the same name. terminate closes the handle and clears opened. The wrappers
 * are synchronized on the instance, so calls that use the handle do not overlap.
 */
package com.norvanix.media.transcoder.video.libavcodec.x86;

import com.norvanix.media.codec.Terminatable;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.video.exception.TranscoderAlreadyClosedException;
import com.norvanix.media.transcoder.video.libavcodec.AbstractVideoTranscoder;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;

/**
 * Video transcoder backed by the native libtranscoder library.
 * Uses an int handle for the native transcoder.
 */
public class VideoTranscoder extends AbstractVideoTranscoder implements Terminatable {

	static {
		// Catching Throwable means an UnsatisfiedLinkError is only logged and the class still
		// loads; the native methods then throw when first called.
		try {
			String fileName = Config.WOWZA_HOME + "/lib/libtranscoder"
					+ Config.getExtension();
			System.load(fileName);
			Logger.logger.info(4,"Loading library: " + fileName);
		} catch (Throwable e) {
			Logger.logger.error(e);
		}
	}

	/**
	 * Handle returned by the native open; it stays 0 when needTranscoding is false, because open
	 * is never called.
	 */
	private int transcoder;

	public VideoTranscoder(TranscoderConfig config) {
		super(config);
		// No native instance is created when transcoding is not needed; transcode then returns an
		// empty result instead of reaching native code.
		if (needTranscoding) {
			transcoder = open(config);
			opened = true;
			Logger.logger.info(4,"Init transcoder: " + config + " -> " + transcoder + " needTranscoding " + needTranscoding);
		}
	}

	@Override
	public synchronized void setVideoResolutions(int src_width, int src_height) throws TranscoderAlreadyClosedException {
		if (!opened) {
			throw new TranscoderAlreadyClosedException();
		}
		setVideoResolutions(transcoder, src_width, src_height);
	}

	@Override
	public synchronized void setExtraData(byte[] data) throws TranscoderAlreadyClosedException {
		if (!opened) {
			throw new TranscoderAlreadyClosedException();
		}
		setExtraData(transcoder, data);
	}

	@Override
	public synchronized TranscoderResult transcode(byte[] data, long timecode) throws TranscoderAlreadyClosedException {
		if (!opened) {
			throw new TranscoderAlreadyClosedException();
		}

		if (!needTranscoding)
			return new TranscoderResult();

		// The timecode is narrowed to int for the native signature, so values above
		// Integer.MAX_VALUE wrap; for example, 2147483648 becomes -2147483648.
		return transcode(transcoder, data, (int) timecode);
	}

	@Override
	public long getId() {
		// The int handle is widened to long to fit the getId signature.
		return transcoder;
	}

	public synchronized native int open(TranscoderConfig config);

	/**
	 * Synchronized, so it cannot run while another synchronized call is still using the handle.
	 */
	public synchronized native void close(int transcoder);

	public native TranscoderResult transcode(int transcoder, byte[] data, int timecode);

	public native void setExtraData(int transcoder, byte[] data);

	public native void setVideoResolutions(int transcoder, int src_width, int src_height);

	@Override
	protected void finalize() throws Throwable {
		Logger.logger.info("Finalize video transcoder");
		close();
		super.finalize();
	}

	@Override
	public synchronized void terminate() {
		// Releases the native instance and clears opened, so the guarded methods fail their check
		// afterwards.
		close(transcoder);
		// Runs after the native close, still under the instance lock.
		opened = false;
	}


}
