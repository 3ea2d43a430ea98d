/*
 * Answers RTSP requests on a Netty channel by replaying responses captured from pcap files rather
 * than building them. When a redirect URL is configured, the configured redirect method gets a
 * FOUND reply with a Location header and the channel closes. OPTIONS and GET_PARAMETER get the
 * earliest captured response of the stream named by the request path. DESCRIBE may first need
 * Digest authorization; it then creates an RtspClientSession, registers it in SessionRegistry
 * under the channel and lets it send the next captured reply. Later methods find that session by
 * channel, so DESCRIBE must come first for SETUP or PLAY to do anything, and TEARDOWN drops the
 * entry and closes the channel.
 */
package com.norvanix.tools.rtsp.session;

import com.norvanix.rtsp.RtspResponseFactory;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.tools.rtsp.RtspPcapServer;
import com.norvanix.tools.rtsp.Source;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.rtsp.RtspHeaders;
import org.jboss.netty.handler.codec.rtsp.RtspMethods;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-connection fields besides the two settings, so connection state lives in
 * SessionRegistry, keyed by channel.
 */
public class RtspRequestHandler extends SimpleChannelUpstreamHandler {
    private static final Logger LOG
            = LoggerFactory.getLogger(RtspRequestHandler.class);

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String DIGEST_SCHEME = "Digest";
    /**
     * Both values are read once per handler instance; a null URL turns redirection off, and
     * redirectMethod must match the request method name exactly, including case.
     */
    private String redirectUrl = Settings.RTSP_PCAP_SERVER_HANDLER_REDIRECT_URL.getValue();
    private String redirectMethod = Settings.RTSP_PCAP_SERVER_REDIRECT_METHOD.getValue();

    @Override
    public void messageReceived(
            ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        final Object msg = e.getMessage();
        if (LOG.isTraceEnabled()){
            LOG.trace("messageReceived: "+msg);
        }
        // Only decoded requests are handled; any other message is logged and dropped without a
        // reply.
        if (msg instanceof DefaultHttpRequest){
            handleRequest(ctx, (DefaultHttpRequest)msg);
        }
        else{
            LOG.error("RECEIVED UNKNOWN MESSAGE "+msg.getClass().getName());
        }
    }

    public void handleRequest(ChannelHandlerContext ctx,
                              HttpRequest request) {
        LOG.debug("handleRtspRequest " + request.toString());
        // This test runs before every other branch, so a matching method skips all the handling
        // below, including DESCRIBE authorization and session setup.
        if (redirectUrl != null && request.getMethod().getName().equals(redirectMethod)) {
            // Redirect
            DefaultHttpResponse response = RtspResponseFactory.createResponse(
                    request.getHeader(RtspHeaders.Names.CSEQ),
                    HttpResponseStatus.FOUND, null);
            response.setHeader(RtspHeaders.Names.LOCATION, redirectUrl);
            // The CLOSE listener shuts the channel once the write completes, so the client has to
            // reconnect to the Location target.
            ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
        } else if (request.getMethod().equals(RtspMethods.OPTIONS) || request.getMethod().equals(RtspMethods.GET_PARAMETER)) {
            URI uri;
            try {
                // A malformed URI gets NOT_FOUND and the channel is closed, the same as an unknown
                // stream.
                uri = new URI(request.getUri());
            } catch (URISyntaxException e) {
                LOG.warn("Recived DESCRIBE request with malformed URI " + request.getUri());
                DefaultHttpResponse response = RtspResponseFactory.createResponse(
                        request.getHeader(RtspHeaders.Names.CSEQ), HttpResponseStatus.NOT_FOUND, null);
                ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
                return;
            }
            String stream = uri.getPath()
                    .replaceAll("/", "");
            // send as is
            Source source = RtspPcapServer.getSource(stream);
            if (source == null) {
                LOG.warn("Requested stream not found, " + stream);
                DefaultHttpResponse response = RtspResponseFactory.createResponse(
                        request.getHeader(RtspHeaders.Names.CSEQ), HttpResponseStatus.NOT_FOUND, null);
                ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
                return;
            }
            // getConfig returns the captured responses in timestamp order, so index 0 is the
            // earliest one; GET_PARAMETER gets that same response again.
            ArrayList<DefaultHttpResponse> configs = source.getStream().getConfig();
            if (configs.size() == 0) {
                // With no captured responses the client gets no reply and the channel stays open.
                LOG.warn("Empty configs for " + stream + " cannot send response on OPTIONS request");
            } else {
                ctx.getChannel().write(configs.get(0));
            }
        } else if (request.getMethod().equals(RtspMethods.DESCRIBE)) {
            URI uri;
            try {
                uri = new URI(request.getUri());
            } catch (URISyntaxException e) {
                LOG.warn("Received DESCRIBE request with malformed URI " + request.getUri());
                DefaultHttpResponse response = RtspResponseFactory.createResponse(
                        request.getHeader(RtspHeaders.Names.CSEQ), HttpResponseStatus.NOT_FOUND, null);
                ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
                return;
            }

            // Authorization is needed only when auth was set up on the command line; a request
            // with no Authorization header then stays unauthorized and gets the 401 challenge.
            boolean authorized = (RtspPcapServer.getAuthAlgorithm() == null);
            if (!authorized && !request.getHeaders(AUTHORIZATION_HEADER).isEmpty()) {
                // The URI given to the digest check is the parsed request URI, so it must equal
                // the one the client hashed for the response to match.
                authorized = isAuthorized(request, uri);
            }
            if (authorized) {
                String stream = uri.getPath()
                        .replaceAll("/", "");
                LOG.info("Received DESCRIBE request for stream:" + stream + " on channel " + ctx.getChannel());
                // send config and start sending data
                Source streamSource = RtspPcapServer.getSource(stream);
                if (streamSource != null) {
                    // Each DESCRIBE registers a new session; a second DESCRIBE on the same channel
                    // replaces the earlier session in the registry map.
                    RtspClientSession newSession = new RtspClientSession(ctx.getChannel(), streamSource.getStream());
                    SessionRegistry.getInstance().addSession(newSession);
                    // The new session sends the next captured response after the skipped first
                    // one.
                    newSession.handleMethod(request.getMethod());
                } else {
                    LOG.warn("Requested stream not found, " + stream);
                    DefaultHttpResponse response = RtspResponseFactory.createResponse(
                            request.getHeader(RtspHeaders.Names.CSEQ), HttpResponseStatus.NOT_FOUND, null);
                    ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
                }
            } else {
                // The channel stays open so the client can retry DESCRIBE with credentials.
                ctx.getChannel().write(createUnauthorizedResponse(request));
            }
        } else if (request.getMethod().equals(RtspMethods.TEARDOWN)) {
            LOG.info("Disconnect session");
            // Removing the entry before closing keeps the registry from holding a session for a
            // closed channel; the serving thread stops writing once it sees the channel closed.
            SessionRegistry.getInstance().removeSession(ctx.getChannel());
            ctx.getChannel().close();
        } else {
            // other methods, e.g. SETUP, PLAY, PAUSE
            LOG.info("Received " + request.getMethod());
            RtspClientSession session = SessionRegistry.getInstance().getSession(ctx.getChannel());
            // Methods that arrive before any DESCRIBE find no session and are ignored without a
            // reply.
            if (session != null) {
                session.handleMethod(request.getMethod());
            }
        }
    }

    /**
     * Parses the header by removing the word Digest and every space, splitting on commas and then
     * on '=', and stripping quotes, so Digest username="u", response="ab12" becomes {username=u,
     * response=ab12}. The client's algorithm value picks the hash, and the method is fixed to
     * DESCRIBE because only the DESCRIBE branch calls this.
     */
    private boolean isAuthorized(HttpRequest request, URI uri) {
        boolean authorized;
        String authorization = request.getHeader(AUTHORIZATION_HEADER);
        if (authorization.startsWith(DIGEST_SCHEME)) {
            String[] params = authorization.replaceAll(DIGEST_SCHEME, "").replaceAll(" ", "").split(",");
            Map<String, String> authParams = new HashMap<>();
            for (String param : params) {
                String[] kv = param.split("=");
                authParams.put(kv[0], kv[1].replace("\"",""));
            }
            authorized = RtspPcapServer.auth(
                    RtspMethods.DESCRIBE.toString(), uri.toString(), authParams.get("response"), authParams.get("algorithm"));
        } else {
            // no other authentication scheme supported currently
            authorized = false;
        }
        return authorized;
    }

    /**
     * Builds a 401 with one WWW-Authenticate Digest challenge per configured algorithm, all using
     * the fixed realm and nonce; algorithms MD5,SHA-256 give two headers. It is called only when
     * auth is configured, so the algorithm array is non-null here.
     */
    private DefaultHttpResponse createUnauthorizedResponse(HttpRequest request) {
        DefaultHttpResponse response = RtspResponseFactory.createResponse(
                request.getHeader(RtspHeaders.Names.CSEQ), HttpResponseStatus.UNAUTHORIZED, null);
        String[] allowed = RtspPcapServer.getAuthAlgorithm();
        LOG.info("unauthorised request, response with authorization request");
        for (String algorithm : allowed) {
            response.addHeader("WWW-Authenticate",
                    String.format("Digest realm=\"%s\", nonce=\"%s\", algorithm=\"%s\"",
                            RtspPcapServer.AUTH_REALM, RtspPcapServer.AUTH_NONCE, algorithm));
        }
        return response;
    }

}
