/*
 * Represents an outgoing RTSP request as a Netty HTTP message with a protocol version, method and
 * URI. It implements HttpRequest, so it can go wherever Netty expects one. The constructor throws
 * IllegalArgumentException for a URI that does not contain "rtsp".
 */
package com.norvanix.rtsp.codec;

import org.jboss.netty.handler.codec.http.DefaultHttpMessage;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.rtsp.RtspMethods;

public class RtspRequest extends DefaultHttpMessage implements HttpRequest {

    private String uri;
    private HttpMethod method;

    public RtspRequest(HttpVersion httpVersion, HttpMethod method, String uri) {
        super(httpVersion);
        // This is a substring test anywhere in the URI, not a scheme check. A null uri throws
        // NullPointerException here.
        if (!uri.contains("rtsp")) {
            throw new IllegalArgumentException("Uri should be rtsp");
        }
        if (RtspMethods.valueOf(method.toString()) == null) {
            throw new IllegalArgumentException("Method is not RTSP");
        }
        this.uri = uri;
        this.method = method;
    }

    @Override
    public HttpMethod getMethod() {
        return method;
    }

    @Override
    public void setMethod(HttpMethod method) {

    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "RtspRequest{" +
                "uri='" + uri + '\'' +
                ", method=" + method +
                '}';
    }

}
