// Stand-in for the MSRP library (msrp.*, not served by a registry), in the form the plug-in
// generation of the media code (com.norvanix.media.MediaSession, SdpCreator) calls it; like
// MsrpSession it opens no MSRP connection.
package msrp;

import com.norvanix.sdk.rtmp.Config;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One MSRP session: its own MSRP URI (announced in the a=path line of the SDP), the path to the
 * peer taken from the peer's SDP, and the listeners of the session.
 */
public class Session {

	private final Object owner;
	private final URI uri;
	private final List<URI> toPath = new ArrayList<URI>();
	private final List<MSRPSessionListener> listeners = new CopyOnWriteArrayList<MSRPSessionListener>();
	private boolean torndown;

	/**
	 * @param owner      the media session this MSRP session belongs to
	 * @param remotePath the MSRP URI of the peer, when already known
	 */
	public Session(Object owner, URI remotePath) {
		this.owner = owner;
		this.uri = URI.create("msrp://" + Config.getInstance().getProperty("ip") + ":" + MSRPStack.getMSRPPort() + "/"
				+ UUID.randomUUID().toString().replace("-", "") + ";tcp");
		if (remotePath != null) {
			toPath.add(remotePath);
		}
	}

	public URI getURI() {
		return uri;
	}

	public void addMSRPSessionListener(MSRPSessionListener listener) {
		listeners.add(listener);
	}

	/**
	 * Appends a hop of the path to the peer.
	 */
	public synchronized void addToPath(URI hop) {
		if (torndown) {
			throw new IllegalStateException("MSRP session " + uri + " of " + owner + " is torn down");
		}
		toPath.add(hop);
	}

	public synchronized void tearDown() {
		torndown = true;
		toPath.clear();
		listeners.clear();
	}
}
