/*
 * Wraps one native transcoder instance behind a long handle. The static block loads libtranscoder
 * from the lib folder under WOWZA_HOME, using Config's platform extension, and only logs a
 * failure. The constructor opens a native instance when needTranscoding is set.
 * setVideoResolutions and setExtraData are synchronized, check opened, and forward the handle.
 * transcode is not synchronized, and it records gotNewPacket before any check. terminate clears
 * opened and then releases the native instance.
 */
package com.norvanix.media.transcoder.video.libavcodec.x8664;

import com.norvanix.media.codec.Terminatable;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.video.exception.TranscoderAlreadyClosedException;
import com.norvanix.media.transcoder.video.libavcodec.AbstractVideoTranscoder;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;

/**
 * Video transcoder backed by the native libtranscoder library.
 * Uses a long handle for the native transcoder.
 */
public class VideoTranscoder extends AbstractVideoTranscoder  implements Terminatable {

	static {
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
	 * Value returned by the native open; it stays 0 until open runs, which happens only when
	 * needTranscoding is true.
	 */
	private long transcoder;

	public VideoTranscoder(TranscoderConfig config) {
		super(config);
		if (needTranscoding) {
			transcoder = open(config);
			opened = true;
			Logger.logger.info(4, "VideoTranscoder init transcoder: " + config.toString() + " -> " + transcoder + " needTranscoding " + needTranscoding);
		}
	}

	@Override
	public synchronized void setVideoResolutions(int src_width, int src_height) throws TranscoderAlreadyClosedException {
		if(!opened) {
			throw new TranscoderAlreadyClosedException();
		}
		setVideoResolutions(transcoder, src_width, src_height);
	}

	@Override
	public synchronized void setExtraData(byte[] data) throws TranscoderAlreadyClosedException {
		if(!opened) {
			throw new TranscoderAlreadyClosedException();
		}
		setExtraData(transcoder, data);
	}
 
	@Override
	public TranscoderResult transcode(byte[] data, long timecode) throws TranscoderAlreadyClosedException {
		// Set before the opened check, so even a call that then throws is recorded as a new
		// packet.
		gotNewPacket = true;
		if(!opened) {
			throw new TranscoderAlreadyClosedException();
		}

		if (!needTranscoding)
			return new TranscoderResult();

		// The timecode reaches native code as a full long, so it is not narrowed.
		return transcode(transcoder, data, timecode);
	}

	@Override
	public long getId() {
		return transcoder;
	}

	public synchronized native long open(TranscoderConfig config);

	/**
	 * Not synchronized itself; terminate holds the instance lock while calling it.
	 */
	public native void close(long transcoder);

	public native TranscoderResult transcode(long transcoder, byte[] data, long timecode);

	public native void setExtraData(long transcoder, byte[] data);

	public native void setVideoResolutions(long transcoder, int src_width, int src_height);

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
		opened = false;
		close(transcoder);
	}

}
