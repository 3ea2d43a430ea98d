/*
 * Builds RTSP/1.0 responses that all carry the same header set: the CSeq passed in, a Server
 * header naming the product and its version, a Session header only when a session id is given, and
 * Cache-Control set to no-cache. The two static factories differ only in the status, which is 200
 * OK in the shorter one.
 */
package com.norvanix.rtsp.codec;

import com.norvanix.sdk.config.Config;

import java.net.URI;

import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.rtsp.RtspVersions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspResponseHelper {
	private static Logger log = LoggerFactory.getLogger("RtspResponseHelper");
	private URI uri;
	private String sessionId;
	private int cseq = 2;
	/**
	 * Fixed at class load from the configured version. Unlike the request helper's user agent, no
	 * setting can override it.
	 */
	private static String serverHeader = "WebCallServer-" + Config.getInstance().getVersion();

	public static DefaultHttpResponse createResponse(Object cseq, String sessionId) {
		DefaultHttpResponse response = new DefaultHttpResponse(RtspVersions.RTSP_1_0, HttpResponseStatus.OK);
        addHeaders(response, cseq, sessionId);
        return response;
	}

    public static DefaultHttpResponse createResponse(Object cseq, HttpResponseStatus status, String sessionId) {
        DefaultHttpResponse response = new DefaultHttpResponse(RtspVersions.RTSP_1_0, status);
        addHeaders(response, cseq, sessionId);
        return response;
    }

    private static void addHeaders(DefaultHttpResponse response, Object cseq, String sessionId) {
        // The CSeq is taken as an Object so the caller can echo the request's value as it came,
        // for example the string "3".
        response.addHeader("CSeq", cseq);
        response.addHeader("Server", serverHeader);
        if (sessionId != null) {
            response.addHeader("Session", sessionId);
        }
        response.addHeader("Cache-Control", "no-cache");
    }

}
