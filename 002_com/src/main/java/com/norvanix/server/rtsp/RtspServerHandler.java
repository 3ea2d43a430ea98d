/*
 * Dispatches each decoded request by method name and keeps at most one session per connection in a
 * field. DESCRIBE, ANNOUNCE and SETUP create that session on demand, while PLAY, RECORD and PAUSE
 * require it. Every request refreshes the session's activity before dispatch. TEARDOWN and channel
 * close both shut the session down and clear the field, so a later DESCRIBE, ANNOUNCE or SETUP on
 * the same connection starts a fresh one.
 */
package com.norvanix.server.rtsp;

import com.norvanix.rtsp.codec.InterleavedFrame;
import com.norvanix.rtsp.codec.RtspResponseHelper;
import com.norvanix.sdk.config.Config;
import com.norvanix.server.rtsp.session.IRtspSession;
import com.norvanix.server.rtsp.session.RtspSession;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.rtsp.RtspResponseStatuses;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One RTSP client connection of the server. OPTIONS and DESCRIBE are answered here; ANNOUNCE,
 * SETUP, PLAY, RECORD, PAUSE and TEARDOWN go to the connection's RtspSession, which answers
 * them once the media engine is ready. Interleaved frames from a publisher go to the session.
 */
public class RtspServerHandler extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(RtspServerHandler.class);
    private static final String PUBLIC_METHODS = "OPTIONS, DESCRIBE, ANNOUNCE, SETUP, PLAY, PAUSE, RECORD, TEARDOWN, GET_PARAMETER, SET_PARAMETER";

    private static final String DEFAULT_SDP = "v=0\r\n" +
            "o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n" +
            "s=RTSP\r\n" +
            "c=IN IP4 0.0.0.0\r\n" +
            "t=0 0\r\n" +
            "a=control:*\r\n" +
            "m=audio 0 RTP/AVP 8\r\n" +
            "a=rtpmap:8 PCMA/8000\r\n" +
            "a=control:audio\r\n" +
            "m=video 0 RTP/AVP 96\r\n" +
            "a=rtpmap:96 H264/90000\r\n" +
            "a=fmtp:96 profile-level-id=42e01f;packetization-mode=1\r\n" +
            "a=control:video\r\n";

    /**
     * SDP offered to RTSP players, with port 0 on the m= lines (the sessions put their channels
     * there); conf/rtsp_server.sdp replaces it.
     */
    public static String sdpTemplate = Config.getInstance().readConfigAsString("rtsp_server.sdp", DEFAULT_SDP);

    /**
     * Null until the first DESCRIBE, ANNOUNCE or SETUP, and null again after TEARDOWN or close. A
     * closed session is replaced by the next request that creates one.
     */
    private IRtspSession session;

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        Object message = e.getMessage();
        if (message instanceof InterleavedFrame) {
            // Frames that arrive before any session exists are dropped.
            if (session != null) {
                session.handlePacket((InterleavedFrame) message);
            }
        } else if (message instanceof HttpRequest) {
            handleRequest(ctx.getChannel(), (HttpRequest) message);
        }
    }

    private void handleRequest(Channel channel, HttpRequest request) {
        String method = request.getMethod().getName();
        String cseqHeader = request.getHeader("CSeq");
        // A missing CSeq becomes 0. A non-numeric one throws NumberFormatException, which reaches
        // exceptionCaught and closes the connection.
        int cseq = cseqHeader == null ? 0 : Integer.parseInt(cseqHeader.trim());
        String uri = request.getUri();
        if (log.isDebugEnabled()) {
            log.debug("RTSP " + method + " " + uri + " from " + channel.getRemoteAddress());
        }
        if (session != null) {
            session.updateActivity();
        }
        switch (method) {
            case "OPTIONS": {
                DefaultHttpResponse response = RtspResponseHelper.createResponse(cseq, null);
                response.addHeader("Public", PUBLIC_METHODS);
                channel.write(response);
                break;
            }
            case "DESCRIBE": {
                IRtspSession current = session(channel, uri, cseq, request);
                // Authorization is checked on the session, so a DESCRIBE creates a session even
                // when it is refused with 401.
                if (!current.authorize()) {
                    channel.write(RtspResponseHelper.createResponse(cseq, HttpResponseStatus.UNAUTHORIZED, null));
                    break;
                }
                byte[] sdp = describeSdp(channel).getBytes(StandardCharsets.UTF_8);
                DefaultHttpResponse response = RtspResponseHelper.createResponse(cseq, null);
                response.addHeader("Content-Base", uri.endsWith("/") ? uri : uri + "/");
                response.addHeader("Content-Type", "application/sdp");
                response.addHeader("Content-Length", sdp.length);
                response.setContent(ChannelBuffers.wrappedBuffer(sdp));
                channel.write(response);
                break;
            }
            case "ANNOUNCE": {
                IRtspSession current = session(channel, uri, cseq, request);
                current.setTrackIdControl(true);
                // The body is stored as the remote SDP, and the answer carries whatever Transport
                // header the session has at this point.
                current.setRemoteSdp(request.getContent().toString(StandardCharsets.UTF_8));
                channel.write(RtspResponseHelper.createResponse(cseq, current.getTransportHeader()));
                break;
            }
            case "SETUP": {
                IRtspSession current = session(channel, uri, cseq, request);
                String transport = request.getHeader("Transport");
                if (transport == null) {
                    channel.write(RtspResponseHelper.createResponse(cseq, HttpResponseStatus.BAD_REQUEST, null));
                    break;
                }
                // Interleaving is decided per SETUP from the Transport header. The session writes
                // the answer itself, so none is written here.
                current.setInterleaved(transport.contains("interleaved="));
                current.setup(transport, uri, cseq);
                break;
            }
            case "PLAY":
                if (requireSession(channel, cseq)) {
                    session.play(cseq);
                }
                break;
            case "RECORD":
                if (requireSession(channel, cseq)) {
                    session.record(cseq);
                }
                break;
            case "PAUSE":
                if (requireSession(channel, cseq)) {
                    session.pause(cseq);
                }
                break;
            case "TEARDOWN":
                // Answered before the session shuts down, so the reply can still carry its
                // Transport header.
                channel.write(RtspResponseHelper.createResponse(cseq, session == null ? null : session.getTransportHeader()));
                closeSession();
                break;
            case "GET_PARAMETER":
            case "SET_PARAMETER":
                // Answered without reading any parameters, so their only effect here is the
                // activity update above.
                channel.write(RtspResponseHelper.createResponse(cseq, session == null ? null : session.getTransportHeader()));
                break;
            default:
                channel.write(RtspResponseHelper.createResponse(cseq, HttpResponseStatus.METHOD_NOT_ALLOWED, null));
        }
    }

    /**
     * Returns the current session, or makes a new one when there is none or it is closed. A new
     * session gets the creating request's URI, CSeq and User-Agent.
     */
    private IRtspSession session(Channel channel, String uri, int cseq, HttpRequest request) {
        if (session == null || session.isClosed()) {
            session = new RtspSession(channel, uri, cseq, request.getHeader("User-Agent"));
        }
        return session;
    }

    /**
     * Writes 454 Session Not Found and returns false when there is no live session.
     */
    private boolean requireSession(Channel channel, int cseq) {
        if (session == null || session.isClosed()) {
            channel.write(RtspResponseHelper.createResponse(cseq, RtspResponseStatuses.SESSION_NOT_FOUND, null));
            return false;
        }
        return true;
    }

    /**
     * The template with this server's address on the o= and c= lines.
     */
    private static String describeSdp(Channel channel) {
        String host = channel.getLocalAddress() instanceof InetSocketAddress
                ? ((InetSocketAddress) channel.getLocalAddress()).getAddress().getHostAddress() : "0.0.0.0";
        StringBuilder sdp = new StringBuilder();
        for (String line : RtspUtils.splitLines(sdpTemplate)) {
            // Only o= and c= lines that name IP4 are rewritten, and everything after "IP4 "
            // becomes the local host address. The numbers earlier on the o= line stay as they are.
            // A non-IP local address leaves 0.0.0.0.
            if ((line.startsWith("o=") || line.startsWith("c=")) && line.contains("IP4 ")) {
                line = line.substring(0, line.indexOf("IP4 ") + 4) + host;
            }
            // splitLines trims each line and drops blank ones, and the lines are rejoined with
            // CRLF, so a template with LF endings still yields CRLF SDP.
            sdp.append(line).append("\r\n");
        }
        return sdp.toString();
    }

    private void closeSession() {
        // Skips the shutdown for a session that is already closed, but clears the field either
        // way.
        if (session != null && !session.isClosed()) {
            session.shutdown();
        }
        session = null;
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // Ensures the session is shut down even when the client never sent TEARDOWN.
        closeSession();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        log.warn("RTSP connection " + ctx.getChannel().getRemoteAddress() + " failed", e.getCause());
        // Any error closes the connection, and the resulting channelClosed also shuts the session
        // down.
        ctx.getChannel().close();
    }
}
