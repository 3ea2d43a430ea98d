/*
 * Publishes one stream of generated audio and video to the server through a proxied WCS4Handler,
 * with this object acting as the client that the handler calls back. The constructor describes the
 * stream and connects. A getVersion callback then sends a sendonly SDP, and a PUBLISHING status
 * event starts FeedingThread together with the audio and video generators. The sinks number the
 * generated packets and put them on the shared packetQueue. FeedingThread drains that queue, sends
 * one RTCP sender report before the first packet of each media kind, and forwards every packet by
 * payload type. An UNPUBLISHED or FAILED event stops everything and closes the connection.
 */
package com.norvanix.directpublish.test;

import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.generator.AudioGenerator;
import com.norvanix.media.generator.GeneratorListener;
import com.norvanix.media.generator.VideoGenerator;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.test.mock.MockMediaClient;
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

public class DirectPublisher implements IWSClient {

    private static Logger log = LoggerFactory.getLogger("DirectPublisher");
    /**
     * Fixed address passed to every RTCP and RTP play call that the feeding thread makes.
     */
    private InetSocketAddress rtspAddress = new InetSocketAddress("0.0.0.0", 554);
    private WCS4Handler wcsHandler;
    private Stream stream;
    private final String clientId = UUID.randomUUID().toString();
    private volatile boolean running = true;
    private AudioGenerator audioGenerator;
    private VideoGenerator videoGenerator;
    /**
     * One SSRC per media kind, fixed for the life of the publisher and stamped by the sinks on
     * every packet.
     */
    private long audioSsrc = RtpSsrcInfo.generateSsrc();
    private long videoSsrc = RtpSsrcInfo.generateSsrc();
    private final FeedingThread feedingThread = new FeedingThread();
    /**
     * These stand in for a null audio or video codec; buildSdp writes them into the codec fields.
     */
    public static final Codec defaultVideoCodec = new VideoCodec();
    public static final Codec defaultAudioCodec = new G711Alaw();
    protected Codec audioCodec;
    protected Codec videoCodec;

    protected long startTime = 0;

    /**
     * Packets generated for both audio and video
     */
    private final BlockingQueue<RtpPacket> packetQueue = new ArrayBlockingQueue<>(5000);

    /**
     * Null codecs here mean the defaults are chosen later, in buildSdp and when the audio
     * generator is built.
     */
    public DirectPublisher(String streamName) {
        this(streamName,  null, null);
    }

    /**
     * First fills any null codec field with its default, which also fixes the payload types
     * FeedingThread reads later, then joins a session header, an audio block and a video block,
     * each line ending in CRLF.
     */
    protected String buildSdp(SdpDirection sdpDirection) {
        if (null == audioCodec) {
            audioCodec = defaultAudioCodec;
        }
        if (null == videoCodec) {
            videoCodec = defaultVideoCodec;
        }
        String sdp =
                "v=0\r\n" +
                        "o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n" +
                        "c=IN IP4 0.0.0.0\r\n" +
                        "t=0 0\r\n" +
                        "a=sdplang:en\r\n";
        //Audio
        String audioSdpStr = "m=audio 1 RTP/AVP" + " " + audioCodec.getPt() + "\r\n" +
                "a=rtpmap:" + audioCodec.getPt() + " " + audioCodec.getName() + "/" + audioCodec.getSampleRate() + "\r\n" +
                "a=" + sdpDirection + "\r\n";


        //Video
        String videoSdpStr = "m=video 2 RTP/AVP" + " " + videoCodec.getPt() + "\r\n" +
                "a=rtpmap:" + videoCodec.getPt() + " " + videoCodec.getName() + "/" + videoCodec.getSampleRate() + "\r\n";
        // An fmtp line is added only when the video codec has formats; each key-value pair is
        // followed by a semicolon, so params a and b give a=fmtp:<pt> a;b; with the trailing
        // semicolon kept.
        if (!videoCodec.getFormats().isEmpty()) {
            String s = "a=fmtp:" + videoCodec.getPt() + " ";
            for (FmtpParams param : videoCodec.getFormats()) {
                s += param.toKeyValue() + ";";
            }
            videoSdpStr+= s + "\r\n";
        }
        videoSdpStr+= "a=" + sdpDirection + "\r\n";

        return sdp + audioSdpStr + videoSdpStr;
    }

    /**
     * @return Timestamp with which your publishing started in current session
     */
    public long getStartTime() {
        // Zero until startPublishing runs; after that, the System.currentTimeMillis value taken
        // just before the SDP was built.
        return startTime;
    }

    /**
     * @param streamName name of stream you want to publish
     */
    public DirectPublisher(String streamName, Codec audioCodec, Codec videoCodec) {
        // The stream is described as a published WebRTC push stream with both audio and video
        // before any handler call, and connect at the end starts the session from inside the
        // constructor.
        this.audioCodec = audioCodec;
        this.videoCodec = videoCodec;
        stream = new Stream();
        stream.setMediaSessionId(UUID.randomUUID().toString());
        stream.setName(streamName);
        stream.setPublished(true);
        stream.setHasAudio(true);
        stream.setHasVideo(true);
        stream.setMediaProvider("WebRTC");
        stream.setMediaType("push");
        // All handler calls go through a proxy that MediaHandlerProxyCreator builds around a new
        // WCS4Handler.
        wcsHandler = MediaHandlerProxyCreator.getProxy(new WCS4Handler(), WCS4Handler.class);
        connect();
    }

    private void connect() {
        Connection connection = new Connection();
        connection.setMediaProviders(Lists.newArrayList("WebRTC"));
        connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
        // Registers this object as the client; the handler's replies come back through call.
        wcsHandler.connection(this, connection);
    }

    private void startPublishing() {
        startTime = System.currentTimeMillis();
        // The sendonly SDP must be attached to the stream before publishStream sends it.
        stream.setSdp(buildSdp(SdpDirection.sendonly));
        wcsHandler.publishStream(this, stream);
    }

    public boolean stopPublishing() {
        // Acts only while the status is PUBLISHING: it stops the feeding loop, asks the handler to
        // unpublish and returns true. In any other status it does nothing and returns false.
        if (stream.getStatus().equals(StreamStatus.PUBLISHING)) {
            feedingThread.stopFeeding();
            running = false;
            wcsHandler.unPublishStream(this, stream);
            return true;
        }
        return false;
    }

    public void closeConnection() {
        wcsHandler.disconnect(this, "Normal disconnect");
    }

    /**
     * cycles is a deadline in milliseconds, checked every 20 ms. The method returns once the
     * status is FAILED, UNPUBLISHED or PUBLISHING, or silently when time runs out, so callers must
     * read getStatus afterwards; with cycles of 1000 that is about 50 polls at most.
     */
    public void waitForStatus(long cycles) throws InterruptedException {
        long timeout = 20;
        long initialTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - initialTime < cycles) {
            switch (getStatus()) {
                case FAILED:
                case UNPUBLISHED:
                case PUBLISHING:
                    return;
                default:
                    Thread.sleep(timeout);
            }
        }
    }

    /**
     * Call back entry point method
     */
    @Override
    public void call(final String methodName, final Object... parameters) {
        log.info("Received command " + methodName);
        if(methodName.equals("setRemoteSDP")) {
            parameters[1].toString();

        } else if ("notifyPublishError".equals(methodName)) {
            log.warn("Publish failed");
        } else if ("notifyStreamStatusEvent".equals(methodName)) {
            // Only the status is copied from the incoming stream into this publisher's own stream.
            Stream stream = AmfConverter.fromTransferObject((TransferObject)parameters[0]);
            this.stream.setStatus(stream.getStatus());
            log.info("New stream status " + stream.getStatus());
            switch (stream.getStatus()) {
                case PUBLISHING:
                    // The mock client carries this publisher's id and is shared by both
                    // generators.
                    final MockMediaClient mockClient = new MockMediaClient(this.clientId);
                    mockClient.setClientAndSendNotification(this);
                    // The consumer starts before the generators, so it is already polling when the
                    // first packets are queued.
                    feedingThread.start();

                    //Setup audio gen
                    audioGenerator = new AudioGenerator(mockClient, new AudioSink(), null != audioCodec ? audioCodec : defaultAudioCodec);
                    audioGenerator.start();
                    //Setup video gen
                    RtpVideoConfig config = wcsHandler.getVideoConfig(this.stream);
                    // The handler's video config is kept, but its resolution is forced to 640x480
                    // before the generator is built, and the encoder is initialised before start.
                    config.setVideoResolution(new VideoResolution(640, 480));
                    log.info("Setting generator config " + config);
                    videoGenerator = new VideoGenerator(mockClient, new VideoSink(), config, false, false);

                    videoGenerator.initEncoder();
                    videoGenerator.start();

                    break;
                case UNPUBLISHED:
                case FAILED:
                    feedingThread.stopFeeding();
                    // The generators exist only after a PUBLISHING event, which is why they are
                    // null-checked; the connection is closed only after both are shut down.
                    if (audioGenerator != null) {
                        audioGenerator.shutdown();
                    }
                    if (videoGenerator != null) {
                        videoGenerator.shutdown();
                    }
                    closeConnection();
                    break;
            }
        } else if ("getVersion".equals(methodName)) {
            // Publishing starts only when a getVersion callback arrives.
            startPublishing();
        }
    }

    @Override
    public void binaryCall(byte[] bytes) {
        // do nothing
    }

    @Override
    public String getPageUrl() {
        return null;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(String s) {
        // do nothing
    }

    @Override
    public String getInternalUrl() {
        return null;
    }

    @Override
    public void setPageUrl(String pageUrl) {
        // do nothing
    }

    @Override
    public void disconnect(int reasonCode, String message) {
        // stopPublishing does nothing unless the stream is PUBLISHING, while closeConnection runs
        // in every case.
        stopPublishing();
        closeConnection();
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
        // Builds a new map on each call, with both event keys sharing one RestMethodConfig set to
        // NOTIFY.
        Map<String, RestMethodConfig> map = new HashMap<>();
        RestMethodConfig restMethodConfig = new RestMethodConfig();
        restMethodConfig.setRestPolicy(RestPolicy.NOTIFY);
        map.put("ConnectionStatusEvent", restMethodConfig);
        map.put("StreamStatusEvent", restMethodConfig);
        return map;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> restClientConfig) {

    }

    @Override
    public <T extends IContext> T injectRestContext(T t) {
        // Stamps the fixed app key and this client's id, used as the session id, onto the given
        // context and returns that same object.
        t.setAppKey(getAppKey());
        t.setSessionId(getClientId());
        return t;
    }

    @Override
    public String getClientIp() {
        return null;
    }

    /**
     * Receives audio packets from the generator, gives each one a sequence number, timestamp and
     * SSRC, and queues it for FeedingThread.
     */
    class AudioSink implements GeneratorListener {

        private int audioSequence = 0;

        @Override
        public void generated(List<RtpPacket> list) {
            for (RtpPacket packet : list) {
                // Sequence numbers wrap at 16 bits, so 65535 is followed by 0.
                packet.setSequenceNumber(audioSequence++ & 0xFFFF);
                // Uses the counter after it has been incremented and treats each packet as 20 ms:
                // at 8000 Hz the first packet gets 1*20*8000/1000 = 160 and the second gets 320.
                packet.setTimestamp(audioSequence * 20L * audioCodec.getSampleRate() / 1000L);
                packet.setSsrc(audioSsrc);
                // offer never blocks; when 5000 packets are already waiting, the packet is
                // dropped.
                packetQueue.offer(packet);
            }
        }
    }

    /**
     * Video packets keep the timestamps the generator gave them; only the payload type, sequence
     * number and SSRC are set here.
     */
    class VideoSink implements GeneratorListener {

        private int videoSequence = 0;

        @Override
        public void generated(List<RtpPacket> list) {

            for (RtpPacket packet : list) {
                // Setting the video payload type is what lets FeedingThread send these packets
                // down the video path.
                packet.setPayloadType(videoCodec.getPt());
                packet.setSequenceNumber(videoSequence++ & 0xFFFF);
                packet.setSsrc(videoSsrc);
                packetQueue.offer(packet);
            }
        }
    }

    public StreamStatus getStatus() {
        return stream.getStatus();
    }

    public String getMediaSessionId() {
        return stream.getMediaSessionId();
    }

    public String getStreamName() {
        return stream.getName();
    }

    /**
     * Only reader of packetQueue; it forwards each packet to the handler according to its payload
     * type and has its own running flag, separate from the publisher's.
     */
    class FeedingThread extends Thread {

        private volatile boolean running = true;

        @Override
        public void run() {
            setName("FeedingThread-" + stream.getName());
            // The payload types are read once, when the thread starts, so the codec fields must
            // already hold values by then.
            int audioPt = audioCodec.getPt();
            int videoPt = videoCodec.getPt();
            boolean audioRtcpSent = false;
            boolean videoRtcpSent = false;
            while (running) {
                try {
                    // The one-second timeout lets the loop recheck running even when no packets
                    // arrive, so stopFeeding takes effect within about a second.
                    RtpPacket packet = packetQueue.poll(1000, TimeUnit.MILLISECONDS);
                    if (packet != null) {
                        int pt = packet.getPayloadType();
                        if (pt == audioPt) {
                            // RTCP report goes out once before the first audio packet
                            if (!audioRtcpSent) {
                                audioRtcpSent = true;
                                wcsHandler.playRtcpAudio(DirectPublisher.this, stream, rtspAddress, buildRtcpReport(packet));
                            }
                            wcsHandler.playAudioRtpPacket(DirectPublisher.this, stream, rtspAddress, packet);
                        } else if (pt == videoPt) {
                            // The same once-only report for video, built from the first video
                            // packet.
                            if (!videoRtcpSent) {
                                videoRtcpSent = true;
                                wcsHandler.playRtcpVideo(DirectPublisher.this, stream, rtspAddress, buildRtcpReport(packet));
                            }
                            wcsHandler.playVideoRtpPacket(DirectPublisher.this, stream, rtspAddress, packet);

                        } else {
                            log.error("Unknown pt " + pt);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop keeps running until stopFeeding clears
                    // the flag.
                    log.error("Interrupted");
                }
            }
        }

        public void stopFeeding() {
            // The loop sees this volatile write on its next check; the thread itself is not
            // interrupted.
            this.running = false;
        }
    }

    /**
     * Builds a sender report from a single packet, using its SSRC and RTP timestamp, a zero NTP
     * time, and packet and octet counts of 1, then wraps it in a compound packet.
     */
    private RtcpCompound buildRtcpReport(RtpPacket packet) {
        RtcpSenderReport2 report = new RtcpSenderReport2();
        report.setSsrc(packet.getSsrc()); //Use SSRC from first packet
        report.setRtpTimestamp(packet.getTimestamp()); //Use TS from first packet
        report.setNtpTimestampMsw(0);
        report.setNtpTimestampLsw(0);
        report.setPacketCount(1);
        report.setOctetCount(1);
        return new RtcpCompound(report);
    }
}
