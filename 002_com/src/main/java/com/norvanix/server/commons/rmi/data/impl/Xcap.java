/*
 * Pairs the URL of an XCAP request with the body of its response, on top of Context. Both start
 * null, and responseBody stays null until a caller stores the response.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IXcapParams;

/**
 * An XCAP request sent for a client.
 */
public class Xcap extends Context implements IXcapParams {

    private String url;
    private String responseBody;

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getResponseBody() {
        return responseBody;
    }

    @Override
    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }
}
