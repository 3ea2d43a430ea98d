/*
 * Holds one captured RTSP exchange: the server responses, keyed by capture time, for replaying the
 * control dialogue, and the interleaved media frames, keyed by time, for replaying the payload at
 * its recorded pace. offer takes in the samples and also sets the stream name, either from the
 * Content-Base header of each response that has one or from the SDP control attribute. getConfig
 * returns a fresh list each call, so each client session can use up its own copy, and
 * createServingThread returns an unstarted thread that writes every frame to one channel.
 */
package com.norvanix.tools.rtsp;

import com.norvanix.rtsp.codec.InterleavedFrame;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTSPStream {
    private static final Logger log = LoggerFactory.getLogger(RTSPStream.class);

    /**
     * TreeMap keeps both maps in ascending time order, which the response sequence and the frame
     * replay depend on.
     */
    private final Map<Long, DefaultHttpResponse> config = new TreeMap<>();
    private final Map<Long, InterleavedFrame> data = new TreeMap<>();
    static final Pattern controlNamePattern = Pattern.compile("a=control:([^ \\n]*)");
    private String streamName;

    public void offer(Object sample, long time) {
        if (sample instanceof InterleavedFrame) {
            // A frame whose time is already taken moves forward one unit until a free key is
            // found, so three frames at 100 are stored at 100, 101 and 102.
            while (data.containsKey(time)) {
                time += 1;
            }
            data.put(time, (InterleavedFrame) sample);
        } else if (sample instanceof DefaultHttpResponse) {
            DefaultHttpResponse response = (DefaultHttpResponse) sample;
            // 401 responses are left out, so a captured auth challenge is never replayed as one of
            // the stream's responses.
            if (!response.getStatus().equals(HttpResponseStatus.UNAUTHORIZED)) {
                config.put(time, response);
                setStreamName(response);
            }
        } else {
            log.warn("Unknown data offered, " + sample.getClass().getName());
        }
    }

    public ArrayList<DefaultHttpResponse> getConfig() {
        // This is a copy, so callers may remove entries without changing the stream.
        return new ArrayList<>(config.values());
    }

    /**
     * Get stream name from SDP or Content-Base
     */
    private void setStreamName(DefaultHttpResponse response) {
        String base = response.getHeader("Content-Base");
        if (base != null) {
            String[] parts = base.split("/");
            streamName = parts[parts.length - 1];
        } else if (streamName == null) {
            // This fallback runs only while no name is set: the control value, up to a space or
            // newline, is Base64-encoded to form the name.
            Matcher m = controlNamePattern.matcher(response.getContent().toString(Charset.defaultCharset()));
            if (m.find()) {
                streamName = Base64.encodeBase64String(m.group(1).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    public String getStreamName() {
        return streamName;
    }

    public Thread createServingThread(Channel channel) {
        // The thread anchors wall-clock time at the first frame and delays each later frame until
        // the same span has passed as separates it from the first frame in the capture.
        return new Thread(() -> {
            long startTime = 0;
            long startSample = 0;
            for (Map.Entry<Long, InterleavedFrame> entry : data.entrySet()) {
                if (startTime == 0) {
                    startTime = System.currentTimeMillis();
                    startSample = entry.getKey();
                }
                // Keys are compared as microseconds against elapsed milliseconds times 1000, so a
                // frame 2,500,000 after the first waits until at least 2500 ms have passed,
                // checking every 5 ms.
                while ((System.currentTimeMillis() - startTime) * 1_000 < entry.getKey() - startSample) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        log.error("Interrupted ", e);
                        // An interrupt ends only the wait for the current frame; that frame is
                        // still sent and the loop goes on.
                        break;
                    }
                }
                // Replay stops at the first frame found after the client's channel has closed.
                if (channel.isOpen()) {
                    channel.write(entry.getValue());
                } else {
                    break;
                }
            }
        });
    }

    @Override
    public String toString() {
        return "RTSPStream{" +
                "config=" + config.size() +
                ", data=" + data.size() +
                ", streamName='" + streamName + '\'' +
                '}';
    }
}
