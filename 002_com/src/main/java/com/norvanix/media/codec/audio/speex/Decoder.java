/*
 * Wraps a JSpeex SpeexDecoder set up for mode 1, mono and perceptual enhancement. Each decode call
 * feeds one packet to it, collects the PCM bytes it produced in a reused buffer, and returns a
 * copy sized to the output.
 */
package com.norvanix.media.codec.audio.speex;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xiph.speex.SpeexDecoder;

public
class Decoder implements CodecDecoder {
    
    private static Logger log = LoggerFactory.getLogger("_"+Decoder.class.getName());
	
	private final Codec codec;

    private SpeexDecoder speexDecoder;
	private byte [] processedData;

	public static final int MODE = 1;
    public static final int CHANNELS = 1;
    public static final boolean ENCHANCED = true;

	/**
	 * Constructor
	 * @param codec object to use
	 * @param sampleRate to set
	 */
	public Decoder(final Codec codec, final int sampleRate) {
		this.codec = codec;
		// One scratch buffer of 176400 bytes is reused on every call. Each result is copied out,
		// so a caller's array is not overwritten by the next decode.
		this.processedData = new byte[176400];
		speexDecoder = new SpeexDecoder();
		speexDecoder.init(MODE, sampleRate, CHANNELS, ENCHANCED);
	}

	@Override
    public
    byte [] decode(final byte [] data) {
        byte[] decodedData = null;
    	try {
			speexDecoder.processData(data, 0, data.length);
            // Writes from offset 0 and returns the byte count. That count sets the length of the
            // returned copy.
            int size = speexDecoder.getProcessedData(processedData, 0);
            decodedData = new byte[size];
            System.arraycopy(processedData, 0, decodedData, 0, size);
		} catch (Exception e) {
			log.error("Decode error", e);
		}
        
        return decodedData;
    }

}
