/*
 * Native G.722 codec that wraps a handle to a native library and releases that handle on a
 * separate thread. init opens the handle, and encode and decode pass it to the native methods.
 * close queues the handle and starts a CodecTerminator, and terminate later frees whatever handle
 * is queued.
 */
package com.norvanix.media.codec.audio.g722.x86;

import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.CodecTerminator;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.g722.AbstractG722;

import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class G72216 extends AbstractG722 implements Codec {

	private static Logger log = LoggerFactory.getLogger("_com.norvanix.media.codec.audio.g722.x8664.G72216");

	static {
		String lib = "g722codec";
		try {
			System.loadLibrary(lib);
		} catch (Throwable t) {
			log.error("Can not load lib: " + lib, t);
		}
	}

	/**
	 * -1 until init stores the handle returned by open.
	 */
	protected long pointer = -1;

	/**
	 * Holds the handles whose native release has been handed off to the terminator thread.
	 */
	private final Deque<Long> pendingClose = new ArrayDeque<Long>();

	@Override
	public synchronized byte[] decode(byte[] data) throws CodecException {
		if (log.isDebugEnabled()) {
			log.debug("Decode");
		}
		// Before init, or after close, the codec returns an empty array and never reaches the
		// native code.
		if (!opened) {
			return new byte[0];
		}
		gotNewPacket = true;
		byte[] decodedData = decode(data, pointer);
		decodedDataSize(decodedData);
		return decodedData;
	}

	@Override
	public synchronized byte[] encode(byte[] data) {
		if (log.isDebugEnabled()) {
			log.debug("Encode");
		}
		if (!opened) {
			return new byte[0];
		}
		gotNewPacket = true;
		byte[] encodedData = encode(data, pointer);
		encodedDataSize(encodedData);
		return encodedData;
	}

	@Override
	public synchronized void init() {
		if (!opened) {
			// The native encoder and decoder are opened at 64000, and the returned handle also
			// becomes the codec id.
			pointer = open(64000);
			opened = true;
			setId(pointer);
			notifyResourceOpened();
		}
	}

	@Override
	public synchronized void close() {
		if (opened) {
			opened = false;
			// The handle is queued before the thread starts, so terminate can find it.
			pendingClose.add(pointer);
			CodecTerminator d = new CodecTerminator(this);
			d.setName("Norvanix-CodecTerminator-" + System.currentTimeMillis());
			d.start();
		}
	}

	@Override
	public Codec clone() {
		G72216 g722 = new G72216();
		g722.setPriority(this.priority);
		return g722;
	}

	@Override
	public void terminate() {
		synchronized (this) {
			// poll returns null once the queue is empty, so an extra terminate call frees nothing
			// twice.
			Long handle = pendingClose.poll();
			if (handle != null) {
				close(handle);
			}
		}
		// This runs outside the lock, so listeners are notified without holding the codec's
		// monitor.
		notifyResourceClosed();
	}

	@Override
	public boolean gotNewPacketFlag() {
		return gotNewPacket;
	}

	@Override
	public void resetGotNewPacketFlag() {
		gotNewPacket = false;
	}

	public native byte[] decode(byte[] data, long pointer);

	public native byte[] encode(byte[] data, long pointer);

	public native long open(int rate);

	public native void close(long pointer);

}
