/*
 * Base for Speex codecs that hand each buffer to a Decoder and an Encoder built once for a fixed
 * sample rate. decode and encode pass through to those objects and report the output size to the
 * base codec before returning it. close does nothing, and the SWF audio type is fixed at 11.
 */
package com.norvanix.media.codec.audio.speex;

import com.norvanix.media.codec.BaseCodec;
import com.norvanix.media.codec.CodecEncoder;
import com.norvanix.media.codec.CodecDecoder;
import com.norvanix.media.codec.CodecException;

public
abstract class AbstractSpeex extends BaseCodec {

	protected final CodecEncoder encoder;
	protected final CodecDecoder decoder;
	
	public AbstractSpeex(final int sampleRate) {
		super();
		// Both helpers are final and are built once for the given rate, so one codec instance
		// cannot later switch its sample rate.
		this.decoder = new Decoder(this, sampleRate);
		this.encoder = new Encoder(this, sampleRate);
		// The field is assigned directly instead of through setSampleRate.
		this.sampleRate = sampleRate;
		setName("speex");
	}

	@Override
	public
	byte [] decode(final byte [] data)
	throws CodecException {
		// A null returned by the decoder after an internal error reaches decodedDataSize
		// unchanged.
		final byte [] out = decoder.decode(data);
	    decodedDataSize(out);
	    return out;
	}

	@Override
	public
	byte [] encode(final byte [] data)
	throws CodecException {
		final byte [] out = encoder.encode(data);
		encodedDataSize(out);
		return out;
	}

	@Override
	public
	void close() {
		
	}

	@Override
	public int getSwfBitsAudioType() {
		// SWF sound format id for Speex
		return 11;
	}	
}
