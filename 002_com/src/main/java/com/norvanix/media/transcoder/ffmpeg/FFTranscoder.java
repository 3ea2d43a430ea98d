/*
 * Wraps a native transcoder reached through JNI from the fptj library, which the static
 * initializer loads. If transcoding is needed, the constructor opens the handle, marks it open and
 * registers it with NativeResourceMonitor; a failure there is only logged and leaves the
 * transcoder unopened. Every native call takes that handle. The public methods that use it are
 * synchronized and throw TranscoderException while it is not open, and terminate closes the handle
 * once and unregisters it. Only transcode does work; encode and decode return null.
 */
package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.media.NativeResourceMonitor;
import com.norvanix.media.MediaResource;
import com.norvanix.media.ResourceType;
import com.norvanix.media.codec.Terminatable;
import com.norvanix.media.transcoder.AbstractTranscoder;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.utils.AVRational;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FFTranscoder transcodes video packets to other codec.
 */
@Deprecated
public class FFTranscoder extends AbstractTranscoder implements Terminatable, MediaResource {
	private static Logger log = LoggerFactory.getLogger("FFTranscoder");
	private long transcoder;
	private long processedDataSize = 0;

	static {
		String lib = "fptj";
		try {
			// A load failure is only logged, so the class still initializes, but later native
			// calls fail with UnsatisfiedLinkError.
			System.loadLibrary(lib);
		}catch (Throwable t) {
			log.error("Can not load lib: "+lib,t);
		}
	}

	public FFTranscoder(TranscoderConfig config) {
		super(config);
		if (needTranscoding) {
			// Catches Throwable so that a native or linkage error while opening leaves opened
			// false instead of failing construction.
			try {
				transcoder = open(config);
				opened=true;
				NativeResourceMonitor.getInstance().registerResource(this);
				log.info("init transcoder: " + config
						.toString() + " -> " + transcoder + " needTranscoding " + needTranscoding);
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Sets the dimensions for destination images
	 * 
	 * @param width
	 * @param height
	 */
	@Override
	public synchronized void setVideoResolutions(int width, int height) throws TranscoderException {
		if (!opened) {
			throw new TranscoderException();
		}
		setVideoResolutions(transcoder, width, height);
		log.debug("setVideoResolutions transcoder " + this);
	}

	/**
	 * Sets the video codec extra data
	 * 
	 * @param data
	 */
	@Override
	public synchronized void setExtraData(byte[] data) throws TranscoderException {
		if (!opened) {
			throw new TranscoderException();
		}
		setExtraData(transcoder, data);
	}

	@Override
	public synchronized void requestIFrame() throws TranscoderException {
		if (!opened) {
			throw new TranscoderException();
		}
		requestIFrame(transcoder);
	}
	

	/**
	 * Transcode frame
	 * 
	 * @param data
	 *            video frame
	 * @param timestamp
	 *            timestamp of the frame
	 */
	@Override
	public synchronized TranscoderResult transcode(byte[] data, long timestamp) throws TranscoderException {
		if (log.isDebugEnabled()) {
			log.debug("transcoding detected on transcoderId " + transcoder);
		}
		// The flag is set before the open check, so even a call that then throws counts as a new
		// packet.
		gotNewPacket=true;
		if (!opened) {
			throw new TranscoderException();
		}
		// Without transcoding, an empty result is returned and nothing is counted.
		if (!needTranscoding) {
			return new TranscoderResult();
		}
		TranscoderResult result = transcode(transcoder, data, timestamp);
		// A null result is returned as is; otherwise the timestamp is rescaled from the source
		// rational to the target rational only when they differ, and the output bytes are counted
		// only in that case.
		if (result != null && !transcoderConfig.getRationalFrom().equals(transcoderConfig.getRationalTo())) {
			result.timestamp = AVRational
					.rescale(result.timestamp, transcoderConfig.getRationalFrom(), transcoderConfig.getRationalTo());
			for (int i = 0; i < result.data.length; i++) {
				processedDataSize(result.data[i]);
			}
		}
		return result;
	}

	/**
	 * Stub, always returns null
	 * @throws TranscoderException
	 */
	@Override
	public TranscoderResult encode(byte[] data, long timestamp, boolean enforceGOP, int sumFrameDuration)
			throws TranscoderException {
		return null;
	}

	@Override
	public TranscoderResult decode(byte[] data, long timestamp, boolean enforceGOP)
			throws TranscoderException {
		return null;
	}

	/**
	 * Returns the native handle that the other native methods take as their first argument.
	 */
	public synchronized native long open(TranscoderConfig config);

	public native void close(long transcoder);

	public native TranscoderResult transcode(long transcoder, byte[] data, long timestamp);

	public native void setExtraData(long transcoder, byte[] data);

	public native void setVideoResolutions(long transcoder, int width, int height);

	public native void requestIFrame(long transcoder);

	@Override
	public void terminate() {
		log.debug("Close video transcoder id "+transcoder);
		// The handle is closed once, and opened is cleared so later calls throw instead of reusing
		// it; unregistering follows so the monitor stops listing it.
		if (opened) {
			opened = false;
			close(transcoder);
		}
		NativeResourceMonitor.getInstance().unregisterResource(this);
	}

	@Override
	public String getName() {
		return "TRANSCODER:" + transcoderConfig.getFrom() + "->" + transcoderConfig.getTo();
	}

	@Override
	public long getId() {
		return transcoder;
	}

	@Override
	public ResourceType getResourceType() {
		return ResourceType.VIDEO_TRANSCODER;
	}

	@Override
	public int getAverageProcessingTime() {
		// Returns -1 because this class does not measure processing time.
		return -1;
	}

	@Override
	public long getProcessedDataSize() {
		return processedDataSize;
	}

	@Override
	public void processedDataSize(byte[] data) {
		// Adds the byte length of data; null adds zero.
		processedDataSize += (data != null) ? data.length : 0;
	}
}
