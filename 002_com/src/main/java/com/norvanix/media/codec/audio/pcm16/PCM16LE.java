/*
 * Audio codec descriptor for 16-bit little-endian PCM. It defaults to 8000 Hz under the name
 * PCM16_LE, and clone keeps the current sample rate.
 */
package com.norvanix.media.codec.audio.pcm16;

import com.norvanix.media.codec.BaseCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.CodecType;

public
class PCM16LE extends BaseCodec {
	
	/**
	 * Default constructor
	 */
	public
	PCM16LE() {
		super();
		setSampleRate(8000);
		setType(CodecType.AUDIO);
		setName("PCM16_LE");
	}
	
	/**
	 * Constructor with Sample Rate parameter
	 * @param sampleRate to set
	 */
	public PCM16LE(final int sampleRate) {
		// Runs the default constructor first so that the type and name are set, then replaces its
		// 8000 Hz default with the given rate.
		this();
		setSampleRate(sampleRate);
	}
	
	@Override
	public
	byte [] decode(final byte [] data)
	throws CodecException {
		return new byte[0];
	}

	@Override
	public
	Codec clone() {
		// The copy keeps only the sample rate, because the constructor resets the type and name to
		// the same fixed values.
		return new PCM16LE(getSampleRate());
	}
	
}
