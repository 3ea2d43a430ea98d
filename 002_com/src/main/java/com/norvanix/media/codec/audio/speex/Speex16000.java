/*
 * Java Speex codec at 16000 Hz that is marked available, with payload type 100 and priority 100.
 * init does nothing. clone builds a fresh instance and copies over the current payload type and
 * priority.
 */
package com.norvanix.media.codec.audio.speex;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;

public
class Speex16000 extends AbstractSpeex {

	private static final int SAMPLE_RATE_16000 = 16000;
	
	/**
	 * Constructor
	 */
	public Speex16000() {
        super(SAMPLE_RATE_16000);
        // Unlike Speex8000, this codec is advertised as available.
        setAvailable(true);
		setType(CodecType.AUDIO);
		setPriority(100);
		setPt(100);
	}

	@Override
	public void init() {}

	@Override
    public Codec clone() {
		// The new instance starts at 100/100. Copying afterwards keeps any values changed on this
		// instance.
		Speex16000 codec16000 = new Speex16000();
		codec16000.setPt(this.getPt());
		codec16000.setPriority(this.getPriority());
    	return codec16000;
    }


}
