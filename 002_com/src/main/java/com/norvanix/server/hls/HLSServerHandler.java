/*
 * Routes HTTP requests arriving on a Netty 3 channel to one of three handlers, chosen from the
 * URI. Manifest requests pass CDN and token checks before the stream's provider from
 * HLSStreamManager answers them. Segment requests are served from a provider's in-memory writer or
 * from files under the HLS directory, and other paths come from the static directory when that is
 * enabled. Each successful response is built by buildResponse, which applies keep-alive and the
 * CORS headers parsed once into a shared map. Each error response closes the channel once written.
 */
package com.norvanix.server.hls;

import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.CdnService;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.norvanix.server.http.HttpResponseFactory;
import com.norvanix.util.url.UrlCodec;
import com.norvanix.util.logging.FDReflectionUtils;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.DefaultFileRegion;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP GET request dispatcher.
 * Provides HLS manifests, media segments and static content
 */
public class HLSServerHandler extends SimpleChannelUpstreamHandler {
    private static Logger log = LoggerFactory.getLogger("HLSServerHandler");
    /**
     * Filled once by the static block and only read afterwards; while it is empty, buildResponse
     * sends default CORS headers instead.
     */
    private static Map<String, String> accessControlHeaders = new HashMap<String, String>();
    private static final String MP2T_CONTENT_TYPE = "video/MP2T";
    private static final String M3U8_SUFFIX = ".m3u8";
    private static final String TS_SUFFIX = ".ts";
    private static final String WILDCARD = "*";
    private static final int ACCESS_CONTROL_MAX_AGE = 3000;
    private static final String manifestFileName = Settings.HLS_MANIFEST_FILE.getValue();

    static {
        // Entries are separated by ';', and each entry is split into a name and a value at a
        // colon.
        String headerValue = Settings.HLS_ACCESS_CONTROL_HEADERS.getValue();
        if (headerValue != null) {
            for (String header : headerValue.split(";")) {
            	if (header.contains("://")) { // protocol introduce two ":" because of protocol was seperated too
            		String key = header.substring(0, header.indexOf(":"));
            		String value = header.substring(header.indexOf(":") + 1);
            		accessControlHeaders.put(key.trim(), value.trim());
            	} else {
            		// Without "://" the entry is split on every colon and only the first two parts
            		// are kept, so "A:b:c" stores "b"; an entry with no colon is dropped.
            		String[] headerValuePair = header.split(":");
            		if (headerValuePair.length > 1) {
            			accessControlHeaders.put(headerValuePair[0].trim(), headerValuePair[1].trim());
            		}
            	}
            }
        }
    }

    /**
     * Handles one decoded HTTP request per message. The steps run in this order: optional
     * descriptor logging, idle-timer touch, provider lookup, then dispatch by URI suffix.
     */
    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
    	//Log socket client fd
    	if (Settings.TRACE_SOCKET_FD.getValue().booleanValue() && ctx.getAttachment() == null) {
    		// The attachment marks the context, so the socket descriptor is logged only on the
    		// first request of a channel.
    		ctx.setAttachment(true);
    		Channel netChannel = ctx.getChannel();
    		log.info("Channel " + netChannel + ", " + "ALLOCATED_SOCKET_DESCRIPTOR:" + FDReflectionUtils.getNettyClientFD(netChannel));
    	}

    	final HttpRequest request = (HttpRequest) e.getMessage();
    	if (log.isDebugEnabled()) {
    		log.debug("messageReceived " + request);
    		log.debug("messageReceived from " + e.getRemoteAddress());
    	}

    	// Only channels registered through addChannel have a holder; for any other channel this
    	// call does nothing.
    	HLSStreamManager.getInstance().touchChannel(e.getChannel());

        String[] words = request.getUri().split("/");
        // Takes the next-to-last path element. "/stream1/manifest.m3u8" splits into "", "stream1"
        // and "manifest.m3u8", which yields "stream1", while "/name/p/seg.ts" yields "p".
        String streamName = words[words.length - 2]; //URI format is "/streamName/manifest.m3u8" or "/streamName/<segment.ts>"

        try {
        	// getProvider creates and registers a provider when none exists under the decoded
        	// name, so this lookup also starts one for a new name.
        	HLSStreamProvider provider = findProvider(e, streamName);
        	if (provider != null) provider.touch();
        } catch (FormatNotSupportedException ex) {
            log.warn("Failed to get HLS stream provider: " + ex.getMessage());
            sendNotFound(e);
            return;
        }

        // contains lets a query string follow ".m3u8". The segment test uses endsWith, so a
        // segment URI carrying a query string falls through to the static branch.
        if (request.getUri().contains(M3U8_SUFFIX)) {
        	// The client id for the auth check is the remote and local addresses of this
        	// connection, concatenated; it stays the same across requests on one connection.
        	handleManifest(e, request, channelKey(ctx.getChannel()));
        } else if (request.getUri().endsWith(TS_SUFFIX)) {
            handleSegment(e, request);
        } else if (Settings.HLS_STATIC_ENABLED.getValue()) {
            handleStaticFile(e, request);
        } else {
            log.warn("Unrecognized request " + request.getUri());
            sendNotFound(e);
        }
    }

	/**
	 * Each failing check writes a 404 or 401 and returns before the provider is asked to answer.
	 */
	private void handleManifest(MessageEvent event, HttpRequest request, String clientId) throws FormatNotSupportedException {
		// Uses the first path element, unlike the next-to-last one used in messageReceived, so
		// "/name/p/manifest.m3u8" is looked up under "name".
		String streamName = extractStreamName(request.getUri());
		if (streamName == null || streamName.isEmpty()) {
			log.warn("Failed to parse stream name from " + request.getUri());
			sendNotFound(event);
			return;
		}
		String token = getToken(event);

		if (Settings.CDN_ENABLED.getValue()) {
			if (!CdnService.getInstance().isAllowedToPlay(streamName, token)) {
				sendUnauthorized(event);
				return;
			}
		}

		HLSStreamProvider provider;
		try {
			provider = findProvider(event, streamName);
		} catch (FormatNotSupportedException e) {
			log.warn("Failed to get HLS stream provider: " + e.getMessage());
			sendNotFound(event);
			return;
		}

		// With HLS auth enabled, a request without a token is refused before checkAuth is called.
		if (Settings.HLS_AUTH_ENABLED.getValue() && (token == null || !provider.checkAuth(token, clientId))) {
			sendUnauthorized(event);
			return;
		}

		if (provider != null) {
			provider.handleRequest(event);
		} else {
			sendNotFound(event);
		}
	}

	/**
	 * Returns the first value of the query parameter named by CLIENT_ACL_PROPERTY_NAME: if that
	 * setting names p, "?p=abc&p=def" gives "abc". It returns null when the setting is unset, the
	 * parameter is absent or decoding throws.
	 */
	public static String getToken(MessageEvent e) {
		try {
			HttpRequest req = (HttpRequest) e.getMessage();
			QueryStringDecoder qsDecoder = new QueryStringDecoder(req.getUri());
			Map<String, List<String>> params = qsDecoder.getParameters();
			
			if (log.isDebugEnabled()) log.debug("Request parameters:" + params);
			
			//hash, passed by client
			String token = null;
			
			if (Settings.CLIENT_ACL_PROPERTY_NAME.getValue() != null) {
				List<String> tokens = params.get(Settings.CLIENT_ACL_PROPERTY_NAME.getValue());
				if (tokens != null) {
					token = tokens.get(0);
				}
			}
					
			return token;
		} catch (Exception ex) {
			log.warn("Failed to parse token from request " + e.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Extract stream name from uri like this: /stream1/manifest.m3u8
	 */
	public static String extractStreamName(String uri) {
		String streamName = null;
		// split takes a regular expression, so the dot in ".m3u8" matches any character.
		// "/stream1/manifest.m3u8" becomes "/stream1/manifest", then "", "stream1", "manifest",
		// and index 1 yields "stream1".
		String[] strings = uri.split(M3U8_SUFFIX)[0].split("/");
		try {
			// A URI without a slash has one element, so index 1 throws; the exception is logged
			// and null is returned, which handleManifest answers with 404.
			streamName = strings[1];
		} catch (Exception e) {
			log.error("Parse error " + e.getMessage());
		}
		return streamName;
	}

	/**
	 * Extract last path element from uri like this: /stream1/manifest.m3u8
	 */
	public static String extractLastPathPart(String uri) {
		String streamName = null;
		// Uses the same prefix as extractStreamName but takes the last element, so
		// "/stream1/manifest.m3u8" yields "manifest". For "/" no elements remain, index -1 throws
		// and null is returned.
		String[] strings = uri.split(M3U8_SUFFIX)[0].split("/");
		try {
			streamName = strings[strings.length-1];
		} catch (Exception e) {
			log.error("Parse error " + e.getMessage());
		}
		return streamName;
	}


	private HLSStreamProvider findProvider(final MessageEvent e, String streamName) throws FormatNotSupportedException {
		if (log.isDebugEnabled()) {
			log.debug("Trying hls provider for stream name " + streamName);
		}

		// Names arrive percent-encoded in the URI, so "a%20b" is looked up as "a b".
		String decodedStreamName = UrlCodec.decode(streamName);
		HLSStreamProvider provider = HLSStreamManager.getInstance().getProvider(decodedStreamName);
		return provider;
	}


	private void handleSegment(final MessageEvent e, final HttpRequest request) throws FormatNotSupportedException {
		String mediaSessionId = null;

		if (Settings.HLS_STORE_SEGMENT_IN_MEMORY.getValue()) {
			String uri = request.getUri();
			String streamName = request.getUri().split("/")[1]; //URI format is "/streamName/<segment.ts>" or "/<abr stream name>/<profile>/<segment.ts>"
			String profileIndex;

			if (Settings.HLS_ABR_ENABLED.getValue() && request.getUri().contains(HLSStreamProvider.abrSuffix)) {
				// With ABR on and the suffix present, the second path element is the profile, so
				// "/<name><suffix>/p/seg.ts" selects writer p. "/name/seg.ts" uses the stream name
				// itself as the writer key.
				profileIndex = request.getUri().split("/")[2];
			} else profileIndex = streamName;

			// Everything after the last slash, including any query string, is used as the segment
			// name.
			String segmentFile = request.getUri().substring(request.getUri().lastIndexOf("/") + 1);

			// The lookup uses the first path element, the full ABR name with its suffix, not the
			// profile.
			HLSStreamProvider provider = findProvider(e, streamName);
			if (provider != null && provider.getOutputWriters() != null) {
				IFFHLSOutputWriter hlsOutputWriter = provider.getOutputWriter(profileIndex);
				String segmentName = segmentFile;
				// A missing writer and a missing segment both end in 404.
				byte[] media = hlsOutputWriter != null ? hlsOutputWriter.getRawSegment(segmentName) : null;
				if (media != null) {
					sendBytes(e, MP2T_CONTENT_TYPE, media, !isKeepAlive(request));
				} else {
					log.warn("Media segment " + request.getUri() + " not found");
					sendNotFound(e);
				}
			}
		} else {
			// Map uri to a file in the HLS directory
			String loc = Settings.HLS_DIR.getValue() + "/" + sanitizePath(request.getUri());
			String fullLoc = Config.getFullPath(loc);
			File file = new File(fullLoc);
			File hlsDir = new File(Config.getFullPath(Settings.HLS_DIR.getValue() + "/"));

			// Elements shorter than four characters, such as "..", leave sanitizeName unchanged,
			// so "/../x.ts" gets this far. Normalizing then shows it outside the HLS directory and
			// it gets 404, as does a path that resolves to the directory itself.
			if (!isInsideDirectory(hlsDir, file)) {
				log.warn("Media segment " + request.getUri() + " is outside of HLS directory");
				sendNotFound(e);
				return;
			}

			if (file.exists()) {
				if (log.isDebugEnabled()) {
					log.debug("Found media segment " + file.getAbsolutePath());
				}

				try {
					// sendFile takes over the RandomAccessFile. The non-SSL path lets the file
					// region release it after transfer; the SSL path closes it after reading.
					sendFile(e, MP2T_CONTENT_TYPE, new RandomAccessFile(file, "r"), !isKeepAlive(request));
				} catch (IOException e2) {
					log.warn("Failed to read media segment " + file.getAbsolutePath());
					sendServerError(e);
				}
			} else {
				sendNotFound(e);
			}
		}
	}

	private void handleStaticFile(final MessageEvent e, final HttpRequest request) {
		String uri = null;
		try {
			// resolveStaticPath rejects any ".." element by throwing URISyntaxException, which is
			// answered with 400.
			uri = resolveStaticPath(request.getUri());
		} catch (URISyntaxException e2) {
			log.error("Can't parse URI " + request.getUri(), e2);
			sendBadRequest(e);
			return;
		}

		File file = new File(uri);
		// Directories get 404, so there is no index file or listing.
		if (file.exists() && !file.isDirectory()) {
			if (log.isDebugEnabled()) {
				log.debug("Found static content " + file.getAbsolutePath());
			}
			try {
				// The whole file is read into memory, and the content type comes from
				// Files.probeContentType.
				byte[] content = Files.readAllBytes(file.toPath());
				sendBytes(e, Files.probeContentType(file.toPath()), content, !isKeepAlive(request));
			} catch (IOException e2) {
				log.warn("Failed to read static content " + file.getAbsolutePath());
				sendServerError(e);
			}
		} else {
			log.warn("Unrecognized request " + request.getUri());
			sendNotFound(e);
		}
	}

	/**
	 * Sanitize stream data in provided URL: '/stream/segment.ts' => '/sanitizedStreamName/segment.ts'
	 */
	public static String sanitizePath(String uri) {
		// Each non-empty element is rejoined behind a slash, so "//a/b.ts" becomes "/a/b.ts" and
		// an empty URI yields "". An element "rtsp%3A%2F%2Fcam" decodes to a URL and is replaced
		// by its hex form.
		String[] split = uri.split("/");
		StringBuilder sb = new StringBuilder();
		for (String str : split) {
			if (!Strings.isNullOrEmpty(str)) {
				sb.append("/");
				sb.append(HLSStreamProvider.sanitizeName(str));
			}
		}
		return sb.toString();
	}

	private static boolean isInsideDirectory(File dir, File file) {
		try {
			// Normalizing removes "." and ".." before the comparison, and Path.startsWith compares
			// whole elements. A sibling directory whose name only begins with the base name
			// therefore is not inside.
			Path base = dir.toPath().toAbsolutePath().normalize();
			Path target = file.toPath().toAbsolutePath().normalize();
			return target.startsWith(base) && !target.equals(base);
		} catch (InvalidPathException ex) {
			// A path string the file system cannot represent counts as outside.
			return false;
		}
	}

	private static String resolveStaticPath(String uri) throws URISyntaxException {
		URI staticUri = new URI(uri);
		// getPath returns the percent-decoded path without the query, so an encoded "%2E%2E" is
		// caught as ".." by the loop.
		String path = staticUri.getPath();
		// do not allow leaving the static content directory
		if (path != null) {
			for (String part : path.split("/")) {
				if ("..".equals(part)) {
					throw new URISyntaxException(uri, "Parent directory reference is not allowed");
				}
			}
		}
		// The path keeps its leading slash and is appended directly to the static directory
		// setting.
		String filePath = Config.getFullPath(Settings.HLS_STATIC_DIR.getValue() + path);
		return filePath;
	}

	/**
	 * Each error sender writes a status-only response and closes the connection once it is
	 * written, whatever the keep-alive state.
	 */
	public static void sendNotFound(MessageEvent e) {
		HttpResponse response = HttpResponseFactory.statusResponse(HttpResponseStatus.NOT_FOUND);
		e.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
	}

	protected static void sendUnauthorized(MessageEvent e) {
		HttpResponse response = HttpResponseFactory.statusResponse(HttpResponseStatus.UNAUTHORIZED);
		e.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
	}

	protected static void sendBadRequest(MessageEvent e) {
		HttpResponse response = HttpResponseFactory.statusResponse(HttpResponseStatus.BAD_REQUEST);
		e.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
	}

	public static void sendServerError(MessageEvent e) {
		HttpResponse response = HttpResponseFactory.statusResponse(HttpResponseStatus.INTERNAL_SERVER_ERROR);
		e.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
	}

	protected static void sendFile(MessageEvent e, String contentType, RandomAccessFile raf, boolean closeOnComplete) {
		try {
			// A file region is copied straight from the file channel and would not pass through
			// the SslHandler. With SSL the file is therefore read into memory and sent as an
			// ordinary buffer.
			boolean ssl = e.getChannel().getPipeline().get(SslHandler.class) != null;

			if (log.isDebugEnabled()) {
				log.debug("send resource " + contentType + " length " + raf.length() + " ssl " + ssl);
			}
			if (!ssl) {
				HttpResponse response = buildResponse(e, contentType, raf.length(), closeOnComplete);
				// The header response is written before the region on the same channel, so headers
				// reach the wire first.
				e.getChannel().write(response);

				// The final true lets the region release its file channel after transfer, which
				// also closes the RandomAccessFile.
				ChannelFuture sendFileFuture = e.getChannel().write(new DefaultFileRegion(raf.getChannel(), 0, raf.length(), true));

				if (closeOnComplete) {
					// The close listener sits on the body write, so the connection closes only
					// after the body has gone out.
					sendFileFuture.addListener(ChannelFutureListener.CLOSE);
				}
			} else {
				// The length is cast to int, so the whole file is held in one array.
				byte[] content = new byte[(int) raf.length()];
				raf.readFully(content);
				sendBytes(e, contentType, content, closeOnComplete);
				raf.close();

			}
		} catch (IOException e2) {
			log.error("Can't send resource ", e2);
			sendServerError(e);
		}
	}

	public static void sendBytes(MessageEvent e, String contentType, byte[] bytes, boolean closeOnComplete) {
		// wrappedBuffer shares the array without copying, so the caller must not change it after
		// this call.
		HttpResponse response = buildResponse(e, contentType, bytes.length, closeOnComplete);
		response.setContent(ChannelBuffers.wrappedBuffer(bytes));
		ChannelFuture future = e.getChannel().write(response);

		if (closeOnComplete) {
			future.addListener(ChannelFutureListener.CLOSE);
		}
	}

	private static HttpResponse buildResponse(MessageEvent e, String contentType, long length, boolean closeOnComplete) {
		HttpResponse response = HttpResponseFactory.statusResponse(HttpResponseStatus.OK);

		// With keep-alive the header is set explicitly. Otherwise any Connection header is
		// removed, and the callers' close listener ends the connection.
		if (!closeOnComplete) {
			response.setHeader(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
		} else {
			response.removeHeader(HttpHeaders.Names.CONNECTION);
		}

		response.setHeader(HttpHeaders.Names.CONTENT_TYPE, contentType);
		response.setHeader(HttpHeaders.Names.CONTENT_LENGTH, length);
		// Only MPEG-TS responses get Content-Encoding identity.
		if (MP2T_CONTENT_TYPE.equals(contentType)) {
			response.setHeader(HttpHeaders.Names.CONTENT_ENCODING, "identity");
		}

		String origin = ((HttpRequest) e.getMessage()).getHeader(HttpHeaders.Names.ORIGIN);
		// When no headers are configured, the request's Origin is echoed if the domain-mask
		// setting is on and Origin is present, and "*" is sent otherwise. The method GET and a max
		// age of 3000 are added as well.
		if (accessControlHeaders.isEmpty()) {
			if (Settings.HLS_ACAO_HEADER_DOMAIN_MASK.getValue() && origin != null) {
				response.setHeader(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_ORIGIN, origin);
			} else {
				response.setHeader(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_ORIGIN, WILDCARD);
			}
			response.setHeader(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_METHODS, HttpMethod.GET.toString());
			response.setHeader(HttpHeaders.Names.ACCESS_CONTROL_MAX_AGE, ACCESS_CONTROL_MAX_AGE);
		} else {
			for (Entry<String, String> entry : accessControlHeaders.entrySet()) {
				// A configured "*" origin is replaced by the request's Origin under the same
				// condition. The configured name must equal the constant exactly, including case;
				// other configured headers are copied as given.
				if (Settings.HLS_ACAO_HEADER_DOMAIN_MASK.getValue() && HttpHeaders.Names.ACCESS_CONTROL_ALLOW_ORIGIN.equals(entry.getKey()) && WILDCARD.equals(entry.getValue()) && origin != null) {
					response.setHeader(entry.getKey(), origin);
				} else {
					response.setHeader(entry.getKey(), entry.getValue());
				}
			}
		}
		return response;
	}

	/**
	 * An explicit Connection value of keep-alive or close decides, ignoring case. Any other value,
	 * or no header, falls back to the protocol version, so "Connection: Upgrade" on HTTP/1.1 gives
	 * true and HTTP/1.0 gives false.
	 */
	public static boolean isKeepAlive(HttpRequest request) {
		if (request.containsHeader(HttpHeaders.Names.CONNECTION)) {
			String conn = request.getHeader(HttpHeaders.Names.CONNECTION);
			
			if (HttpHeaders.Values.KEEP_ALIVE.equalsIgnoreCase(conn)) {
				return true;
			} else if (HttpHeaders.Values.CLOSE.equalsIgnoreCase(conn)) {
				return false;
			}
		}
		
		if (request.getProtocolVersion().equals(HttpVersion.HTTP_1_1)) {
			return true;
		} else {
			return false;
		}
	}

	private String channelKey(Channel channel) {
		// The leading "" makes this a string concatenation, so a missing address appears as
		// "null".
		return "" + channel.getRemoteAddress() + channel.getLocalAddress();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		Throwable t = e.getCause();
		// Any pipeline exception is logged and the channel is closed without sending a response.
		log.error("HTTP error", t);
		Channel ch = e.getChannel();
		ch.close();
	}

}
