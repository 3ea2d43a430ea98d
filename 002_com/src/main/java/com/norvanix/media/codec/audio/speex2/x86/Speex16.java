/*
 * Wraps a native Speex codec through JNI and keeps the int handle returned by the native open in
 * pointer. init opens the handle once, and encode and decode pass it to the native code while the
 * codec is opened. close does not release the handle on the caller's thread; it passes that job to
 * a CodecTerminator thread. That thread waits until a whole DELAY passes with no encode or decode
 * setting gotNewPacket, then releases the handle it captured, so calls already past the opened
 * check can finish first.
 */
package com.norvanix.media.codec.audio.speex2.x86;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.speex2.AbstractSpeex;
import com.norvanix.media.codec.audio.speex2.SpeexSettings;
import com.norvanix.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Speex16 extends AbstractSpeex {

	private static Logger log = LoggerFactory.getLogger("_com.norvanix.media.codec.audio.speex2.x86.Speex16");
	
	/**
	 * Holds -1 until init stores the handle from the native open.
	 */
	protected int pointer = -1;
	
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
	public byte[] encode(byte[] pcm) {
		// Once closed, a call returns an empty array and never reaches the native code.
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
	public byte[] decode(byte[] encoded) {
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
	public void init() {
		if (!opened) {
			// Runs only while not opened, so repeated init calls do not open a second handle.
			pointer = open(SpeexSettings.parseSpeexPolicy());
			opened = true;
			notifyResourceOpened();
		}
	}

	
	/* (non-Javadoc)
	 * @see com.norvanix.media.codec.Codec#close()
	 */
	@Override
	public void close() {
		if (opened) {
			opened = false;
			// Example: an encode at t=0 leaves gotNewPacket true. The terminator clears it, sleeps
			// 1000 ms, finds it still false and releases the handle about one second after close.
			CodecTerminator terminator = new CodecTerminator();
			Utils.setThreadName("Speex-CodecTerminator", terminator);
			terminator.start();
		}
	}
	
	
	@Override
	public synchronized void terminate() {
		close(pointer);
		notifyResourceClosed();
	}
	
	
	class CodecTerminator extends Thread {
		public static final long DELAY = 1000;
		
		// Handle that was open when close was called; a later init may replace pointer.
		private final int handle = pointer;
		
		@Override
		public void run() {
			long start = System.currentTimeMillis();
			
			while (gotNewPacket) {
				gotNewPacket = false;
				sleep();
			}
			
			close(handle);
			notifyResourceClosed();
			
			long end = System.currentTimeMillis();
			long duration = end- start;
			if (log.isDebugEnabled()) {
				log.info(this.getName() + " terminated in " + duration);
			}
		}
		
		private void sleep() {
			try {
				// Calls the static Thread.sleep on the terminator's own thread. An interrupt only
				// cuts this pause short, and the loop then rechecks the flag.
				this.sleep(DELAY);
			} catch (InterruptedException e) {
			}
		}
	}

	
	
	/*
	 * native methods
	 */
	public native byte[] decode(byte[] enc, int pointer);
	
	public native byte[] code(byte[] data, int pointer);
	
	public native int open(SpeexSettings settings);
	
	public native void close(int pointer);
	
	
	
	/* (non-Javadoc)
	 * @see com.norvanix.media.codec.Codec#getSwfBitsAudioType()
	 */
	@Override
	public int getSwfBitsAudioType() {
		return 11;
	}
	
	
}
