/*
 * Each channel takes a port from the TURN allocator and binds a UDP socket to it on the local TURN
 * IP. It then reports the public TURN IP with the same port as the relay address. A receiver
 * thread hands every datagram to the handler until the socket closes, and close() both closes the
 * socket and returns the port.
 */
package com.norvanix.server.turn;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.port.PortAllocationException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpChannel {

	private static final Logger logger = LoggerFactory.getLogger("UdpChannel");

	private final int port;
	private final DatagramSocket socket;
	private final InetSocketAddress relayAddress;
	private final TurnServerHandler handler;

	UdpChannel(TurnServerHandler handler) throws PortAllocationException, UnknownHostException, SocketException {
		this.handler = handler;
		port = TurnPortAllocatorHolder.getTurnAllocator().allocate();
		socket = new DatagramSocket(port, Settings.TURN_IP_LOCAL.getValue());
		relayAddress = new InetSocketAddress(Settings.TURN_IP.getValue(), port);

		Receiver receiver = new Receiver();
		receiver.setName("TurnUdpChannelReceiver-" + port);
		receiver.start();
	}

	SocketAddress getLocalAddress() {
		return socket.getLocalSocketAddress();
	}

	InetSocketAddress getRelayAddress() {
		return relayAddress;
	}

	void close() {
		// Once the socket is closed, a later call does nothing, so a port is not released twice by
		// repeated close calls.
		if (!socket.isClosed()) {
			socket.close();
			TurnPortAllocatorHolder.getTurnAllocator().release(port);
		}
	}

	void sendPacket(DatagramPacket packet) throws IOException {
		if (!socket.isClosed()) {
			socket.send(packet);
		}
	}

	class Receiver extends Thread {

		@Override
		public void run() {
			while (!socket.isClosed()) {
				// A fresh buffer for each datagram means a packet passed to the handler is not
				// overwritten by the next receive. Larger datagrams are cut to 1500 bytes.
				byte[] buff = new byte[1500];
				DatagramPacket dp = new DatagramPacket(buff, 1500);
				try {
					socket.receive(dp);
					//Forward packet by handler
					handler.routeUdpPacket(dp);
				} catch (SocketException e) {
					// This exception is also thrown when close() shuts the socket during receive,
					// which ends the thread.
					if (logger.isDebugEnabled()) logger.debug("Got socket exception", e);
					break;
				} catch (IOException e) {
					logger.error("IOException in UDP listener thread...", e);
					break;
				}
			}
			if (logger.isDebugEnabled()) logger.debug("Stop udp receiving thread");
		}
	}
}
