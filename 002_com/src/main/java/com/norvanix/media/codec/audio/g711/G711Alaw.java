/*
 * PCMA codec, registered as RTP payload type 8, that converts between A-law bytes and linear
 * samples one sample at a time through G711Algorithms.
 */
package com.norvanix.media.codec.audio.g711;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec.NumberUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class G711Alaw extends AbstractG711 {

	private static Logger log = LoggerFactory.getLogger("_" + G711Alaw.class.getName());

	public G711Alaw() {
		super();
		setAvailable(true);
		setType(CodecType.AUDIO);
		setPriority(95);
		setPt(8);
		setName("PCMA");
	}

	@Override
	public byte[] decode(byte[] data) {
		if (log.isDebugEnabled()) {
			log.debug("decode " + data.length);
		}
		// Each compressed byte gives exactly one linear sample, so the sample array has the same
		// length as the input.
		int[] shorts = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			shorts[i] = G711Algorithms.alaw2linear((char) data[i]);
		}
		final byte[] bytes = NumberUtils.intToByte(shorts);
		decodedDataSize(bytes);
		return bytes;
	}

	@Override
	public byte[] encode(byte[] data) {
		if (log.isDebugEnabled()) {
			log.debug("encode " + data.length);
		}
		// Encoding reads two input bytes per sample, so 320 PCM bytes give 160 shorts and 160
		// A-law bytes.
		final short[] shorts = NumberUtils.byteToShort(data);
		final byte[] encoded = new byte[data.length / 2];
		for (int i = 0; i < shorts.length; i++) {
			encoded[i] = G711Algorithms.linear2alaw(shorts[i]);
		}
		encodedDataSize(encoded);
		return encoded;
	}

	@Override
	public Codec clone() {
		// Only the priority is copied; the other settings are set again by the constructor.
		G711Alaw codec = new G711Alaw();
		codec.setPriority(this.getPriority());
		return codec;
	}

	@Override
	public int getSwfBitsAudioType() {
		// PCM_ALAW
		return 7;
	}
}
