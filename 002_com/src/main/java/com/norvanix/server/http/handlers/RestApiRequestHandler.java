/*
 * Guards REST API calls. A request goes to RestApiRouter, which then owns the reply, when basic
 * authentication passes, when it is an OPTIONS request, when REST auth is disabled in settings, or
 * when its URI starts with /apps/. Refusals and errors become a JSON response sent with
 * Connection: close, and the channel is closed after the write.
 */
package com.norvanix.server.http.handlers;

import com.norvanix.rest.server.RestApiRouter;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.http.HttpResponseFactory;

import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

/**
 * REST API request handler. Auth with login and password required
 *
 */
public class RestApiRequestHandler extends AbstractRequestHandler {

    @Override
    public void process(String uri, MessageEvent e) {
        HttpResponse response = null;
        HttpMethod method = ((HttpRequest)e.getMessage()).getMethod();
        boolean optionsRequest = method == HttpMethod.OPTIONS;
        boolean disableRestAuth = Settings.DISABLE_REST_AUTH.getValue();
        boolean applicationRequest = uri.startsWith("/apps/");
        try {
            // basicAuthentication is evaluated first on every request, even when a later condition
            // would let the request through anyway.
            if (basicAuthentication(e) || optionsRequest || disableRestAuth || applicationRequest) {
                RestApiRouter.processRequest(uri, e);
                return;
            } else {
                response = newUnauthorizedResponse();
            }
        } catch (Throwable t) {
            // Throwables from authentication and from the router both end up here.
            response = HttpResponseFactory.errorResponse(t, uri);
        }
        response.setHeader(HttpHeaders.Names.CONTENT_TYPE, "application/json");
        response.setHeader(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.CLOSE);
        e.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
    }
}
