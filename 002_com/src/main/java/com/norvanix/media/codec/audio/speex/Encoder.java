/*
 * Wraps a JSpeex SpeexEncoder whose quality, VBR and complexity come from static fields. A static
 * initializer fills those fields once per class load from the SPEEX_IN_POLICY setting. Every
 * Encoder built afterwards reads them in its constructor, so a policy change affects only encoders
 * created after the fields change. encode compresses one buffer of PCM and returns a copy of the
 * produced bytes.
 */
package com.norvanix.media.codec.audio.speex;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecEncoder;
import com.norvanix.media.codec.CodecException;
import com.norvanix.sdk.setting.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xiph.speex.SpeexEncoder;

/**
 * Speex encoder facade
 * 
 */
public class Encoder implements CodecEncoder {
	
	private static Logger log = LoggerFactory.getLogger("_"+Encoder.class.getName());
	
	private final Codec codec;

	private SpeexEncoder speexEncoder;
	/**
	 * A reused output buffer of 44100 bytes. encode copies only the produced bytes out of it.
	 */
	private final byte[] processedData = new byte [44100];
	private int count = 0;

	public static final int MODE = 1;
	public static int QUALITY = 10;
    public static final int CHANNELS = 1;
    // Speex encoder complexity
    public static int ALGORITHMIC_COMPLEXITY = 4;
    // Variable Bit Rate (VBR) encoding switch
    public static boolean USE_VARIABLE_BITRATE_ENCODING = false;
    public static float VARIABLE_BITRATE_QUALITY = 6f;

    // quality,USE_VARIABLE_BITRATE_ENCODING,VARIABLE_BITRATE_QUALITY,ALGORITHMIC_COMPLEXITY
	private static final String NORMAL_POLICY = "6,true,6,3";
	private static final String GOOD_POLICY = "8,false,8,4";
	private static final String BEST_POLICY = "10,false,10,5";
	private static final String ULTIMATE_POLICY = "10,false,10,10";
	private static final String DEFAULT_POLICY = GOOD_POLICY;

	static {
		// A null setting selects GOOD_POLICY. A named level maps to its tuple, for example "best"
		// becomes "10,false,10,5". Any other string is passed on as a raw tuple.
		String speexPolicy = Settings.SPEEX_IN_POLICY.getValue();
		if(speexPolicy == null) {
			speexPolicy = DEFAULT_POLICY;
		}else {
			if(speexPolicy.equals("normal")) {
				speexPolicy = NORMAL_POLICY;
			}else if(speexPolicy.equals("good")) {
				speexPolicy = GOOD_POLICY;
			}else if(speexPolicy.equals("best")) {
				speexPolicy = BEST_POLICY;
			}else if(speexPolicy.equals("ultimate")) {
				speexPolicy = ULTIMATE_POLICY;
			}
		}
		// If parsing fails, the default is applied again. This also overwrites any fields the
		// failed attempt had already set, such as QUALITY when only the third field was bad.
		try {
			applyPolicy(speexPolicy);
		} catch (Exception e) {
			log.info("Can not apply speex policy: " + speexPolicy + ". Default speex policy will be applied");
			try {
				applyPolicy(DEFAULT_POLICY);
			} catch (Exception ex) {
				log.error("Can not apply default speex policy", ex);
			}
		}
		log.info("Speex policy has been applied:\n" +
				"QUALITY: "+QUALITY+", " +
				"USE_VARIABLE_BITRATE_ENCODING: "+USE_VARIABLE_BITRATE_ENCODING + ", " +
				"VARIABLE_BITRATE_QUALITY: "+VARIABLE_BITRATE_QUALITY + ", " +
				"ALGORITHMIC_COMPLEXITY: "+ALGORITHMIC_COMPLEXITY
		);
	}

	/**
	 * Expects at least four comma-separated fields, in the order quality, VBR switch, VBR quality,
	 * complexity. Fewer fields throw ArrayIndexOutOfBoundsException. A non-numeric first, third or
	 * fourth field throws NumberFormatException.
	 */
	private static void applyPolicy(String speexPolicy) throws Exception {

		String[] split = speexPolicy.split(",");

		QUALITY = Integer.parseInt(split[0]);
		USE_VARIABLE_BITRATE_ENCODING = Boolean.parseBoolean(split[1]);
		// Parsed as an int and widened to float, so "6.5" fails, while "6" becomes 6.0f.
		VARIABLE_BITRATE_QUALITY = Integer.parseInt(split[2]);
		ALGORITHMIC_COMPLEXITY = Integer.parseInt(split[3]);

	}

	public Encoder(final Codec codec, int sampleRate) {
		super();
		this.codec = codec;
		speexEncoder = new SpeexEncoder();
		// Quality is passed at init. Complexity and VBR are then set on the inner encoder, using
		// the static values current at this moment.
		speexEncoder.init(MODE, QUALITY, sampleRate, CHANNELS);
		speexEncoder.getEncoder().setComplexity(ALGORITHMIC_COMPLEXITY);
		speexEncoder.getEncoder().setVbr(USE_VARIABLE_BITRATE_ENCODING);
		speexEncoder.getEncoder().setVbrQuality(VARIABLE_BITRATE_QUALITY);
	}

	@Override
	public
	byte [] getEncoderExtradata()
			throws CodecException {
		return null;
	}

	@Override
	public
	byte [] encode(final byte [] rawData) {
		byte[] encodedData = null;
		int length = rawData.length;
		speexEncoder.processData(rawData, 0, length);
		int size = speexEncoder.getProcessedData(processedData, 0);
		encodedData = new byte[size];
		System.arraycopy(processedData, 0, encodedData, 0, size);
		return encodedData;
	}

}
