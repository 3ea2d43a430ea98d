/*
 * PCMU codec, registered as RTP payload type 0, that mirrors the A-law codec but uses the u-law
 * conversions in G711Algorithms.
 */
package com.norvanix.media.codec.audio.g711;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec.NumberUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class G711Ulaw extends AbstractG711 {

	private static Logger log = LoggerFactory.getLogger("_" + G711Ulaw.class.getName());

	/**
	 * No setup is needed, because the conversion works from static methods and keeps no
	 * per-instance state.
	 */
	@Override
	public void init() {

	}

	public G711Ulaw() {
		super();
		setAvailable(true);
		setType(CodecType.AUDIO);
		setPriority(90);
		setPt(0);
		setName("PCMU");
	}

	@Override
	public byte[] decode(byte[] data) {
		if (log.isDebugEnabled()) {
			log.debug("decode " + data.length);
		}

		// One u-law byte expands to one linear sample before NumberUtils packs the samples back
		// into bytes.
		final int[] shorts = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			shorts[i] = G711Algorithms.ulaw2linear((char) data[i]);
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
		final short[] shorts = NumberUtils.byteToShort(data);
		// The output holds one byte per two input bytes; for example, 320 bytes of 16-bit PCM
		// encode to 160 bytes.
		final byte[] encoded = new byte[data.length / 2];
		for (int i = 0; i < shorts.length; i++) {
			encoded[i] = G711Algorithms.linear2ulaw(shorts[i]);
		}
		encodedDataSize(encoded);
		return encoded;
	}

	@Override
	public Codec clone() {
		// A fresh instance gets the constructor defaults, and only the priority is carried over.
		G711Ulaw codec = new G711Ulaw();
		codec.setPriority(this.getPriority());
		return codec;
	}

	@Override
	public int getSwfBitsAudioType() {
		// PCM_u-LAW
		return 8;
	}
}
