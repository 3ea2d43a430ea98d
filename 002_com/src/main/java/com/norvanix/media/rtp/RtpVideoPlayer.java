/*
 * Takes incoming video RTP and RTCP for one VideoSession. onRtpPacket drops packets while the call
 * is held or when they are null or empty, and asks the far end for a key frame by PLI when the
 * periodic timer or a pending request calls for it. It checks the payload type against the
 * RtpVideoConfig given by setPayloadTypes and offers each packet to a JitterBuffer created on the
 * first packet. When the buffer reports ready, packets are polled out and passed to the session's
 * RtpInBuffer if it has one, or else to write, which hands them to a secondary media client and,
 * unless single-route is set, to the session's routing. RTCP sender reports feed the session's
 * synchronization under the same stream id the buffer uses.
 */
package com.norvanix.media.rtp;

import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.rtp.packet.RtcpReceiverReport;
import com.norvanix.rtp.packet.RtcpSenderReport;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.jitter.BufferStatus;
import com.norvanix.media.jitter.JitterBuffer;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.utils.RtpInBuffer;
import com.norvanix.rels.RemoteEventLogger;
import com.norvanix.rels.event.SessionState;
import com.norvanix.rtcp.CongestionListener;
import com.norvanix.rtcp.RtcpPacketListener;
import com.norvanix.rtcp.RtpPacketListener;
import com.norvanix.rtcp.feedback.PictureLossIndication;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.rtcp.feedback.RtcpMessage;
import com.norvanix.rtp.packet.feedback.RtcpReceiverFeedback;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.header.extension.VideoOrientationExtension;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.flightrecorder.Category;
import com.norvanix.sdk.flightrecorder.IFlightRecorder;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.util.HexUtils;
import com.norvanix.util.Throttle;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * A player that receives video samples from RTP stream.
 */
public class RtpVideoPlayer implements RtpPacketListener, RtcpPacketListener, PacketSink {

    private static final String LOG_NAME = "_com.norvanix.media.rtp.RtpVideoPlayer";
    private static final Logger LOG = LoggerFactory.getLogger(LOG_NAME);
    /**
     * Read once and given to each JitterBuffer as its size argument.
     */
    private static final int bufferSize = Settings.VIDEO_INCOMING_BUFFER_SIZE.getValue();
    /**
     * When debug is on, each packet puts the session id into the thread's MDC as callId.
     */
    private static Logger contextLog = LoggerFactory.getLogger("contextLog");
    private final AtomicBoolean receivedFlag = new AtomicBoolean(false);
    private Logger logger;
    private MediaClient mediaClient;
    private VideoSession streamer;
    //буфер для пакетов, которые должны выстроиться в последовательность по номеру и/или таймстементу
    private JitterBuffer jitterBuffer;
    /**
     * Must be set through setPayloadTypes before packets arrive, because onRtpPacket uses it
     * without a null check.
     */
    private RtpVideoConfig payloadTypes;
    private boolean firstPacketReceived = false;
    /**
     * Set once, to "VIDEO-" plus either the first packet's stream id or the first sender report's
     * SSRC, whichever comes first.
     */
    private String syncStreamId;
    private Throttle firTimer = new Throttle();
    /**
     * Both come from settings per instance; the interval is passed to firTimer.isExpired.
     */
    private boolean periodicFirRequest = Settings.PERIODIC_FIR_REQUEST.getValue();
    private int firRequestInterval = Settings.PERIODIC_FIR_REQUEST_INTERVAL.getValue();
    /**
     * One-shot flag set by requestPli and pause, and cleared when the next accepted packet sends
     * the PLI.
     */
    private boolean pliRequested = false;
    /**
     * When set and a secondary media client exists, write sends packets only there.
     */
    private boolean singleRouteOnly = Settings.SIP_SINGLE_ROUTE_ONLY.getValue();
    private IFlightRecorder flightRecorder;
    private String route;
    private boolean rtcpReceived = false;

    /**
     * Constructs listener of RTP packets.
     *
     * @param mediaClient media client for play video
     * @param streamer session with attached codec and sockets
     * @param route routing group.
     */
    public RtpVideoPlayer(MediaClient mediaClient, VideoSession streamer, String route) {
        this.mediaClient = mediaClient;
        this.streamer = streamer;
        this.logger = this.mediaClient.getWCSClient().getLogger(LOG_NAME);
        // An RTMP session with the force setting gets periodic requests even if
        // PERIODIC_FIR_REQUEST is off.
        if (streamer.getMediaSession().isRtmpMedia() &&
                Settings.FORCE_PERIODIC_FIR_REQUEST_FOR_SIP_AS_RTMP.getValue()) {
            logger.info("Force periodic_fir_request for sip as rtmp use case");
            periodicFirRequest = true;
        }
        RtpInBuffer rtpInBuffer = streamer.getMediaSession().getRtpInBuffer();
        // Registers this player as the video sink of the session's RtpInBuffer, if it has one.
        if (rtpInBuffer != null) {
            rtpInBuffer.setVideoSink(this);
        }
        flightRecorder = mediaClient.getWCSClient().getFlightRecorder();
        this.route = route;
    }

    /**
     * Logs stop in debug mode
     */
    public void onStop() {
        if (logger.isDebugEnabled()) logger.info("stop");
    }

    public void requestPli() {
        pliRequested = true;
    }

    /**
     * Called when the session goes on hold: packets are dropped while on hold, so the first packet
     * after it asks the far end for a key frame.
     */
    public void pause() {
        requestPli();
    }

    /**
     * Plays sample by packet
     *
     * @param packet RTP packet that contains a video sample
     */
    @Override
    public void onRtpPacket(CongestionListener sender, RtpSsrcInfo srcInfo, RtpPacket packet) {
        if (contextLog.isDebugEnabled()) {
            MDC.put("callId", streamer.getId());
        }
        // Held sessions drop packets before anything else, so a pending PLI waits for the first
        // packet after the hold.
        if (streamer.getMediaSession().isHolded()) {
            if (logger.isDebugEnabled())
                logger.debug("MediaSession in hold state, drop packet " + packet);
            return;
        }

        // if received empty packet
        if (packet == null || packet.getBuffer().readableBytes() == 0) {
            // if debug then dump packet
            if (logger.isDebugEnabled())
                logger.debug("Received packet with zero length, dropping. Packet " + packet);
            return;
        }

        // The first accepted packet fixes the stream id and creates the jitter buffer that all
        // later packets use.
        if (!firstPacketReceived) {
            RemoteEventLogger.getInstance().logStreamEvent(
                    streamer.getMediaSession().getStream(), SessionState.VIDEO_RECEIVED, packet.toString());
            firstPacketReceived = true;
            initStreamId(packet.getStreamId());
            jitterBuffer = new JitterBuffer(streamer.getMediaSession().getSynchronization(), bufferSize,
                    5, syncStreamId);
        }

        //периодический запрос FIR
        if (periodicFirRequest && firTimer.isExpired(firRequestInterval)) {
            logger.debug("Request I-Frame from remote side, session id " + streamer.getId());
            streamer.sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
            firTimer.update();
        } else if (pliRequested) {
            pliRequested = false;
            streamer.sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
        }

        if (logger.isDebugEnabled()) {
            // The low 5 bits of the first payload byte are logged as the NAL unit type, at debug
            // level only.
            byte[] data = packet.getBytes();
            logger.debug("play video " + packet.toString() + "\nType nal unit: " + (data[0] & 0x1F) + "\nhex: " + HexUtils.toHexString(data, 20));
        }
        receivedFlag.getAndSet(true);
        // The payload type is reported to the session before the check below, so unknown types are
        // reported too.
        streamer.onReceiveDataWithCodec(packet.getPayloadType());
        if (!payloadTypes.hasCodecPt(packet.getPayloadType())) {
            logger.warn("Unknown payload type received " + packet.getPayloadType());
            return;
        }
        // Each packet that carries the orientation extension updates the session's video format.
        if (packet.hasExtension(HeaderExtensionType.VIDEO_ORIENTATION)) {
            VideoOrientationExtension videoOrientationExtension =
                    (VideoOrientationExtension) packet.getExtension(HeaderExtensionType.VIDEO_ORIENTATION);
            short orientation = videoOrientationExtension.getOrientation();
            if (logger.isDebugEnabled()) {
                logger.debug("Received video orientation " + orientation);
            }
            streamer.getVideoFormat().setOrientation(orientation);
        }
        BufferStatus status = jitterBuffer.offer(packet);
        if (logger.isDebugEnabled())
            logger.debug("Insert packet state " + status);
        if (flightRecorder.isCategoryEnabled(Category.WCS1438)) {
            flightRecorder.record("Insert packet state " + status);
        }
        // Other statuses leave the packet in the buffer with no action here.
        switch (status) {
            case READY:
                flushReadyPackets();
                break;
            case FULL:
                // force synchronization, drop packets if it fails
                RemoteEventLogger.getInstance().logStreamEvent(
                        streamer.getMediaSession().getStream(), SessionState.SYNC_BUFFER_FULL, "video");
                logger.error("Full buffer and no synchronization, force it");
                if (flightRecorder.isCategoryEnabled(Category.WCS1438)) {
                    flightRecorder.record("Full buffer and no synchronization, force it");
                }
                // A successful forced sync flushes and returns; on failure dropFirst(2) is called
                // and the failure is logged.
                if (streamer.getMediaSession().getSynchronization().forceSynchronization()) {
                    flushReadyPackets();
                    return;
                }
                logger.warn("Failed to force synchronization, dropping packets");
                jitterBuffer.dropFirst(2);
                RemoteEventLogger.getInstance().logStreamEvent(
                        streamer.getMediaSession().getStream(), SessionState.SYNC_FORCE_FAILED, "video");
                break;
            case RRR:
                // send receiver feedback through rtp session for WebRTC sessions
                if (streamer.getMediaSession().isRtc()) {
                    RtcpReceiverFeedback rrr = new RtcpReceiverFeedback();
                    streamer.getRtpSession().sendPacket(rrr);
                }
                break;
            case ERROR:
                logger.warn("Failed to add packet to buffer, buffer overflow");
                break;
        }

    }

    //Передаем пакеты, пока не закончим флашить засинхронизированный блок накопленных пакетов
    private void flushReadyPackets() {
        // Polls until the buffer yields null; the RtpInBuffer is looked up again for each packet.
        RtpPacket sync = jitterBuffer.poll();
        while (sync != null) {
            RtpInBuffer rtpInBuffer = streamer.getMediaSession().getRtpInBuffer();
            //Подаем пакет в буфер, если он есть
            if (rtpInBuffer != null) {
                rtpInBuffer.addVideoPacket(sync);
            } else {
                //или напряму в поток
                write(sync);
            }
            sync = jitterBuffer.poll();
        }
    }

    /**
     * Plays video sample
     *
     * @param sample
     */
    @Override
    public void write(RtpPacket sample) {
        // The secondary client gets a clone with the sample's payload set on it; with single-route
        // only, the original is not routed further.
        if (streamer.getMediaSession().getSecondaryMediaClient() != null) {
            RtpPacket clone = sample.clone();
            clone.setPayload(sample.getPayload());
            streamer.getMediaSession().getSecondaryMediaClient().playVideo(streamer.getId(), clone, null);
            //Отсылаем пакет на медиа-сервер. Если только single-route, больше никуда не шлем
            if (singleRouteOnly) {
                return;
            }
        }
        streamer.getMediaSession().routeIncomingVideo(streamer, sample, route);
    }

    @Override
    public void onRtcpPacket(CongestionListener sender, RtcpReceiverReport packet) {
    }

    @Override
    public void onRtcpPacket(CongestionListener sender, RtcpMessage packet) {
        // PLIs are logged as stream events, and every feedback message is passed on to the media
        // client.
        if (packet instanceof PictureLossIndication) {
            RemoteEventLogger.getInstance().logStreamEvent(
                    streamer.getMediaSession().getStream(), SessionState.RECEIVED_PLI, packet);
        }
        streamer.getMediaClient().notifyControlPacket(packet);
        if (logger.isDebugEnabled())
            logger.debug("RTCP feedback received on video session " + streamer.getLocalPort());
    }

    @Override
    public void onRtcpPacket(CongestionListener sender, RtcpSenderReport2 packet) {
        if (logger.isDebugEnabled())
            logger.debug("Received rtcp sender report " + packet);
        // The wall-clock value sent is the NTP seconds times 1000 plus getNtpFraction(), paired
        // with the report's RTP timestamp.
        long rtpTimestamp = packet.getRtpTimestamp();
        long secs = packet.getNtpSeconds();
        long secMS = secs * 1000;
        long fractMS = packet.getNtpFraction();
        // If a sender report comes before any RTP packet, its SSRC fixes the stream id.
        initStreamId(packet.getSsrc());
        streamer.getMediaSession().getSynchronization().update(syncStreamId, secMS + fractMS, rtpTimestamp);
        // Only the first sender report logs VIDEO_RTCP_RECEIVED.
        if (!rtcpReceived) {
            rtcpReceived = true;
            RemoteEventLogger.getInstance().logStreamEvent(
                    streamer.getMediaSession().getStream(), SessionState.VIDEO_RTCP_RECEIVED, packet);
        }
        if (logger.isDebugEnabled())
            logger.debug("Rtcp secMS " + secMS + " fractionMs " + fractMS);
    }

    @Override
    public void onRtcpPacket(CongestionListener sender, RtcpSenderReport packet) {
    }

    public RtpVideoConfig getPayloadTypes() {
        return payloadTypes;
    }

    /** Same as {@link #getPayloadTypes()}. */
    public RtpVideoConfig getVideoConfig() {
        return getPayloadTypes();
    }

    /** Same as {@link #getPayloadTypes()}. */
    public RtpVideoConfig getConfig() {
        return getPayloadTypes();
    }

    /**
     * Has to be called before the first packet reaches onRtpPacket.
     */
    public void setPayloadTypes(RtpVideoConfig payloadTypes) {
        this.payloadTypes = payloadTypes;
    }

    public boolean isFirstPacketReceived() {
        return firstPacketReceived;
    }

    /** Same as {@link #isFirstPacketReceived()}: video is playing once its first packet came. */
    public boolean isPlaying() {
        return isFirstPacketReceived();
    }

    /**
     * The first caller wins; later ids are ignored.
     */
    private void initStreamId(long syncId) {
        if (syncStreamId == null) {
            syncStreamId = "VIDEO-" + syncId;
        }
    }

}
