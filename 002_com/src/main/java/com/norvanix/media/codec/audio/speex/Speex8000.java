/*
 * Java Speex codec at 8000 Hz that is marked unavailable, with payload type 98 and priority 85.
 * init does nothing. clone rebuilds the codec and carries over the current payload type and
 * priority.
 */
package com.norvanix.media.codec.audio.speex;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;

public
class Speex8000 extends AbstractSpeex {

    private static final int SAMPLE_RATE_8000 = 8000;

    @Override
    public void init() {

    }

    /**
	 * Constructor
	 */
	public Speex8000() {
        super(SAMPLE_RATE_8000);
        // Starts unavailable, while the 16000 Hz variant starts available.
        setAvailable(false);
		setType(CodecType.AUDIO);
		setPriority(85);
		setPt(98);
	}
	
	@Override
	public
	Codec clone() {
		// The fresh instance resets to 98/85 before the current values are copied in.
		Speex8000 codec8000 = new Speex8000();
		codec8000.setPt(this.getPt());
		codec8000.setPriority(this.getPriority());
		return codec8000;
	}

}
