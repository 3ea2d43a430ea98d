/*
 * Netty upstream handler that routes each incoming HTTP request by its path to one handler, in a
 * fixed order of checks. Most routes are gated by the HTTP_ENABLE_PATHS setting, read once per
 * handler instance into enabledPaths. Paths with unsafe characters and paths that match no enabled
 * route get the 404 page through FileResponder. The scheme used in redirects comes from comparing
 * the local port with the HTTP_PORT setting. Channel exceptions are logged and the channel is then
 * closed.
 */
package com.norvanix.server.http;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.util.RestUtils;
import com.norvanix.server.http.handlers.ActionRequestHandler;
import com.norvanix.server.http.handlers.AdminRequestHandler;
import com.norvanix.server.http.handlers.RecordRequestHandler;
import com.norvanix.server.http.handlers.RestApiRequestHandler;
import com.norvanix.server.http.handlers.SharedRequestHandler;
import com.norvanix.server.http.handlers.StaticRequestHandler;
import com.norvanix.util.logging.FDReflectionUtils;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServerHandler extends SimpleChannelUpstreamHandler {
    private static Logger log = LoggerFactory.getLogger(HttpServerHandler.class.getSimpleName());
    private final AdminRequestHandler adminHandler = new AdminRequestHandler();
    private final RestApiRequestHandler restApiHandler = new RestApiRequestHandler();
    private final StaticRequestHandler staticHandler = new StaticRequestHandler();
    private final SharedRequestHandler sharedHandler = new SharedRequestHandler();
    private final ActionRequestHandler actionHandler = new ActionRequestHandler();
    private final RecordRequestHandler recordHandler = new RecordRequestHandler();

    /**
     * Most checks use String.contains on this value, which is a substring match, so a token such
     * as "client_records" also contains "client"; isClient2Path alone splits it on commas and
     * tests for an exact token.
     */
    private final String enabledPaths = Settings.HTTP_ENABLE_PATHS.getValue();
    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";
    private final String CONNECTION_RESET_MESSAGE = "Connection reset by peer";
    /**
     * Matches any run of two or more dots or any single '*', '%' or '$', so "/admin/../x" and
     * "/a%2e" are both rejected before routing.
     */
    private static final Pattern UNSAFE_PATH_PATTERN = Pattern.compile("[.]{2,}|[*%$]");

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Setting the context attachment marks this context as logged, so later messages through
        // it skip the descriptor log.
        if (Settings.TRACE_SOCKET_FD.getValue() && ctx.getAttachment() == null) {
            // avoid twice logging
            ctx.setAttachment(true);
            Channel ch = ctx.getChannel();
            log.info("Channel " + ch + ", " + "ALLOCATED_SOCKET_DESCRIPTOR:" + FDReflectionUtils.getNettyClientFD(ch));
        }
        final HttpRequest request = (HttpRequest) e.getMessage();
        if (log.isDebugEnabled()) {
            log.debug("messageReceived " + request.getUri());
        }
        final InetSocketAddress localAddress = ((InetSocketAddress) e.getChannel().getLocalAddress());
        String targetBase;
        // Any local port other than the configured HTTP port is taken to be HTTPS; this prefix is
        // only used to build the root redirect.
        if (Settings.HTTP_PORT.getValue() == localAddress.getPort()) {
            targetBase = HTTP_PREFIX;
        } else {
            targetBase = HTTPS_PREFIX;
        }
        QueryStringDecoder queryDecoder = new QueryStringDecoder(request.getUri());
        String path = queryDecoder.getPath();

        // The order of checks matters: the first match wins, so a path that passes both the REST
        // check and a later check is handled as REST.
        if (!isSafePath(path)) {
            FileResponder.sendFile(null, e);
        } else if (isRestApiRequest(path, localAddress, e)) {
            restApiHandler.process(path, e);
        } else if (isActionRequest(request)) {
            actionHandler.process(queryDecoder.getParameters(), e);
        } else if (isAdminPath(path)) {
            adminHandler.process(path, e);
        } else if (isSharedPath(path)) {
            sharedHandler.process(path, e);
        } else if (isClient2Path(path) || isEmbedPlayerPath(path)) {
            staticHandler.process(path, e);
        } else if (isClientRecordsPath(path)) {
            recordHandler.process(path, queryDecoder.getParameters(), e);
        } else if (isHealthCheckPath(path)) {
            e.getChannel().write(HttpResponseFactory.okResponse());
        } else if (isRootPath(path)) {
            if (Settings.HTTP_ENABLE_ROOT_REDIRECT.getValue()) {
                e.getChannel().write(HttpResponseFactory.redirectResponse(targetBase + request.getHeader(HttpHeaders.Names.HOST) + "/admin/" + "login.html"));
            } else if (enabledPaths.contains("health-check")) {
                e.getChannel().write(HttpResponseFactory.okResponse());
            }
        } else {
            FileResponder.sendFile(null, e);
        }
    }

    private boolean isSafePath(String path) {
        if (UNSAFE_PATH_PATTERN.matcher(path).find()) {
            return false;
        }
        return true;
    }

    private boolean isSameHost(InetSocketAddress canonical, SocketAddress candidate) {
        return candidate instanceof InetSocketAddress && ((InetSocketAddress) candidate).getAddress().equals(canonical.getAddress());
    }

    private boolean isLocalNonRestPath(String path, InetSocketAddress local, MessageEvent e) {
        return isSameHost(local, e.getRemoteAddress()) && !path.startsWith("/rest-api/");
    }

    /**
     * A REST path is accepted when "rest" is enabled, or when the remote IP equals the local IP
     * and the path does not start with "/rest-api/"; the debug log casts the remote address to
     * InetSocketAddress.
     */
    private boolean isRestApiRequest(String path, InetSocketAddress localAddress, MessageEvent e) {
        boolean isRestApiPath = RestUtils.isRESTPath(path);
        if (log.isDebugEnabled()) {
            log.debug("isRestApiPath check: remoteAddress " + ((InetSocketAddress) e.getRemoteAddress()).toString() + " localAddress " + localAddress.toString() + " isRestPath " + isRestApiPath);
        }
        if (isRestApiPath && (enabledPaths.contains("rest") || isLocalNonRestPath(path, localAddress, e))) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isActionRequest(HttpRequest request) {
        return request.getUri().startsWith("/?") && enabledPaths.contains("action");
    }

    /**
     * The first segment must itself appear in enabledPaths, e.g. "/admin/login.html" needs "admin"
     * in the setting.
     */
    private boolean isAdminPath(String path) {
        return path.startsWith("/admin/") && enabledPaths.contains(firstPathSegment(path));
    }

    private boolean isSharedPath(String path) {
        return path.startsWith("/shared") && enabledPaths.contains(firstPathSegment(path));
    }

    /**
     * The exact-token test means "client_records" alone does not enable /client2; "client" must be
     * its own comma-separated entry.
     */
    private boolean isClient2Path(String path) {
        String[] enabledPathsArray = enabledPaths.split(",");
        return path.startsWith("/client2") && Arrays.asList(enabledPathsArray).contains("client");
    }

    private boolean isClientRecordsPath(String path) {
        return path.startsWith("/client/records") && enabledPaths.contains("client_records");
    }

    private boolean isEmbedPlayerPath(String path) {
        return path.startsWith("/embed_player") && enabledPaths.contains(firstPathSegment(path));
    }

    /**
     * An empty path or "/" counts as root only when "empty" is enabled; messageReceived then
     * redirects or, failing that, checks for "health-check".
     */
    private boolean isRootPath(String path) {
        return (path.isEmpty() || path.equals("/")) && enabledPaths.contains("empty");
    }

    private boolean isHealthCheckPath(String path) {
        return path.startsWith("/health-check") && enabledPaths.contains("health-check");
    }

    /**
     * For "/shared/a.png" the split gives ["", "shared", "a.png"] and returns "shared"; callers
     * only pass paths that start with '/' and a segment name.
     */
    private String firstPathSegment(String path) {
        // first char is '/' so first split item is empty
        return path.split("/")[1];
    }

    /**
     * A connection reset by the peer is logged only at debug level, other causes at error level,
     * and a nested cause is logged separately; the channel is closed whatever the cause.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        if (CONNECTION_RESET_MESSAGE.equals(e.getCause().getMessage())) {
            if (log.isDebugEnabled()) {
                log.debug("HTTP error", e.getCause());
            }
        } else {
            log.error("HTTP error", e.getCause());
        }
        if (e.getCause().getCause() != null) {
            log.error("HTTP inner error", e.getCause().getCause());
        }
        e.getChannel().close();
    }


}
