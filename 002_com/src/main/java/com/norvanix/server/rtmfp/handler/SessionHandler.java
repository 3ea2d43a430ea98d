/*
 * Finds the session named by the packet's session id and binds the current channel to it. It then
 * updates the client's ping when the marker is -3 and hands the request list to the session.
 * Packets for unknown sessions are dropped with a warning, and errors from processing are logged
 * and swallowed.
 */
package com.norvanix.server.rtmfp.handler;

import com.norvanix.server.rtmfp.HandshakeCrypto;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.session.SessionManager;
import com.norvanix.server.rtmfp.message.RequestList;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles session packets. Input is expected to be a {@link RequestList}.
 */
public class SessionHandler extends SimpleChannelUpstreamHandler {
	
	Logger logger = LoggerFactory.getLogger("SessionHandler");

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		RequestList request = (RequestList) e.getMessage();

		
		// find session by ID in packet
		int sessionId = request.getSessionId();
		Session session = SessionManager.getInstance().getSession(sessionId);
		if (session == null) {
			logger.warn("Packet for unknown session " + sessionId + " from " + e.getRemoteAddress());
			return;
		}
		// The channel is reset on every packet, so the session always holds the channel of the
		// most recent packet.
		session.setChannel(e.getChannel());
		RtmfpClient client = session.getClient();

		if (request.getMarker() == -3) {
			// estimate the ping from the echoed time
			int now = HandshakeCrypto.toRtmfpTime(request.getTimestamp()) & 0xFFFF;
			int earlier = request.getEchoTime() & 0xFFFF;
			// Both values are masked to 16 bits and the tick difference is multiplied by 4; for
			// example now 1000 and echoed 990 give 40. An echoed value above now, as after a
			// 16-bit wraparound, gives -1.
			int ping = earlier > now ? -1 : (now - earlier) * 4;
			client.setPing(ping);
			session.getState().updatePing(ping);
		} else if (request.getMarker() == -7){
			//do nothing
		}else {
			logger.warn("Packet marker unknown : " + request.getMarker());
		}

		// The catch keeps a failing request list from propagating out of the handler, so the next
		// packet is still processed.
		try {
			session.processRequestList(request);
		} catch (Exception e2) {
			logger.error("Error packetHandler",e2);
		}

	}
}
