// Small working replacement for the jrtp library (gov.nist.jrtp, not served by a registry), written
// from the calls of the plug-in generation of the media code: RTP over UDP, only the members used.
package gov.nist.jrtp;

import java.util.EventObject;

/**
 * No packet came in for the receive timeout of the session after packets had been flowing.
 */
public class RtpTimeoutEvent extends EventObject {

	public RtpTimeoutEvent(RtpSession source) {
		super(source);
	}
}
