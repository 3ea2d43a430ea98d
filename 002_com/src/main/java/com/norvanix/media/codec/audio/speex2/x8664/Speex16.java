/*
 * Wraps a native Speex codec through JNI using a long handle from the native open. Every method
 * that touches the handle is synchronized on the instance. close can therefore release the handle
 * directly through terminate while no encode or decode is inside the native code.
 */
package com.norvanix.media.codec.audio.speex2.x8664;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.speex2.AbstractSpeex;
import com.norvanix.media.codec.audio.speex2.SpeexSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Speex16 extends AbstractSpeex {

	private static Logger log = LoggerFactory.getLogger("_com.norvanix.media.codec.audio.speex2.x8664.Speex16");
	
	/**
	 * Holds -1 until init stores the handle returned by the native open.
	 */
	protected long pointer = -1;
	
	static {
		String lib = "fpsj";
		try {
			System.loadLibrary(lib);
		} catch (Throwable t) {
			log.error("Can not load lib: " + lib, t);
		}
	}
	
	
	
	/*
	 * (non-Javadoc)
	 * @see com.norvanix.media.codec.Codec#clone()
	 */
	@Override
	public Codec clone() {
		Speex16 c = new Speex16();
		c.setPriority(priority);
		return c;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.norvanix.media.codec.Codec#encode(byte[])
	 */
	@Override
	public synchronized byte[] encode(byte[] pcm) {
		if (log.isDebugEnabled()) {
			log.debug("Encode");
		}
		
		// This check runs under the same lock as close. After close, and until init runs again, a
		// call returns an empty array without reaching the native code.
		if (!opened) {
			return new byte[0];
		}
		gotNewPacket = true;
		byte[] encoded = code(pcm, pointer);
		encodedDataSize(encoded);
		return encoded;
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.norvanix.media.codec.Codec#decode(byte[])
	 */
	@Override
	public synchronized byte[] decode(byte[] encoded) {
		if (log.isDebugEnabled()) {
			log.debug("Decode");
		}

		if (!opened) {
			return new byte[0];
		}
		gotNewPacket = true;
		byte[] pcm = decode(encoded, pointer);
		decodedDataSize(pcm);
		return pcm;
	}

	
	/* (non-Javadoc)
	 * @see com.norvanix.media.codec.Codec#init()
	 */
	@Override
	public synchronized void init() {
		if (!opened) {
			pointer = open(SpeexSettings.parseSpeexPolicy());
			opened = true;
			notifyResourceOpened();
		}
	}

	
	/* (non-Javadoc)
	 * @see com.norvanix.media.codec.Codec#close()
	 */
	@Override
	public synchronized void close() {
		if (opened) {
			opened = false;
			// terminate re-enters the monitor this thread already holds, which Java locks allow,
			// and the handle is released before close returns.
			terminate();
		}
	}
	
	
	@Override
	public synchronized void terminate() {
		close(pointer);
		notifyResourceClosed();
	}
	
	
	/*
	 * native methods
	 */
	public native byte[] decode(byte[] enc, long pointer);
	
	public native byte[] code(byte[] data, long pointer);
	
	public native long open(SpeexSettings settings);
	
	public native void close(long pointer);
	
	
	
	/* (non-Javadoc)
	 * @see com.norvanix.media.codec.Codec#getSwfBitsAudioType()
	 */
	@Override
	public int getSwfBitsAudioType() {
		return 11;
	}
	
	
}
