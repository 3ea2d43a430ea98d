// Small working replacement for the jrtp library (gov.nist.jrtp, not served by a registry), written
// from the calls of the plug-in generation of the media code: RTP over UDP, only the members used.
package gov.nist.jrtp;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Creates the RTP sessions of one local host address.
 */
public class RtpManager {

	private final InetAddress localAddress;

	public RtpManager(String localAddress) throws UnknownHostException {
		this.localAddress = InetAddress.getByName(localAddress);
	}

	/**
	 * A session bound to the given local port of this manager's address.
	 */
	public RtpSession createRtpSession(int localPort) throws SocketException {
		return new RtpSession(localAddress, localPort);
	}
}
