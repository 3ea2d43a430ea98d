/*
 * Creates RTMP publishing writers through one shared instance and records, for each writer, the
 * "uri/stream" url it publishes to. Callers can then ask whether a url is in use and release a
 * writer when it is done.
 */
package com.norvanix.server.remote.rtmp;

import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.sdk.client.MediaClient;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the RTMP writers and keeps the urls ("url/stream") they publish to, so that one url
 * is not pushed twice.
 */
public class RtmpWriterFactory {

    private static final RtmpWriterFactory instance = new RtmpWriterFactory();
    /**
     * Keyed by writer. Several writers can map to the same url, and that url stays in use until
     * all of them are released.
     */
    private final Map<RtmpWriter, String> urls = new ConcurrentHashMap<>();

    public static RtmpWriterFactory getInstance() {
        return instance;
    }

    public RtmpWriter createWriter(MediaClient client, URI uri, String streamName, String flashVersion, FFOutputWriterListener listener) {
        RtmpWriter writer = new RtmpWriter(client, uri, streamName, flashVersion, listener);
        urls.put(writer, uri.toString() + "/" + streamName);
        return writer;
    }

    public boolean isUrlUsed(String url) {
        // Scans every value, and the argument must be built in the same "uri/stream" form to
        // match.
        return urls.containsValue(url);
    }

    public void release(RtmpWriter writer) {
        urls.remove(writer);
    }
}
