/*
 * JUnit tests for the RTMP transponder's URL normalization, which should move the last path
 * segment of a stream's RTMP URL, with any query string, into the stream name and leave the rest
 * as the URL. Each of the four tests runs the shared checker ten times with fresh random ids.
 * Together they cover the four mixes of an extra path level and query parameters.
 */
package com.norvanix.media.rtmp.test;

import com.norvanix.media.session.SessionFactory;
import com.norvanix.media.transponder.FfmpegRtmpTransponder;
import com.norvanix.media.test.Test;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.UUID;

import org.junit.Assert;

public class RtmpUrlParseTest extends Test {

    static {
        // Set once when the class loads, so it holds before any test constructs a transponder.
        Settings.RTMP_TRANSPONDER_FULL_URL.setValue(true);
    }

    @org.junit.Test
    public void testPlain() {
        for (int i = 0; i < 10; i++) {
            checkRtmpUrlParsing(false, false);
        }
        System.out.println("--------------------");
        System.out.println("Test passed successfully!");
    }

    @org.junit.Test
    public void testInstance() {
        for (int i = 0; i < 10; i++) {
            checkRtmpUrlParsing(true, false);
        }
        System.out.println("--------------------");
        System.out.println("Test passed successfully!");
    }

    @org.junit.Test
    public void testParams() {
        for (int i = 0; i < 10; i++) {
            checkRtmpUrlParsing(false, true);
        }
        System.out.println("--------------------");
        System.out.println("Test passed successfully!");
    }

    @org.junit.Test
    public void testInstanceAndParams() {
        for (int i = 0; i < 10; i++) {
            checkRtmpUrlParsing(true, true);
        }
        System.out.println("--------------------");
        System.out.println("Test passed successfully!");
    }

    private static void checkRtmpUrlParsing(boolean withInstance, boolean withParams) {
        String params = "";
        if (withParams) {
            // The first four characters of a UUID string are hex digits, so the pieces never
            // contain a slash, question mark or ampersand.
            final String param1 = UUID.randomUUID().toString().substring(0, 4);
            final String param2 = UUID.randomUUID().toString().substring(0, 4);
            params = "?param1=" + param1 + "&param2=" + param2;
        }
        String instance = "";
        if (withInstance) {
            instance = "/instance_" + UUID.randomUUID().toString().substring(0, 4);
        }
        final String u = UUID.randomUUID().toString().substring(0, 4);
        String rtmpUrl = "rtmp://media-host.example:1935/live" + instance + "/stream_" + u + params;
        String streamName = "rtmp_test";
        final Stream stream = new Stream();
        stream.setRtmpUrl(rtmpUrl);
        stream.setName(streamName);
        // normalizeRtmpUrl works on the Stream passed in here, which is why the asserts read the
        // new URL and name back from that same object.
        final FfmpegRtmpTransponder rtmpTransponder = new FfmpegRtmpTransponder(new MockMediaClient(UUID.randomUUID().toString()), SessionFactory.createDefaultSession("test"), stream, false);
        rtmpTransponder.normalizeRtmpUrl();
        Assert.assertEquals(stream.getName(), "stream_" + u + params);
        Assert.assertEquals(stream.getRtmpUrl(), "rtmp://media-host.example:1935/live" + instance);
        System.out.println("--------------------");
        System.out.println("Original stream:");
        System.out.println("rtmpUrl = " + rtmpUrl + ", streamName = " + streamName);
        System.out.println("After parse:");
        System.out.println("rtmpUrl = " + stream.getRtmpUrl() + ", streamName = " + stream.getName());
    }
}
