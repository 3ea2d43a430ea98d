/*
 * Serves static client pages, the embed player and records, but only while the demo user exists
 * and is active. Each known URI prefix maps onto a directory and names the base the file must stay
 * inside. Unknown prefixes, files outside their base, and a missing or inactive demo user all get
 * a redirect to /admin/.
 */
package com.norvanix.server.http.handlers;

import com.norvanix.persistence.service.UserService;
import com.norvanix.server.commons.model.User;
import com.norvanix.server.http.FileResponder;
import com.norvanix.server.http.HttpResponseFactory;
import com.norvanix.server.http.web.Path;
import com.norvanix.server.http.web.WebUser;

import java.io.File;

import org.jboss.netty.channel.MessageEvent;

/**
 * Static file request.
 *
 */
public class StaticRequestHandler extends AbstractRequestHandler {

    @Override
    public void process(String uri, MessageEvent e) {
        User user = UserService.getInstance().get(WebUser.demo.toString());
        if(user != null && user.isActive()) {
            File file;
            String base;
            if(uri.startsWith("/client2")) {
                base = Path.CLIENT_DIR;
                // For example, /client2/app.js becomes CLIENT_DIR followed by /app.js.
                file = new File(uri.replace("/client2",  Path.CLIENT_DIR));
            }
            else if(uri.startsWith("/embed_player")) {
                // the embed player is a single page inside the client folder
                base = Path.CLIENT_DIR;
                file = new File(uri.replace("/embed_player",  Path.EMBED_PLAYER_DIR));
            }
            else if(uri.startsWith("/client/records")) {
                base = Path.RECORDS_DIR;
                file = new File(uri.replace("/client/records",  Path.RECORDS_DIR));
            }
            else {
                e.getChannel().write(HttpResponseFactory.redirectResponse("/admin/"));
                return;
            }
            // For the embed player, containment is checked against CLIENT_DIR while the file lies
            // under EMBED_PLAYER_DIR, so that directory must resolve inside the client folder.
            if(!isInside(file, base)) {
                e.getChannel().write(HttpResponseFactory.redirectResponse("/admin/"));
                return;
            }
            FileResponder.sendFile(file, e);
        }
        else {
            e.getChannel().write(HttpResponseFactory.redirectResponse("/admin/"));
        }
    }
}
