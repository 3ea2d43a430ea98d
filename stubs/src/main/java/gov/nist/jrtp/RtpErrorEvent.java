// Small working replacement for the jrtp library (gov.nist.jrtp, not served by a registry), written
// from the calls of the plug-in generation of the media code: RTP over UDP, only the members used.
package gov.nist.jrtp;

import java.util.EventObject;

/**
 * The receiver of a session failed on a datagram or on its socket.
 */
public class RtpErrorEvent extends EventObject {

	private final Throwable cause;

	public RtpErrorEvent(RtpSession source, Throwable cause) {
		super(source);
		this.cause = cause;
	}

	public Throwable getCause() {
		return cause;
	}
}
