/*
 * Publishes one audio track and one video track per profile straight into a WCS4Handler proxy,
 * with this object acting as the IWSClient that receives the handler's callbacks. The constructor
 * builds the Stream and sends the connection. The handler's getVersion callback triggers publish,
 * which sends a sendonly SDP, and a PUBLISHING status event then starts the feeder thread, the
 * audio generator and one video generator per profile. Generator listeners number the packets and
 * put them on a shared bounded queue, which FeedingThread drains, sending one RTCP sender report
 * per track before that track's first RTP packet. A FAILED or UNPUBLISHED event shuts everything
 * down and disconnects.
 */
package com.norvanix.directpublish.test;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.generator.AudioGenerator;
import com.norvanix.media.generator.GeneratorListener;
import com.norvanix.media.generator.VideoGenerator;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.server.client.IWSClient;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.client.handler.MediaHandlerProxyCreator;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.data.impl.VideoStreamProfileList;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.commons.rmi.data.rest_config.RestPolicy;
import com.norvanix.util.AmfConverter;
import com.google.common.collect.Lists;

import java.net.InetSocketAddress;
import java.util.ArrayList;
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
 * Publishes generated audio and video tracks into WCS4 directly through the handler
 */
public class DirectCompositePublisher implements IWSClient {
    private static Logger LOG = LoggerFactory.getLogger("DirectCompositePublisher");
    private InetSocketAddress remoteAddress = new InetSocketAddress("0.0.0.0", 554);
    private WCS4Handler wcsHandler;
    private Stream stream;
    private final String clientId = UUID.randomUUID().toString();

    /**
     * Builds a fixed session header, one audio section and one video section per ProfileTrack in
     * list order. A null audioCodec or videoCodec is replaced by the static default and the field
     * keeps it, and the packet listeners read those fields later. The m= port is just the section
     * index, so audio and the first video section both carry 1. With no tracks only the audio
     * section is produced.
     */
    protected String buildSdp(SdpDirection direction) {
        if (audioCodec == null) {
            audioCodec = defaultAudioCodec;
        }
        if (videoCodec == null) {
            videoCodec = defaultVideoCodec;
        }
        String sdp = "v=0\r\n" +
                "o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n" +
                "c=IN IP4 0.0.0.0\r\n" +
                "t=0 0\r\n" +
                "a=sdplang:en\r\n";
        String audioSdp = "m=audio " + 1 + " RTP/AVP " + audioCodec.getPt() + "\r\n"
                + "a=rtpmap:" + audioCodec.getPt() + " " + audioCodec.getName() + "/" + audioCodec.getSampleRate() +
                "\r\na=" + direction + "\r\n";

        String videoSdp = "";
        int i = 1;
        // Adds one video section per profile track, in list order. The x-norvanix-unique-id
        // value matches the section index (1, 2, ...), so two profiles give ids 1 and 2.
        for (ProfileTrack profileTrack : videoTracks) {
            videoSdp += "m=video " + i + " RTP/AVP " +
                    videoCodec.getPt() + "\r\n" +
                    "a=rtpmap:" + videoCodec.getPt() + " " + videoCodec.getName() +
                    "/" + videoCodec.getSampleRate() + "\r\n" +
                    "a=x-norvanix-unique-id:" + i + "\r\n";
            i++;
            // Each FmtpParams adds its toKeyValue text and a semicolon, the last one included, so
            // params A and B give A;B; after the payload type.
            if (!videoCodec.getFormats().isEmpty()) {
                String fmtpLine = "a=fmtp:" + videoCodec.getPt() + " ";
                for (FmtpParams v : videoCodec.getFormats()) {
                    fmtpLine += v.toKeyValue() + ";";
                }
                videoSdp += fmtpLine + "\r\n";
            }
            videoSdp += "a=" + direction + "\r\n";

        }
        LOG.info("Video sdp " + videoSdp);

        sdp = sdp + audioSdp + videoSdp;
        return sdp;
    }

    /**
     *
     * @return timestamp when publishing was requested, 0 if publishing hasn't started yet
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Track order follows the profile list and sets both the SDP section order and the order
     * generators start in. connect() runs last and passes this to the handler; the fields declared
     * further down are already set by then, since Java runs field initialisers before the
     * constructor body.
     */
    public DirectCompositePublisher(String streamName, Codec audioCodec, Codec videoCodec, List<VideoStreamProfile> profiles) {
        this.audioCodec = audioCodec;
        this.videoCodec = videoCodec;
        for (VideoStreamProfile profile : profiles) {
            ProfileTrack track = new ProfileTrack();
            track.profile = profile;
            videoTracks.add(track);
        }
        stream = new Stream();
        stream.setMediaSessionId(UUID.randomUUID().toString());
        stream.setName(streamName);
        stream.setPublished(true);
        stream.setHasAudio(true);
        stream.setHasVideo(true);
        VideoStreamProfileList pl = new VideoStreamProfileList();
        pl.addAll(profiles);
        stream.setProfiles(pl);
        stream.setMediaProvider("WebRTC");
        this.wcsHandler = MediaHandlerProxyCreator.getProxy(new WCS4Handler(), WCS4Handler.class);
        connect();
    }

    /**
     * Sends the connection request for this client to the handler
     */
    private void connect() {
        // Publishing does not start here; the handler's later getVersion callback into call() is
        // what triggers publish().
        Connection c = new Connection();
        c.setMediaProviders(Lists.newArrayList("WebRTC"));
        c.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
        wcsHandler.connection(this, c);
    }

    private void publish() {
        // startTime is set before the request is sent, so it is non-zero from here on even if
        // publishing then fails.
        startTime = System.currentTimeMillis();
        stream.setSdp(buildSdp(SdpDirection.sendonly));
        wcsHandler.publishStream(this, stream);
    }

    /**
     * If the stream is publishing, stops FeedingThread, clears the running flag and unpublishes the stream
     */
    public boolean unpublish() {
        // Any status other than PUBLISHING returns false without contacting the handler. The
        // feeder stops at its next loop check, up to one poll timeout later.
        if (stream.getStatus().equals(StreamStatus.PUBLISHING)) {
            feeder.stopFeeding();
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
     * Polls every 20 ms until the status is UNPUBLISHED, PUBLISHING or FAILED. A timeout returns
     * the same way, so callers must read getStatus() afterwards to tell the two apart; a timeout
     * of 0 or less returns at once.
     */
    public void awaitStatusChange(long timeout) throws InterruptedException {
        long stepDelay = 20;
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < timeout) {
            switch (getStatus()) {
                case UNPUBLISHED:
                case PUBLISHING:
                case FAILED:
                    return;
                default:
                    Thread.sleep(stepDelay);
            }
        }
    }


    /**
     * Dispatches handler callbacks by name. getVersion answers connect() and starts publish().
     * notifyStreamStatusEvent carries the new status as a TransferObject in args[0], which is
     * copied onto the local Stream first, so getStatus() already shows it inside the switch.
     */
    @Override
    public void call(String fn, Object... args) {
        LOG.info("Received command " + fn);
        if (fn.equals("setRemoteSDP")) {
            args[1].toString();
        } else if ("notifyPublishError".equals(fn)) {
            LOG.warn("Publish failed");
        } else if ("notifyStreamStatusEvent".equals(fn)) {
            Stream s = AmfConverter.toStream((TransferObject) args[0]);
            stream.setStatus(s.getStatus());
            LOG.info("New stream status " + s.getStatus());
            switch (s.getStatus()) {

                case PUBLISHING:
                    MockMediaClient mediaClient = new MockMediaClient(clientId);
                    mediaClient.setClientAndSendNotification(this);
                    // feeder is one Thread object, and Java allows start() only once per Thread;
                    // it starts before the generators so their first packets are drained.
                    feeder.start();
                    audioSession = new AudioGenerator(
                            mediaClient,
                            new AudioPacketListener(),
                            audioCodec == null ? defaultAudioCodec : audioCodec);
                    audioSession.start();
                    // Each track gets a config resized to its profile and a listener keyed by the
                    // track's createdAt, which becomes that track's SSRC.
                    for (ProfileTrack profileTrack : videoTracks) {
                        RtpVideoConfig cfg = wcsHandler.getVideoConfig(stream);
                        cfg.setVideoResolution(new VideoResolution(profileTrack.profile.getWidth(), profileTrack.profile.getHeight()));
                        cfg.setResample(true);
                        LOG.info("Setting generator config " + cfg);
                        profileTrack.generator = new VideoGenerator(mediaClient, new VideoPacketListener(profileTrack.createdAt), cfg, false, true);
                        profileTrack.generator.initEncoder();
                        profileTrack.generator.start();
                    }
                    break;
                case FAILED:
                case UNPUBLISHED:
                    // Generators are null if the stream ends before reaching PUBLISHING, so each
                    // is checked before shutdown.
                    if (audioSession != null) {
                        audioSession.shutdown();
                    }
                    for (ProfileTrack profileTrack : videoTracks) {
                        if (profileTrack.generator != null) {
                            profileTrack.generator.shutdown();
                        }
                    }
                    feeder.stopFeeding();
                    closeConnection();
                    break;
            }
        } else if ("getVersion".equals(fn)) {
            publish();
        }
    }

    @Override
    public void binaryCall(byte[] bytes) {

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

    }

    @Override
    public String getInternalUrl() {
        return null;
    }

    @Override
    public void setPageUrl(String s) {

    }

    /**
     * unpublish() acts only if the stream is still PUBLISHING; the disconnect request is sent
     * either way.
     */
    @Override
    public void disconnect(int i, String s) {
        this.unpublish();
        this.closeConnection();
    }

    @Override
    public String getAppKey() {
        return "defaultApp";
    }

    @Override
    public void setAppKey(String s) {

    }

    /**
     * One RestMethodConfig with the NOTIFY policy is shared by both event keys, so a change to it
     * affects both.
     */
    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        Map<String, RestMethodConfig> method = new HashMap<>();
        RestMethodConfig cfg = new RestMethodConfig();
        cfg.setRestPolicy(RestPolicy.NOTIFY);
        method.put("ConnectionStatusEvent", cfg);
        method.put("StreamStatusEvent", cfg);
        return method;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> map) {

    }

    @Override
    public <T extends IContext> T injectRestContext(T t) {
        t.setAppKey(getAppKey());
        t.setSessionId(getClientId());
        return t;
    }

    @Override
    public String getClientIp() {
        return null;
    }

    public StreamStatus getStatus() {
        return stream.getStatus();
    }

    public String getMediaSessionId() {
        return stream.getMediaSessionId();
    }

    /**
     * See {@link Stream#getName()}
     */
    public String getName() {
        return stream.getName();
    }

    /**
     * track is null for audio items, and FeedingThread uses that to pick the audio or video path.
     */
    static class PublishItem {
        final RtpPacket packet;
        final ProfileTrack track;

        public PublishItem(RtpPacket packet, ProfileTrack track) {
            this.packet = packet;
            this.track = track;
        }
    }

    /**
     * Builds {@link RtcpCompound} containing one {@link RtcpSenderReport2} with packet information
     *
     * @param pkt provides SSRC and RTP timestamp
     */
    private RtcpCompound buildRtcpReport(RtpPacket pkt) {
        RtcpSenderReport2 rtcp = new RtcpSenderReport2();
        rtcp.setSsrc(pkt.getSsrc());
        rtcp.setRtpTimestamp(pkt.getTimestamp());
        // Only SSRC and RTP timestamp come from the packet; NTP time stays zero and both counts
        // are one.
        rtcp.setNtpTimestampMsw(0);
        rtcp.setNtpTimestampLsw(0);
        rtcp.setPacketCount(1);
        rtcp.setOctetCount(1);
        return new RtcpCompound(rtcp);
    }

    /**
     * Sole consumer of packetQueue; passes each packet, with the Stream and remoteAddress, to the
     * handler's audio or video play methods.
     */
    class FeedingThread extends Thread {
        private volatile boolean running = true;

        @Override
        public void run() {
            setName("FeedingThread-" + stream.getName());
            boolean audioRtcpSente = false;
            while (running) {
                try {
                    // The one-second timeout lets the loop see stopFeeding() even when no packets
                    // arrive.
                    PublishItem packet = packetQueue.poll(1000, TimeUnit.MILLISECONDS);
                    if (packet != null) {
                        // items without a track carry audio packets
                        if (packet.track == null) {
                            // The flag is local, so one audio sender report goes out per run, just
                            // before the first audio packet.
                            if (!audioRtcpSente) {
                                audioRtcpSente = true;
                                wcsHandler.playRtcpAudio(DirectCompositePublisher.this, stream, remoteAddress, buildRtcpReport(packet.packet));
                            }
                            wcsHandler.playAudioRtpPacket(DirectCompositePublisher.this, stream, remoteAddress, packet.packet);
                        } else {
                            // Each video track gets its own single sender report before its first
                            // RTP packet, tracked by its sent flag.
                            if (!packet.track.sent) {
                                packet.track.sent = true;
                                wcsHandler.playRtcpVideo(DirectCompositePublisher.this, stream, remoteAddress, buildRtcpReport(packet.packet), packet.track.profile);
                            }
                            wcsHandler.playVideoRtpPacket(DirectCompositePublisher.this, stream, remoteAddress, packet.packet, packet.track.profile);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop ends only through stopFeeding().
                    LOG.error("Interrupted");
                }
            }
        }

        public void stopFeeding() {
            this.running = false;
        }
    }

    /**
     * createdAt comes from the RTP clock base at construction and serves both as the track's SSRC
     * and as the key VideoPacketListener uses to find the track again.
     */
    static class ProfileTrack {
        VideoGenerator generator;
        final long createdAt = RtpSsrcInfo.currentClockBase();

        IVideoStreamProfile profile;
        boolean sent = false;
    }
    class VideoPacketListener implements GeneratorListener {
        /**
         * Next RTP sequence number
         */
        private int sequenceNumber = 0;
        private long trackId;

        public VideoPacketListener(long trackId) {

            this.trackId = trackId;
        }

        @Override
        public void generated(List<RtpPacket> list) {
            for (RtpPacket packet : list) {
                packet.setPayloadType(videoCodec.getPt());
                // Sequence numbers wrap at 16 bits: when the counter reaches 65536 the packet gets
                // 0 again.
                packet.setSequenceNumber(sequenceNumber++ & 0xFFFF);
                packet.setSsrc(trackId);
                // Takes the first track whose createdAt equals trackId; with no match, track stays
                // null and FeedingThread sends the packet as audio.
                ProfileTrack track = null;
                for (ProfileTrack t : videoTracks) {
                    if (t.createdAt == trackId) {
                        track = t;
                        break;
                    }
                }
                // offer() on the 5000-slot queue returns false instead of blocking when the queue
                // is full, and the result is not checked, so such a packet is dropped.
                packetQueue.offer(new PublishItem(packet, track));
            }

        }
    }

    class AudioPacketListener implements GeneratorListener {
        private int sequenceNumber = 0;

        @Override
        public void generated(List<RtpPacket> list) {
            for (RtpPacket packet : list) {
                packet.setSequenceNumber(sequenceNumber++ & 0xFFFF);
                // Timestamps step by 20 ms of samples and use the counter after its increment:
                // with an 8000 Hz codec the first packet gets 1 * 20 * 8000 / 1000 = 160 and the
                // next 320. The unmasked counter keeps the timestamp rising when sequence numbers
                // wrap.
                packet.setTimestamp(sequenceNumber * 20L * audioCodec.getSampleRate() / 1000L);
                packet.setSsrc(clockBase);
                packetQueue.offer(new PublishItem(packet, null));
            }
        }
    }

    private AudioGenerator audioSession;
    private List<ProfileTrack> videoTracks = new ArrayList<>();
    /**
     * SSRC for every audio packet, fixed at construction.
     */
    private long clockBase = RtpSsrcInfo.currentClockBase();
    private volatile boolean running = true;
    private final FeedingThread feeder = new FeedingThread();
    public static final Codec defaultVideoCodec = new VideoCodec();
    public static final Codec defaultAudioCodec = new G711Alaw();
    protected Codec audioCodec, videoCodec;
    /**
     * Time when publishing was requested
     */
    protected long startTime = 0;
    /**
     * Every generated packet is put into queue and polled by FeedingThread instance and sent to WCSServer
     */
    private final BlockingQueue<PublishItem> packetQueue = new ArrayBlockingQueue<PublishItem>(5000);
}
