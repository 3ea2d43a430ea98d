/*
 * Builds a Speex resampler for the processor architecture reported by Config. The two-rate
 * overload always asks for HIGH_QUALITY.
 */
package com.norvanix.media.transcoder.audio.resample;

import com.norvanix.media.transcoder.audio.resample.speexresampler.x8664.SpeexResampler;
import com.norvanix.sdk.config.Config;

public class ResamplerFactory {

    public synchronized static Resampler createResampler(float sampleRate, float destSampleRate) {
        int quality = Resampler.HIGH_QUALITY;
        return createResampler(quality, sampleRate, destSampleRate);
    }

    public synchronized static Resampler createResampler(int quality, float sampleRate, float destSampleRate) {     
	String osArch = Config.getOsArch();	
	// Rates are truncated to int, and the architecture names are matched case-sensitively. Any
	// architecture other than these two returns null, so callers such as AudioTranscoder get a
	// null resampler.
	if (osArch.equals("x8664")){
            return new SpeexResampler(quality, (int)sampleRate, (int)destSampleRate);
	}else if (osArch.equals("X86")){
            return new com.norvanix.media.transcoder.audio.resample.speexresampler.x86.SpeexResampler(quality, (int)sampleRate, (int)destSampleRate);
 	}else{
 		return null;
 	}
    }    
}
