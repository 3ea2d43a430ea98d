package com.norvanix.server.remote.rtmp;

import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.sdk.client.MediaClient;

import java.net.URI;

/**
 * RTMP client connection that publishes one stream to a remote server, announcing the given
 * flash version.
 */
public class RtmpWriter extends RtmpConnection {

    public RtmpWriter(MediaClient client, URI uri, String streamName, String flashVersion, FFOutputWriterListener listener) {
        super(client, uri, streamName, listener, PublisherRole.PUBLISHER);
        // Set on the options this connection's base constructor made, after it has run.
        getOptions().setFlashVer(flashVersion);
    }
}
