/*
 * Wraps a native drawing context bound to one canvas frame's pixel buffer. The constructor asks
 * the native library for a handle over that buffer, and write, clear and destroy each pass that
 * handle back to native code.
 */
package com.norvanix.media.mixer.video.presentation.canvas;

import com.norvanix.media.transcoder.DecoderResult;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeCanvas {

	private final static Logger log = LoggerFactory.getLogger(NativeCanvas.class);

	/**
	 * Holding the frame keeps its buffer reachable while this object lives.
	 */
	private final DecoderResult canvas;

	private final long pointer;

	static {
		final String libName = "canvas";
		try {
			System.loadLibrary(libName);
		} catch (Throwable e) {
			log.error("Can not load lib: " + libName, e);
		}
	}

	public NativeCanvas(DecoderResult canvas) {
		this.canvas = canvas;
		this.pointer = create(canvas.data, canvas.width, canvas.height);
	}


	public void write(ByteBuffer source, int sourceX, int sourceY, int sourceWidth, int sourceHeight, int destX, int destY, boolean borderOnly) {
		write(pointer, source, sourceX, sourceY, sourceWidth, sourceHeight, destX, destY, borderOnly);
	}

	public void clear() {
		clear(pointer);
	}

	public void destroy() {
		destroy(pointer);
	}


	private native long create(ByteBuffer dstBuf, int dstWidth, int dstHeight);

	private native void write(long pointer, ByteBuffer source, int sourceX, int sourceY, int sourceWidth, int sourceHeight, int destX, int destY, boolean borderOnly);

	private native void clear(long pointer);

	private native void destroy(long pointer);
}
