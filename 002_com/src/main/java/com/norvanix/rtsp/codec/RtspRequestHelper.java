/*
 * Builds the client requests of one RTSP session against a single server URI and keeps the state
 * they share: a CSeq counter, the session id and the URI that later requests target. Every create
 * method goes through addCommonHeaders, which sets Host, Session when known, User-Agent and the
 * next CSeq, so CSeq values follow the order in which requests are created. OPTIONS and DESCRIBE
 * target the base URI. SETUP resolves track URIs against the current URI, and PLAY, GET_PARAMETER
 * and TEARDOWN use the current URI itself, which callers may change through setCurrentUri. The
 * session id is set by callers and cleared by reset.
 */
package com.norvanix.rtsp.codec;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;

import java.net.URI;

import org.jboss.netty.handler.codec.rtsp.RtspMethods;
import org.jboss.netty.handler.codec.rtsp.RtspVersions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspRequestHelper {
	private static Logger log = LoggerFactory.getLogger("RtspRequestHelper");
	private final String baseUri;
	private String currentUri;
	private String sessionId;
	/**
	 * The first request built gets CSeq 2, and reset starts the count again from 2.
	 */
	private int cseq = 2;
	private static String userAgent;
	private String host;

	static {
		// Resolved once per class load: an empty setting falls back to a name built from the
		// configured version.
		if (Settings.RTSP_USER_AGENT.getValue().isEmpty()) {
			userAgent = "WebCallServer-" + Config.getInstance().getVersion();
		} else {
			userAgent = Settings.RTSP_USER_AGENT.getValue();
		}
	}

	public RtspRequestHelper(URI uri) {
		host = uri.getHost();
		// Credentials are removed before the URI is put on any request line.
		baseUri = stripUserinfo(uri.toASCIIString());
		currentUri = baseUri;
		if (log.isDebugEnabled()) {
			log.debug("Init with uri "
					+ baseUri);
		}
	}

	public void reset() {
		cseq = 2;
		sessionId = null;
	}

    public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public RtspRequest createOptions() {
		RtspRequest request = new RtspRequest(RtspVersions.RTSP_1_0, RtspMethods.OPTIONS, baseUri);
		addCommonHeaders(request);

		return request;
	}

	public RtspRequest createDescribe() {
		RtspRequest request = new RtspRequest(RtspVersions.RTSP_1_0, RtspMethods.DESCRIBE, baseUri);
		addCommonHeaders(request);
		request.setHeader("Accept", "application/sdp");

		return request;
	}

	public RtspRequest createSetup(String uri, int port, String interleaved) {
		log.debug("getSetupRequest " + uri + " " + port + " " + interleaved);
		RtspRequest request = new RtspRequest(RtspVersions.RTSP_1_0, RtspMethods.SETUP, resolveUri(uri));
		addCommonHeaders(request);
		// Default UDP transport with an RTP/RTCP port pair, for example port 5000 gives
		// "client_port=5000-5001".
		String transport = "RTP/AVP;unicast;client_port=" + port + "-" + (port + 1);
		if (interleaved != null && !"".equals(interleaved)) {
			// A non-empty interleaved value switches to TCP and replaces the UDP form entirely,
			// for example "0-1" gives "RTP/AVP/TCP;unicast;interleaved=0-1".
			transport = "RTP/AVP/TCP;unicast;interleaved=" + interleaved;
		}
		request.addHeader("Transport", transport);

		return request;
	}

    private String resolveUri(String trackUri) {
        if ((trackUri != null) && trackUri.startsWith("rtsp://")) {
            return trackUri;
        }
        if (currentUri.endsWith("/")) {
            return currentUri + trackUri;
        }
        return currentUri + "/" + trackUri;
    }

	public RtspRequest createPlay(String range) {
		RtspRequest request = new RtspRequest(RtspVersions.RTSP_1_0, RtspMethods.PLAY, currentUri);
		addCommonHeaders(request);
		// The request is still built and returned without a Session header. The missing session is
		// only logged.
		if (!hasSession()) {
			log.warn("getPlayRequest Protocol violation detected, no sessionId while creating PLAY request");
		}
		request.addHeader("Range", range);

		return request;
	}

	public RtspRequest createGetParameter() {
		RtspRequest request = new RtspRequest(RtspVersions.RTSP_1_0, RtspMethods.GET_PARAMETER, currentUri);
		addCommonHeaders(request);

		return request;
	}

	public RtspRequest createTeardown() {
		RtspRequest request = new RtspRequest(RtspVersions.RTSP_1_0, RtspMethods.TEARDOWN, currentUri);
		addCommonHeaders(request);

		return request;
	}

	public boolean hasSession() {
		boolean result = false;
		if (sessionId != null && !"".equals(sessionId)) result = true;

		return result;
	}

	private void addCommonHeaders(RtspRequest request) {
		request.setHeader("Host", host);
		if (hasSession()) {
			request.setHeader("Session", sessionId);
		}
		request.setHeader("User-Agent", userAgent);
		// Runs last, after the other headers, so every created request consumes exactly one CSeq
		// number.
		incrementCseq(request);
	}

	public void incrementCseq(RtspRequest request) {
		// The old header is removed first, so calling this again on the same request leaves one
		// CSeq with a new number.
		request.removeHeader("CSeq");
		request.setHeader("CSeq", cseq);
		cseq++;
	}

	// removes "user:password@" right after "rtsp://"
	private String stripUserinfo(String s) {
		int i = s.indexOf('@');
		if (i == -1) {
			return s;
		}
		String info = s.substring(7, i);
		if (info.split(":").length != 2) {
			return s;
		}

		return s.substring(0,7) + s.substring(i + 1);
	}

	public void setCurrentUri(String uri) {
		currentUri = uri;
	}
}
