/*
 * Native G.722 codec for x86-64 that keeps one native handle from init to close. encode and decode
 * pass that handle to the native library. Unlike the x86 variant, close releases the handle at
 * once on the calling thread.
 */
package com.norvanix.media.codec.audio.g722.x8664;

import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.g722.AbstractG722;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class G72216 extends AbstractG722 implements Codec {

	private static Logger log = LoggerFactory.getLogger("_" + G72216.class.getName());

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

	@Override
	public synchronized byte[] decode(byte[] data) throws CodecException {
		if (log.isDebugEnabled()) {
			log.debug("Decode");
		}
		// An unopened codec gives an empty array instead of calling the native code with an
		// invalid handle.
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
			// The handle opened at 64000 is reused by every later encode, decode and close call.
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
			// terminate is synchronized too, and Java locks are reentrant, so calling it while
			// holding the lock is allowed.
			terminate();
		}
	}

	@Override
	public Codec clone() {
		G72216 g722 = new G72216();
		g722.setPriority(this.priority);
		return g722;
	}

	@Override
	public synchronized void terminate() {
		close(pointer);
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
