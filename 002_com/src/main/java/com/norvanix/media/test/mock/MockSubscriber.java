/*
 * Acts as a WebSocket subscriber that connects to the server's WCS4 handler and plays one named
 * stream, driven by the messages the handler sends back through call. The constructor builds the
 * Stream description and a proxied handler, then connects at once. The play request goes out only
 * when a getVersion message arrives. Each notifyStreamStatusEvent copies the new status onto the
 * held stream and passes it to the optional listener. A STOPPED or FAILED status disconnects the
 * client, while stopStream asks the handler to stop only while the last reported status is
 * PLAYING.
 */
package com.norvanix.media.test.mock;

import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.codec.Codec;
import com.norvanix.server.client.IWSClient;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.client.handler.MediaHandlerProxyCreator;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.commons.rmi.data.rest_config.RestPolicy;
import com.norvanix.util.AmfConverter;
import com.google.common.collect.Lists;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockSubscriber extends MockClient implements IWSClient {
    private static Logger log = LoggerFactory.getLogger("MockSubscriber");

    private InetSocketAddress fakeAddress = new InetSocketAddress("0.0.0.0", 554);
    private WCS4Handler handler;
    private Stream stream;
    /**
     * Random per instance and returned by getClientId, so it also becomes the session id that
     * injectRestContext writes.
     */
    private final String id = UUID.randomUUID().toString();
    private IMockSubscriberListener listener;

    /**
     * With only a name, the audio and video codecs default to null and bitrate and fps to 0.
     */
    public MockSubscriber(String streamName) {
        this(streamName, null, null, 0);
    }

    public MockSubscriber(String streamName, Codec audioCodec, Codec videoCodec) {
        this(streamName, audioCodec, videoCodec, 0);
    }

    public MockSubscriber(String streamName, Codec audioCodec, Codec videoCodec, long bitrate) {
        this(streamName, audioCodec, videoCodec, bitrate, 0);
    }

    public MockSubscriber(String streamName, Codec audioCodec, Codec videoCodec, long bitrate, int fps) {
        this(streamName, audioCodec, videoCodec, bitrate, fps, null);
    }

    /**
     * The listener, when given, hears every stream status the server reports.
     */
    public MockSubscriber(String streamName, Codec audioCodec, Codec videoCodec, long bitrate, int fps,
            IMockSubscriberListener listener) {
        this.listener = listener;
        this.audioCodec = audioCodec;
        this.videoCodec = videoCodec;
        this.stream = new Stream();
        // Each subscriber gets its own random media session id, exposed through getMediaSessionId.
        stream.setMediaSessionId(UUID.randomUUID().toString());
        stream.setName(streamName);
        // Marked as a play request, not a publish, expecting both audio and video.
        stream.setPublished(false);
        stream.setHasAudio(true);
        stream.setHasVideo(true);
        stream.setBitrate(bitrate);
        stream.setFps(fps);

        // Every later connect, play, stop and disconnect request goes through this proxy rather
        // than the bare handler.
        this.handler = MediaHandlerProxyCreator.getProxy(new WCS4Handler(), WCS4Handler.class);

        // Must stay after the handler is set, because connect calls through it.
        connect();
    }

    private void connect() {
        Connection connection = new Connection();
        // Offers WebRTC as the sole media provider and names the WCS4 callback handler class the
        // server should use for this client.
        connection.setMediaProviders(Lists.newArrayList("WebRTC"));
        connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");

        handler.connection(this, connection);
    }

    private void playStream() {
        // The start time is taken before the request goes out, and the SDP is receive-only because
        // this client only takes media.
        timeStarted = System.currentTimeMillis();
        stream.setSdp(createDefaultSdp(SdpDirection.recvonly));
        handler.playStream(this, stream);
    }

    public boolean stopStream() {
        // Returns false without contacting the handler when the stream is not playing, for example
        // after STOPPED or FAILED.
        if (stream.getStatus().equals(StreamStatus.PLAYING)) {
            handler.stopStream(this, stream);
            return true;
        }
        return false;
    }

    private void disconnect() {
        handler.disconnect(this, "Normal disconnect");
    }

    @Override
    public void call(String methodName, Object... params) {
        log.info("Received command " + methodName);
        if (methodName.equals("setRemoteSDP")) {
            params[1].toString();
        } else if ("notifyPublishError".equals(methodName)) {
            log.warn("Publish failed");
        } else if ("notifyStreamStatusEvent".equals(methodName)) {
            // The status is converted from the transfer object and copied onto the held stream, so
            // getStreamStatus and stopStream see the latest value.
            Stream stream = AmfConverter.toStream((TransferObject) params[0]);
            this.stream.setStatus(stream.getStatus());
            log.info("New stream status " + stream.getStatus());
            if (listener != null) {
                listener.onStreamStatus(stream.getStatus());
            }
            // Statuses other than PLAYING, STOPPED and FAILED only update the stored value and the
            // listener.
            switch (stream.getStatus()) {
                case PLAYING:
                    log.info("Playing stream");
                    break;
                case STOPPED:
                case FAILED:
                    log.info("Stream stopped");
                    disconnect();
                    break;
            }
        } else if ("getVersion".equals(methodName)) {
            playStream();
        }
    }

    @Override
    public void binaryCall(byte[] data) {
    }

    @Override
    public String getClientIp() {
        return null;
    }

    @Override
    public String getPageUrl() {
        return null;
    }

    @Override
    public String getClientId() {
        return id;
    }

    @Override
    public void setClientId(String id) {

    }

    @Override
    public String getInternalUrl() {
        return null;
    }

    @Override
    public void setPageUrl(String pageUrl) {

    }

    @Override
    public void disconnect(int reason, String comment) {

    }

    @Override
    public String getAppKey() {
        return "defaultApp";
    }

    @Override
    public void setAppKey(String appKey) {

    }

    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        // Builds a new map on each call in which both event names share one RestMethodConfig with
        // the NOTIFY policy.
        Map config = new HashMap();
        RestMethodConfig methodConfig = new RestMethodConfig();
        methodConfig.setRestPolicy(RestPolicy.NOTIFY);
        config.put("ConnectionStatusEvent", methodConfig);
        config.put("StreamStatusEvent", methodConfig);

        return config;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> config) {
    }

    @Override
    public <T extends IContext> T injectRestContext(T context) {
        // Stamps the context with the fixed app key defaultApp and this client's random id, then
        // returns the same object.
        context.setAppKey(getAppKey());
        context.setSessionId(getClientId());
        return context;
    }

    @Override
    public StreamStatus getStreamStatus() {
        return stream.getStatus();
    }

    public String getMediaSessionId() {
        return stream.getMediaSessionId();
    }
}
