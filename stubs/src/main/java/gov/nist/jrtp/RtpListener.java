// Small working replacement for the jrtp library (gov.nist.jrtp, not served by a registry), written
// from the calls of the plug-in generation of the media code: RTP over UDP, only the members used.
package gov.nist.jrtp;

import java.util.EventListener;

/**
 * Receives what an RtpSession reports: packets, status changes of its receiver, silence and errors.
 */
public interface RtpListener extends EventListener {

	void handleRtpPacketEvent(RtpPacketEvent rtpPacketEvent);

	void handleRtpStatusEvent(RtpStatusEvent rtpStatusEvent);

	void handleRtpTimeoutEvent(RtpTimeoutEvent rtpTimeoutEvent);

	void handleRtpErrorEvent(RtpErrorEvent rtpErrorEvent);
}
