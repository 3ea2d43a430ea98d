/*
 * Serves files reached through shared links. A URI holding the ln- marker is looked up in
 * SharedLinkService, and its stored /client2 path is mapped onto CLIENT_DIR. Other requests, such
 * as assets loaded by a shared page, are served from CLIENT_DIR only when the Referer carries a
 * link whose hash verifies. Every failed lookup or check sends the not-found page instead.
 */
package com.norvanix.server.http.handlers;

import com.norvanix.server.http.FileResponder;
import com.norvanix.server.http.web.Path;
import com.norvanix.server.http.web.service.SharedLinkService;
import com.google.common.base.Strings;

import java.io.File;

import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Shared request handler. Accept shared link as param and check it
 *
 */
public class SharedRequestHandler extends AbstractRequestHandler {

    private static String SHARED_LINK_PREFIX = "ln-";

    @Override
    public void process(String uri, MessageEvent e) {
        HttpRequest request = (HttpRequest) e.getMessage();
        String param = null;
        if (uri.contains(SHARED_LINK_PREFIX)) {
            // The key runs from the first ln- to the end of the URI, so /shared/ln-abc gives
            // ln-abc.
            param = uri.substring(uri.indexOf(SHARED_LINK_PREFIX));
            String sharedPath = SharedLinkService.getInstance().getLink(param);
            if (sharedPath != null) {
                sharedPath = sharedPath.replace("/client2", Path.CLIENT_DIR);
                FileResponder.sendFile(new File(sharedPath), e);
            } else {
                FileResponder.sendFile(new File(Path.NOT_FOUND_PAGE), e);
            }
        } else {
            String referer = request.getHeader(HttpHeaders.Names.REFERER);
            if(!Strings.isNullOrEmpty(referer)) {
                if(referer.contains(SHARED_LINK_PREFIX)) {
                    param = referer.substring(referer.indexOf(SHARED_LINK_PREFIX));

                    if(SharedLinkService.getInstance().verifyHash(param)) {
                        // Here /shared is the prefix swapped for CLIENT_DIR, unlike /client2 in
                        // the link branch.
                        FileResponder.sendFile(new File(uri.replace("/shared", Path.CLIENT_DIR)), e);
                    } else {
                        FileResponder.sendFile(new File(Path.NOT_FOUND_PAGE), e);
                    }
                }
                else {
                    FileResponder.sendFile(new File(Path.NOT_FOUND_PAGE), e);
                }
            }
            else {
                FileResponder.sendFile(new File(Path.NOT_FOUND_PAGE), e);
            }
        }
    }

}
