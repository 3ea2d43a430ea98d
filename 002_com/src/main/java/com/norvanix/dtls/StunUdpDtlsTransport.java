/*
 * Carries DTLS traffic over a STUN socket by passing each receive and each addressed send to that
 * socket; closing the transport closes the socket.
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
 * DTLS transport over a STUN socket.
 *
 */
public class StunUdpDtlsTransport extends DtlsTransport {
    private final static Logger LOG = LoggerFactory.getLogger("DTLSStunUdpTransport");
    private IStunSocket socket;
	/**
	 * When setTimeout is true, the DTLS read timeout from the global setting is applied to the
	 * socket.
	 */
	public StunUdpDtlsTransport(IStunSocket socket, InetSocketAddress remoteAddress, int mtu, boolean setTimeout) throws IOException {
		super(remoteAddress, mtu);
		this.socket = socket;
		if (setTimeout) {
			int timeout = Settings.DTLS_SOCKET_TIMEOUT_MS.getValue();
			socket.setSoTimeout(timeout);
		}
	}

	public void close() throws IOException {
		if (LOG.isDebugEnabled()) {
			// The debug check avoids building the message string when debug logging is off.
			LOG.debug("Close dtls transport" + socket.getLocalAddress());
		}
		socket.close();
	}

	@Override
	void receive(DatagramPacket p) throws IOException {
		socket.receive(p);
	}

	@Override
	void send(Object data, InetSocketAddress remoteAddress) {
		// The data object and remote address are passed to the socket unchanged, with no copy
		// made.
		socket.send(data, remoteAddress);
	}
}
