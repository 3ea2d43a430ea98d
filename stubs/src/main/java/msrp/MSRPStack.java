// Stand-in for the MSRP library (msrp.*, not served by a registry), in the form the plug-in
// generation of the media code (com.norvanix.media.MediaSession, SdpCreator) calls it; like
// MsrpSession it opens no MSRP connection.
package msrp;

public final class MSRPStack {

	private MSRPStack() {
	}

	/**
	 * The TCP port announced for MSRP in the SDP.
	 */
	public static int getMSRPPort() {
		return MsrpPorts.getPort();
	}
}
