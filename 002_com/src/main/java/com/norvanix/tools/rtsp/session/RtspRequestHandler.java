/*
 * Answers RTSP requests on a server channel by replaying responses recorded from captured streams.
 * A configured redirect is checked first. Otherwise OPTIONS and GET_PARAMETER receive a source's
 * first recorded response, and DESCRIBE creates and registers a session for the named stream.
 * TEARDOWN unregisters the session and closes the channel, and any other method goes to the
 * session registered for that channel. A session must therefore be created by DESCRIBE before
 * later methods get any reply.
 */
package com.norvanix.tools.rtsp.session;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.tools.rtsp.RtspPcapServer;
import com.norvanix.tools.rtsp.Source;
import com.norvanix.rtsp.codec.RtspResponseHelper;

import java.net.URI;
import java.net.URISyntaxException;

import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.rtsp.RtspMethods;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspRequestHandler extends SimpleChannelUpstreamHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(RtspRequestHandler.class);
    /**
     * Both settings are read once, when the handler is built; a null URL turns the redirect off.
     */
    private String redirectUrl = Settings.RTSP_PCAP_SERVER_HANDLER_REDIRECT_URL.getValue();
    private String redirectMethod = Settings.RTSP_PCAP_SERVER_REDIRECT_METHOD.getValue();

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent messageEvent) throws Exception {
        Object message = messageEvent.getMessage();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("messageReceived: " + message);
        }
        // Only request objects are handled; anything else is logged and gets no reply.
        if (message instanceof DefaultHttpRequest) {
            handleRequest(ctx, (HttpRequest) message);
        } else {
            LOGGER.error("RECEIVED UNKNOWN MESSAGE " + message.getClass().getName());
        }
    }

    public void handleRequest(ChannelHandlerContext ctx, HttpRequest request) {
        LOGGER.debug("handleRtspRequest " + request.toString());

        // The redirect check comes before every other method, including TEARDOWN, and compares the
        // method name exactly. For example, a configured value of DESCRIBE sends 302 Found with a
        // Location header for every DESCRIBE.
        if (redirectUrl != null && request.getMethod().getName().equals(redirectMethod)) {
            DefaultHttpResponse response = RtspResponseHelper.createResponse(request.getHeader("CSeq"), HttpResponseStatus.FOUND, null);
            response.setHeader("Location", redirectUrl);
            // The CLOSE listener shuts the channel once the write completes.
            ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
            return;
        }

        if (request.getMethod().equals(RtspMethods.OPTIONS) || request.getMethod().equals(RtspMethods.GET_PARAMETER)) {

            ctx.getChannel().write(RtspPcapServer.getAnySource().getStream().getConfig().get(0));

        } else if (request.getMethod().equals(RtspMethods.DESCRIBE)) {

            URI uri;
            try {
                uri = new URI(request.getUri());
            } catch (URISyntaxException e) {
                LOGGER.warn("Recived DESCRIBE request with malformed URI " + request.getUri());
                DefaultHttpResponse response = RtspResponseHelper.createResponse(request.getHeader("CSeq"), HttpResponseStatus.NOT_FOUND, null);
                ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
                return;
            }
            // All slashes are removed from the path, so a URI path of /cam/1 gives the stream name
            // cam1.
            String stream_name = uri.getPath().replaceAll("/", "");

            LOGGER.info("Received DESCRIBE request for stream:" + stream_name + " on channel " + ctx.getChannel());

            Source source = RtspPcapServer.getSource(stream_name);
            if (source != null) {
                StreamSession session = new StreamSession(ctx.getChannel(), source.getStream());
                SessionRegistry.getInstance().addSession(session);
                // The new session sends the next recorded response in reply to this DESCRIBE.
                session.handleMethod(request.getMethod());
            } else {
                LOGGER.warn("Requested stream not found, " + stream_name);
                DefaultHttpResponse response = RtspResponseHelper.createResponse(request.getHeader("CSeq"), HttpResponseStatus.NOT_FOUND, null);
                ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
            }
        } else if (request.getMethod().equals(RtspMethods.TEARDOWN)) {
            LOGGER.info("Disconnect session");
            // The session is unregistered before the close, so the registry does not keep an entry
            // for a closed channel.
            SessionRegistry.getInstance().removeSession(ctx.getChannel());
            ctx.getChannel().close();
        } else {
            LOGGER.info("Received " + request.getMethod());
            StreamSession session = SessionRegistry.getInstance().getSession(ctx.getChannel());
            // Methods that arrive on a channel with no session get no response.
            if (session != null)
                session.handleMethod(request.getMethod());
        }
    }

}
