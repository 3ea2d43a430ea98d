/*
 * Base class for the G.711 codecs: it fixes the sample rate for both law variants and logs when a
 * codec is closed.
 */
package com.norvanix.media.codec.audio.g711;

import com.norvanix.media.codec.BaseCodec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of G.711
 * 
 * 
 */
public abstract class AbstractG711 extends BaseCodec {
	
	private static Logger log = LoggerFactory.getLogger("_" + AbstractG711.class.getName());

	public AbstractG711() {
		super();
		// 8000 Hz applies to every subclass, because their constructors call this one first.
		setSampleRate(8000);
	}

	@Override
	public void close() {
		if (log.isDebugEnabled()) {
			log.info("Close codec " + getName());
		}
	}

}
