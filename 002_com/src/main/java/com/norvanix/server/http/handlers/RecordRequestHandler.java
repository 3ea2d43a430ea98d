/*
 * Serves recorded media files from the records directory, but only while the demo user exists and
 * is active; otherwise the client is redirected to /admin/. The request URI is mapped onto
 * RECORDS_DIR and must stay inside it. MP4 files requested with query parameters are trimmed by
 * the MP4 cutter manager before sending. Other streamable files go out whole.
 */
package com.norvanix.server.http.handlers;

import com.norvanix.media.mp4.cut.Mp4CutterManager;
import com.norvanix.persistence.service.UserService;
import com.norvanix.server.commons.model.User;
import com.norvanix.server.http.FileResponder;
import com.norvanix.server.http.HttpResponseFactory;
import com.norvanix.server.http.MediaFileExtensions;
import com.norvanix.server.http.web.Path;
import com.norvanix.server.http.web.WebUser;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.jboss.netty.channel.MessageEvent;

/**
 * Record request handler. Accept media records only
 *
 */
public class RecordRequestHandler extends AbstractRequestHandler {

    @Override
    public void process(String uri, Map<String, List<String>> parameters, MessageEvent e) {
        User user = UserService.getInstance().get(WebUser.demo.toString());
        if(user != null && user.isActive()) {
            // String.replace swaps every occurrence, so /client/records/cam1/a.mp4 becomes
            // RECORDS_DIR followed by /cam1/a.mp4.
            String path = uri.replace("/client/records", Path.RECORDS_DIR);
            if(!isInside(new File(path), Path.RECORDS_DIR)) {
                return;
            }
            if(MediaFileExtensions.isMp4(path)) {
                // Any query parameter, even one unrelated to cutting, goes through getCutFile,
                // which falls back to the whole file when start and end are both absent or zero.
                if(parameters.size() == 0) {
                    FileResponder.sendFile(new File(path), e);
                }
                else {
                    FileResponder.sendFile(getCutFile(path, parameters), e);
                }
            } else if(MediaFileExtensions.isStreamable(path)) {
                FileResponder.sendFile(new File(path), e);

            }
        }
        else {
            e.getChannel().write(HttpResponseFactory.redirectResponse("/admin/"));
        }
    }

    /**
     * Only the first value of start and of end is used. A parse failure skips the both-zero check,
     * so start=abc with no end still calls cut(0, 0), while start=10 alone calls cut(10, 0).
     */
    private File getCutFile(String filePath, Map<String, List<String>> parameters) {
        int start = 0;
        int end = 0;
        try {
            List<String> startParam = parameters.get("start");
            List<String> endParam = parameters.get("end");
            if(startParam != null) start = Integer.parseInt(startParam.get(0));
            if(endParam != null) end = Integer.parseInt(endParam.get(0));
            if(start == 0 && end == 0) {
                return new File(filePath);
            }
        } catch (NumberFormatException ex) {
            log.warn("Failed to parse params ", ex);
        }
        String result;
        try {
            result = Mp4CutterManager.getInstance().get(filePath).cut(start, end);
            return new File(result);
        } catch (Exception ex) {
            log.warn("Failed to get Mp4 cutter", ex);
            return null;
        }
    }
}
