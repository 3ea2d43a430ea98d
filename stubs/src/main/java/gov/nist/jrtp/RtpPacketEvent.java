// Small working replacement for the jrtp library (gov.nist.jrtp, not served by a registry), written
// from the calls of the plug-in generation of the media code: RTP over UDP, only the members used.
package gov.nist.jrtp;

import java.util.EventObject;

/**
 * A packet received by a session.
 */
public class RtpPacketEvent extends EventObject {

	private final RtpPacket rtpPacket;

	public RtpPacketEvent(RtpSession source, RtpPacket rtpPacket) {
		super(source);
		this.rtpPacket = rtpPacket;
	}

	public RtpPacket getRtpPacket() {
		return rtpPacket;
	}
}
