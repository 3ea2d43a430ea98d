/*
 * Carries DTLS records over a TCP STUN socket: each outgoing record is copied into its own packet
 * and sent, and receive reads from the socket straight into the caller's packet.
 */
package com.norvanix.dtls;

import com.norvanix.ice.IStunSocket;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DTLS transport over a TCP STUN socket.
 *
 */
public class DtlsTcpTransport extends DtlsTransport {
    private final static Logger LOG = LoggerFactory.getLogger("DTLSTcpTransport");
    private IStunSocket socket;
	/**
	 * The read timeout comes from a global setting and is applied only when setTimeout is true;
	 * otherwise the socket keeps its current timeout.
	 */
	public DtlsTcpTransport(IStunSocket socket, InetSocketAddress remoteAddress, int mtu, boolean setTimeout) throws IOException {
		super(remoteAddress, mtu);
		this.socket = socket;
		if (setTimeout) {
			int timeout = Settings.DTLS_SOCKET_TIMEOUT_MS.getValue();
			socket.setSoTimeout(timeout);
		}
	}

	public void close() throws IOException {
		socket.close();
	}

	@Override
	public void send(byte[] bytes, int offset, int length) throws IOException {
	    // Copying gives the packet an array holding exactly the record, since the caller's buffer
	    // may hold other data outside offset and length.
	    byte[] sendBuf = new byte[length];
	    System.arraycopy(bytes, offset, sendBuf, 0, length);
	    DatagramPacket packet = new DatagramPacket(sendBuf, 0, length);
	    socket.send(packet, null);
	}

	public void flush() throws IOException {
	}

	@Override
	void receive(DatagramPacket p) throws IOException {
	    socket.receive(p);
	}

	@Override
	void send(Object data, InetSocketAddress remoteAddress) throws IOException {
	}

}
