// Small working replacement for the jrtp library (gov.nist.jrtp, not served by a registry), written
// from the calls of the plug-in generation of the media code: RTP over UDP, only the members used.
package gov.nist.jrtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One RTP stream over UDP: a socket bound to a local port, a receiver thread that hands every
 * packet to the listeners, and the remote address packets are sent to.
 */
public class RtpSession {

	/** Receive timeout; also how long stopRtpPacketReceiver may take to be noticed. */
	static final int RECEIVE_TIMEOUT_MILLIS = 1000;

	private static final int MAX_DATAGRAM = 65536;

	private final DatagramSocket socket;
	private final List<RtpListener> listeners = new CopyOnWriteArrayList<RtpListener>();
	private volatile String remoteIpAddress;
	private volatile int remoteRtpRecvPort;
	/** The running receiver thread; a thread stops as soon as it is no longer this one. */
	private volatile Thread receiver;

	RtpSession(InetAddress localAddress, int localPort) throws SocketException {
		socket = new DatagramSocket(new InetSocketAddress(localAddress, localPort));
		socket.setSoTimeout(RECEIVE_TIMEOUT_MILLIS);
	}

	public void addRtpListener(RtpListener listener) {
		listeners.add(listener);
	}

	public void removeRtpListener(RtpListener listener) {
		listeners.remove(listener);
	}

	public void setRemoteIpAddress(String remoteIpAddress) {
		this.remoteIpAddress = remoteIpAddress;
	}

	public void setRemoteRtpRecvPort(int remoteRtpRecvPort) {
		this.remoteRtpRecvPort = remoteRtpRecvPort;
	}

	/**
	 * Sends the packet to the remote address and port set on this session.
	 */
	public void sendRtpPacket(RtpPacket rtpPacket) throws IOException {
		if (remoteIpAddress == null || remoteRtpRecvPort <= 0) {
			throw new IOException("Remote RTP address not set: " + remoteIpAddress + ":" + remoteRtpRecvPort);
		}
		byte[] data = rtpPacket.getData();
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(remoteIpAddress), remoteRtpRecvPort));
	}

	/**
	 * Starts the receiver thread; a second call while it runs does nothing.
	 */
	public synchronized void receiveRTPPackets() {
		if (receiver != null) {
			return;
		}
		Thread thread = new Thread(this::receive, "RtpSession-" + socket.getLocalPort());
		thread.setDaemon(true);
		receiver = thread;
		thread.start();
	}

	public synchronized void stopRtpPacketReceiver() {
		receiver = null;
	}

	/**
	 * Stops the receiver and closes the socket, which frees the local port.
	 */
	public void shutDown() {
		stopRtpPacketReceiver();
		socket.close();
	}

	private void receive() {
		for (RtpListener listener : listeners) {
			listener.handleRtpStatusEvent(new RtpStatusEvent(this));
		}
		byte[] buffer = new byte[MAX_DATAGRAM];
		boolean flowing = false;
		while (receiver == Thread.currentThread() && !socket.isClosed()) {
			DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(datagram);
				RtpPacket packet = new RtpPacket(datagram.getData(), datagram.getLength());
				flowing = true;
				for (RtpListener listener : listeners) {
					listener.handleRtpPacketEvent(new RtpPacketEvent(this, packet));
				}
			} catch (SocketTimeoutException e) {
				// Reported once per silence, not on every timeout of the socket.
				if (flowing) {
					flowing = false;
					for (RtpListener listener : listeners) {
						listener.handleRtpTimeoutEvent(new RtpTimeoutEvent(this));
					}
				}
			} catch (IOException | IllegalArgumentException e) {
				if (socket.isClosed()) {
					break;
				}
				for (RtpListener listener : listeners) {
					listener.handleRtpErrorEvent(new RtpErrorEvent(this, e));
				}
			}
		}
		for (RtpListener listener : listeners) {
			listener.handleRtpStatusEvent(new RtpStatusEvent(this));
		}
	}
}
