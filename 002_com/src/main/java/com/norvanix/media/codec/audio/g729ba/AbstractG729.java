/*
 * Base for the G.729 codecs, offered on payload type 18 with an annexb=no format parameter. It
 * tracks whether the native side is open and whether a packet has passed through. close clears the
 * open flag first and then hands the release to the subclass's terminate.
 */
package com.norvanix.media.codec.audio.g729ba;

import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.media.codec.BaseCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for G.729 codecs, advertised with annexb=no
 * 
 * 
 */
public abstract class AbstractG729 extends BaseCodec implements Codec {

	private static Logger log = LoggerFactory.getLogger("_" + AbstractG729.class.getName());

	protected volatile boolean opened = false;
	protected volatile boolean gotNewPacket = false;

	public AbstractG729() {
		super();
		setAvailable(true);
		setType(CodecType.AUDIO);
		setPriority(80);
		setPt(18);
		setName("G729");
		setSampleRate(8000);
		// This list replaces the inherited formats, so annexb=no is the only format parameter
		// advertised.
		List<FmtpParams> formatsG729 = new ArrayList<FmtpParams>();
		formatsG729.add(new FmtpParams("annexb", "no"));
		formats = formatsG729;
	}

	@Override
	public abstract Codec clone();

	@Override
	public synchronized void close() {
		if (log.isDebugEnabled()) {
			log.info("Close codec " + getName());
		}
		// Checking and clearing the flag under the lock means terminate runs once per opening,
		// even if close is called again.
		if (opened) {
			opened = false;
			terminate();
		}
	}

	@Override
	public boolean gotNewPacketFlag() {
		return gotNewPacket;
	}

	@Override
	public void resetGotNewPacketFlag() {
		gotNewPacket = false;
	}

	/**
	 * Subclasses or callers set this flag whenever a packet is processed; resetGotNewPacketFlag
	 * clears it for the next check.
	 */
	public void setGotNewPacketFlag() {
		this.gotNewPacket = true;
	}

	public boolean isOpened() {
		return opened;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
	}
}
