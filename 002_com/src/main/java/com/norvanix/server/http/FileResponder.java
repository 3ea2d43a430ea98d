/*
 * Answers HTTP requests that resolve to a file on disk, picking one of three replies. A null or
 * missing file gets the not-found page with a 404. Names that MediaFileExtensions marks as
 * streamable get a header-only response plus a metadata map, both handed to
 * StreamHttpResponseInjector. Any other file is read whole into the response body by
 * HttpResponseFactory.fileResponse. Each reply is written straight to the event's channel.
 */
package com.norvanix.server.http;

import com.norvanix.server.http.web.Path;

import java.io.File;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

public class FileResponder {

    /**
     * A null target is how callers ask for a plain 404; the not-found page is itself sent through
     * fileResponse, so its bytes become the body.
     */
    public static void sendFile(File target, MessageEvent e) {
        if (target == null || !target.exists()) {
            HttpResponse response = HttpResponseFactory.fileResponse(new File(Path.NOT_FOUND_PAGE), HttpResponseStatus.NOT_FOUND);
            e.getChannel().write(response);
        } else {
            // Streamable files skip the in-memory read that fileResponse does and leave the body
            // to the stream injector.
            if (MediaFileExtensions.isStreamable(target.getName())) {
                sendFileWithMetadata(target, e);
            } else {
                HttpResponse response = HttpResponseFactory.fileResponse(target, HttpResponseStatus.OK);
                e.getChannel().write(response);
            }
        }
    }

    /**
     * fileExistsResponse yields 200 or an error response, and that response object is passed on to
     * serveFile as is; any exception along the way is written as a JSON error response instead.
     */
    private static void sendFileWithMetadata(File target, MessageEvent e) {
        try {
            HttpRequest request = (HttpRequest) e.getMessage();
            HttpResponse response = HttpResponseFactory.fileExistsResponse(target, request);
            Map<String, Object> metadata = new LinkedHashMap<String, Object>();
            metadata.put("contentType", contentTypeOf(target));
            metadata.put("contentLength", target.length());

            // URL-encoding turns a name like "my clip.mp4" into "my+clip.mp4" before it goes into
            // the metadata.
            final String filename = URLEncoder.encode(target.getName(), "UTF-8");
            metadata.put("filename", filename);
            Date lastModified = new Date(target.lastModified());
            metadata.put("lastModified", lastModified);
            StreamHttpResponseInjector.serveFile(metadata, e, target, response);
        } catch (Exception ex) {
            e.getChannel().write(HttpResponseFactory.errorResponse(ex, target.getPath()));
        }
    }

    /**
     * Resolves a MIME type in falling order and never returns null: fixed case-sensitive suffixes
     * first, then the platform file-type probe with its exceptions ignored, then a guess from the
     * name, then application/octet-stream.
     */
    private static String contentTypeOf(File target) {
        String contentType = null;
        if (target.getName().endsWith(".js"))
            contentType = "application/x-javascript";
        else if (target.getName().endsWith(".CSS"))
            contentType = "text/css";
        else if (target.getName().endsWith(".SWF"))
            contentType = "application/x-shockwave-flash";
        else if (target.getName().endsWith(".XML"))
            contentType = "application/xml";
        else if (target.getName().endsWith(".mp4"))
            contentType = "video/mp4";

        if (null == contentType)
            try {
                contentType = Files.probeContentType(target.toPath());
            } catch (Exception e) {
                //OK lets go to plan B
            }
        if (null == contentType)
            contentType = URLConnection.guessContentTypeFromName(target.getName());
        if (null == contentType)
            contentType = "application/octet-stream";
        return contentType;
    }
}
