package com.norvanix.media.rtp;

import com.norvanix.media.PlayerType;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.generator.GeneratorListener;
import com.norvanix.media.generator.VideoGenerator;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.utils.pacing.FrameSink;
import com.norvanix.rtp.packet.RtpPacket;

import java.net.SocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outgoing video path of a video session: sends the packets of the frames given to the session
 * (directly, or through the output pacer) on the session's RTP session, with the payload type of
 * the streamer codec. A session that uses the media generator is fed by a {@link VideoGenerator}
 * once {@link #start()} is called.
 */
public class RtpVideoStreamer extends PacketStreamer implements GeneratorListener, FrameSink<AbstractDepacketizer> {

    private static final Logger LOG = LoggerFactory.getLogger(RtpVideoStreamer.class);

    private final VideoSession session;

    private final RtpVideoConfig config;

    private SocketAddress localAddress;

    private VideoGenerator generator;

    private long packetCount;

    public RtpVideoStreamer(VideoSession session, RtpVideoConfig config) {
        this.session = session;
        this.config = config;
    }

    /**
     * Packets are dropped while stopped, while the session does not send (recvonly, inactive) and
     * while the call is on hold.
     */
    public synchronized void sendPacket(RtpPacket packet) {
        if (stopped) {
            return;
        }
        SdpDirection state = session.getSdpState();
        if (SdpDirection.recvonly.equals(state) || SdpDirection.inactive.equals(state)
                || session.getMediaSession().isHolded()) {
            return;
        }
        if (session.getRtpSession() == null && !session.isTcpRelay()) {
            return;
        }
        if (packetCount == 0) {
            LOG.info("Video stream of {} started from {} with {}", session.getId(), localAddress, config.getCodec());
        }
        packet.setPayloadType(config.getCodec().getPt());
        packetCount++;
        String provider = session.getMediaSession().getMediaProvider();
        if ((PlayerType.isRtsp(provider) || PlayerType.isWsPlayer(provider)) && session.isTcpRelay()) {
            // as RtpAudioStreamer: an interleaved RTSP or WebSocket player gets the packets on its
            // own connection
            session.getTcpRelaySession().sendPacket(packet);
            return;
        }
        session.getRtpSession().sendPacket(packet);
    }

    /** Output pacer entry: sends the packets of one frame. */
    @Override
    public void accept(AbstractDepacketizer frame) {
        for (RtpPacket packet : frame.getPackets()) {
            sendPacket(packet.clone());
        }
    }

    @Override
    public void generated(List<RtpPacket> packets) {
        for (RtpPacket packet : packets) {
            sendPacket(packet);
        }
    }

    @Override
    public synchronized void onGeneratorReady() {
        if (session.getMediaSession().useAVGenerator() && generator == null && !stopped) {
            generator = new VideoGenerator(session.getMediaClient(), this, config, false, false);
            generator.start();
        }
    }

    public synchronized void stop() {
        stopped = true;
        if (generator != null) {
            generator.shutdown();
            generator = null;
        }
    }

    public void setLocalAddress(SocketAddress localAddress) {
        this.localAddress = localAddress;
    }

    public RtpVideoConfig getConfig() {
        return config;
    }

    /** Same as {@link #getConfig()}. */
    public RtpVideoConfig getVideoConfig() {
        return config;
    }

    public long getPacketCount() {
        return packetCount;
    }
}
