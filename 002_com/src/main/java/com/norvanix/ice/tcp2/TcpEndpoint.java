/*
 * Common operations on a client or server TCP connection, letting callers write, close and
 * configure muxing the same way.
 */
package com.norvanix.ice.tcp2;

import com.norvanix.srtp.MuxParams;

import java.net.SocketAddress;

public interface TcpEndpoint {

	public void write(Object message);

	public void close();

	public SocketAddress getRemoteAddress();

	public SocketAddress getLocalAddress();

	public void configureMux(MuxParams muxParams);

	public void notifyDecoderReady();
}
