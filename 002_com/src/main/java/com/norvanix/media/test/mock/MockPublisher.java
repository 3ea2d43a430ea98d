/*
 * Emulates a publishing client that pushes generated audio and video into a WCS4 handler as if
 * they came over WebRTC. The constructor builds a published Stream and connects through the
 * handler; a getVersion call then publishes with a send-only SDP, and a stream status event
 * reporting PUBLISHING starts the feeding thread and both generators. The generators' listeners
 * stamp sequence numbers and SSRCs and queue packets into one bounded buffer, which the feeding
 * thread drains into the handler, sending a sender report before the first packet of each kind. An
 * UNPUBLISHED or FAILED status shuts the generators down and disconnects.
 */
package com.norvanix.media.test.mock;

import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.generator.GeneratorListener;
import com.norvanix.media.generator.VideoGenerator;
import com.norvanix.media.generator.AudioGenerator;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.codec2.VideoResolution;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mock publisher for emulation publishing raw generated data
 *
 */
public class MockPublisher extends MockClient implements IWSClient {
    private static Logger log = LoggerFactory.getLogger("MockPublisher");

    /**
     * Given to the handler as the source address of every RTCP and RTP packet the feeder sends.
     */
    private InetSocketAddress fakeAddress = new InetSocketAddress("0.0.0.0", 554);

    private WCS4Handler handler;
    private Stream stream;
    /**
     * Returned by getClientId, used as session id in REST contexts and passed to the
     * MockMediaClient created on PUBLISHING.
     */
    private final String id = UUID.randomUUID().toString();

    private volatile boolean generating = true;

    private AudioGenerator audioGenerator;
    private VideoGenerator videoGenerator;

    /**
     * One SSRC per media, fixed for the publisher's life; the listeners overwrite every packet's
     * SSRC with these.
     */
    private long aSSRC = RtpSsrcInfo.generateSsrc();
    private long vSSRC = RtpSsrcInfo.generateSsrc();

    /**
     * A single Thread object, started on PUBLISHING and stopped through shutdown; a Thread can be
     * started only once.
     */
    private final FeedingThread feeder = new FeedingThread();
    /**
     * Filled by both generator listeners and drained by the feeder; holds at most 5000 packets,
     * and offer drops a packet without blocking when it is full.
     */
    private final BlockingQueue<RtpPacket> outputBuff = new ArrayBlockingQueue<RtpPacket>(5000);

    public MockPublisher(String streamName) {
        this(streamName, null, null);
    }

    /**
     * A null audio codec falls back to the inherited default wherever used; the video codec is
     * used as given. Connecting starts during construction, after the stream is marked published
     * with audio and video.
     */
    public MockPublisher(String streamName, Codec audioCodec, Codec videoCodec) {
        this.audioCodec = audioCodec;
        this.videoCodec = videoCodec;
        stream = new Stream();
        stream.setMediaSessionId(UUID.randomUUID().toString());
        stream.setName(streamName);
        stream.setPublished(true);
        stream.setHasAudio(true);
        stream.setHasVideo(true);
        stream.setMediaProvider("WebRTC");
        handler = MediaHandlerProxyCreator.getProxy(new WCS4Handler(), WCS4Handler.class);
        connect();
    }

    /**
     * Registers this client with the handler, naming WebRTC as the only media provider and the
     * WCS4 callback handler class.
     */
    private void connect() {
        Connection connection = new Connection();
        connection.setMediaProviders(Lists.newArrayList("WebRTC"));
        connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
        handler.connection(this, connection);
    }

    /**
     * Records the start time, then sends the stream with a send-only SDP from the inherited
     * createDefaultSdp.
     */
    private void publishStream() {
        timeStarted = System.currentTimeMillis();

        String sdp = createDefaultSdp(SdpDirection.sendonly);
        stream.setSdp(sdp);
        handler.publishStream(this, stream);
    }

    /**
     * Acts only while the status is PUBLISHING: stops the feeder loop, then asks the handler to
     * unpublish; the generators are shut down when the resulting UNPUBLISHED event arrives.
     * Returns false in any other state.
     */
    public boolean stopStream() {
        if (stream.getStatus().equals(StreamStatus.PUBLISHING)) {
            feeder.shutdown();
            generating = false;
            handler.unPublishStream(this, stream);
            return true;
        } else {
            return false;
        }
    }

    private void disconnect() {
        handler.disconnect(this, "Normal disconnect");
    }


    /**
     * Dispatches commands from the handler by name; names not matched here are only logged.
     */
    @Override
    public void call(String callName, Object... args) {
        log.info("Received command " + callName);
        if (callName.equals("setRemoteSDP")) {
            String sdp = args[1].toString();
        } else if ("notifyPublishError".equals(callName)) {
            log.warn("Publish failed");
        } else if ("notifyStreamStatusEvent".equals(callName)) {
            Stream remoteStream = AmfConverter.toStream((TransferObject)args[0]);
            // Copied before acting so getStreamStatus and stopStream see the new status.
            stream.setStatus(remoteStream.getStatus());
            log.info("New stream status " + remoteStream.getStatus());

            switch (remoteStream.getStatus()) {
                case PUBLISHING:
                    // The generators produce through this client, created with this publisher's id
                    // and given this publisher before they start.
                    MockMediaClient client = new MockMediaClient(id);
                    client.setClientAndSendNotification(this);
                    feeder.start();
                    audioGenerator = new AudioGenerator(client, new AudioPacketListener(), audioCodec == null ? defaulAudioCodec : audioCodec);
                    audioGenerator.start();
                    // The handler's video config for the stream is forced to 640x480 before the
                    // generator is built, and the encoder is set up before the generator starts.
                    RtpVideoConfig config = handler.getVideoConfig(stream);
                    config.setVideoResolution(new VideoResolution(640, 480));
                    log.info("Setting generator config " + config);
                    videoGenerator = new VideoGenerator(client, new VideoPacketListener(), config, false, false);
                    videoGenerator.initEncoder();
                    videoGenerator.start();
                    break;
                case UNPUBLISHED:
                case FAILED:
                    // generators exist only if the stream has reached PUBLISHING
                    if (audioGenerator != null) {
                        audioGenerator.shutdown();
                    }
                    if (videoGenerator != null) {
                        videoGenerator.shutdown();
                    }
                    disconnect();
                    break;
            }
        } else if ("getVersion".equals(callName)) {
            // A getVersion call is what triggers publishing after connect.
            publishStream();
        }
    }

    @Override
    public void binaryCall(byte[] data) {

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
    public void setPageUrl(String url) {

    }

    @Override
    public void disconnect(int code, String reason) {

    }

    @Override
    public String getAppKey() {
        return "defaultApp";
    }

    @Override
    public void setAppKey(String value) {

    }

    /**
     * Builds a new map on each call in which both events share one RestMethodConfig with the
     * NOTIFY policy.
     */
    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        Map<String, RestMethodConfig> config = new HashMap<String, RestMethodConfig>();
        RestMethodConfig methodConfig = new RestMethodConfig();
        methodConfig.setRestPolicy(RestPolicy.NOTIFY);
        config.put("ConnectionStatusEvent", methodConfig);
        config.put("StreamStatusEvent", methodConfig);
        return config;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> restConfig) {

    }

    /**
     * Fills the given context with the fixed app key and the client id and returns the same
     * object.
     */
    @Override
    public <T extends IContext> T injectRestContext(T context) {
        context.setAppKey(getAppKey());
        context.setSessionId(getClientId());
        return context;
    }

    @Override
    public String getClientIp() {
        return null;
    }

    @Override
    public StreamStatus getStreamStatus() {
        // Reflects the status last copied from a stream status event.
        return stream.getStatus();
    }

    /**
     * Builds a compound holding one sender report for the packet's SSRC and RTP timestamp, with a
     * zero NTP time and packet and octet counts of one.
     */
    private RtcpCompound createSync(RtpPacket rtp) {
        RtcpSenderReport2 sr = new RtcpSenderReport2();
        sr.setSsrc(rtp.getSsrc());
        sr.setRtpTimestamp(rtp.getTimestamp());
        sr.setNtpTimestampMsw(0);
        sr.setNtpTimestampLsw(0);
        sr.setPacketCount(1);
        sr.setOctetCount(1);

        RtcpCompound c = new RtcpCompound(sr);
        return c;
    }


    class AudioPacketListener implements GeneratorListener {
        private int seq = 0;
        @Override
        public void generated(List<RtpPacket> packets) {
            for (RtpPacket packet : packets) {
                // Masks to the 16-bit RTP range: seq 65535 gives 65535 and the next, 65536, gives
                // 0.
                packet.setSequenceNumber(seq++ & 0xffff);
                // seq has already been incremented, so packet n (from 1) gets n times 20 ms in
                // samples: at 8000 Hz the first gets 1*20*8000/1000 = 160 and the second 320. The
                // payload type is left as generated.
                packet.setTimestamp(seq * 20L * (audioCodec == null ? defaulAudioCodec : audioCodec).getSampleRate() / 1000L);
                packet.setSsrc(aSSRC);
                outputBuff.offer(packet);
            }
        }
    }

    class VideoPacketListener implements GeneratorListener {
        private int seq = 0;
        @Override
        public void generated(List<RtpPacket> packets) {
            for (RtpPacket packet : packets) {
                // Sets the video codec's payload type so the feeder can tell these packets from
                // audio; the timestamp is left as generated.
                packet.setPayloadType(videoCodec.getPt());
                packet.setSequenceNumber(seq++ & 0xffff);
                packet.setSsrc(vSSRC);
                outputBuff.offer(packet);
            }
        }
    }

    class FeedingThread extends Thread {
        private volatile boolean running = true;

        @Override
        public void run() {
            setName("FeedingThread-" + stream.getName());
            // Payload types are fixed at thread start; each packet is routed by comparing its type
            // against them.
            int audioPt = (audioCodec == null ? defaulAudioCodec : audioCodec).getPt();
            int videoPt = videoCodec.getPt();
            boolean firstAudio = false;
            boolean firstVideo = false;
            while (running) {

                try {
                    // Waits at most one second, so after shutdown the loop ends within about a
                    // second even with an empty queue.
                    RtpPacket packet = outputBuff.poll(1000, TimeUnit.MILLISECONDS);
                    if (packet != null) {
                        int pt = packet.getPayloadType();
                        if (pt == audioPt) {
                            // The first packet of each kind is preceded by a sender report built
                            // from that packet.
                            if (!firstAudio) {
                                firstAudio = true;
                                handler.playRtcpAudio(MockPublisher.this, stream, fakeAddress, createSync(packet));
                            }
                            handler.playAudioRtpPacket(MockPublisher.this, stream, fakeAddress, packet);
                        } else if (pt == videoPt) {
                            if (!firstVideo) {
                                firstVideo = true;
                                handler.playRtcpVideo(MockPublisher.this, stream, fakeAddress, createSync(packet));
                            }
                            handler.playVideoRtpPacket(MockPublisher.this, stream, fakeAddress, packet);
                        } else {
                            // Packets of any other payload type are logged and dropped.
                            log.error("Unknown pt " + pt);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged and the loop goes on; only the running flag ends
                    // it.
                    log.error("Interrupted");
                }
            }
        }

        /**
         * Only clears the flag; packets still queued when the loop exits are not sent.
         */
        public void shutdown() {
            running = false;
        }
    }
}
