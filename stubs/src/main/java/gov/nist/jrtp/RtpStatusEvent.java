// Small working replacement for the jrtp library (gov.nist.jrtp, not served by a registry), written
// from the calls of the plug-in generation of the media code: RTP over UDP, only the members used.
package gov.nist.jrtp;

import java.util.EventObject;

/**
 * The receiver of a session started or stopped.
 */
public class RtpStatusEvent extends EventObject {

	public RtpStatusEvent(RtpSession source) {
		super(source);
	}
}
