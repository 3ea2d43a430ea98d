package com.norvanix.rtcp;

import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.srtp.MuxParams;
import com.norvanix.media.session.handler.MediaDataHandler;
import com.norvanix.media.session.api.MediaSession;
import com.norvanix.media.congestion.StreamSession;
import com.norvanix.rtcp.feedback.PictureLossIndication;
import com.norvanix.rtp.packet.RtcpFeedback;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpReport;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.participant.Endpoint;
import com.norvanix.congestion.estimator.OveruseListener;

import java.net.SocketAddress;
import java.util.List;
import java.util.Map;

/**
 * interface for congestion handler
 */
public interface CongestionListener extends MediaSession, MediaDataHandler, PacketFeedbackListener, StreamSession {

    /**
     * Every member below is abstract; the order of calls and what happens on invalid input depend
     * on the implementing class.
     */
    String getSessionName();

    /**
     * Returns whether setup succeeded; this is called before start.
     */
    boolean initialize(boolean rtcpMux, MuxParams muxParams, boolean secure, Map<Integer, HeaderExtensionType> extensionMap, boolean oldSsrcs, String cname, SdpDirection sdpDirection, List<String> rsSupport, int initialTemporalLayerId);

    void start();
    boolean isStarted();
    void setStreamIndex(int streamIdx);

    void stop();

    /**
     * Three overloads take RTP packets, RTCP reports and compound RTCP packets.
     */
    boolean addReceiver(RtpPacket packet);
    boolean addReceiver(RtcpReport packet);
    boolean addReceiver(RtcpCompound packet);
    void reset();

    /**
     * The result reports whether the given layer list was accepted.
     */
    boolean setLayers(List<Integer> layers);

    /**
     *
     * @return current active Endpoint
     */
    Endpoint getActiveStream();

    /**
     * adds stream
     * @param endpoint
     * @return
     */
    boolean addStream(Endpoint endpoint);

    boolean removeStream(Endpoint endpoint);

    /**
     * Lookup uses the same Long id as the keys of getStreams.
     */
    Endpoint getStreamById(Long id);

    Map<Long, Endpoint> getStreams();

    void addSubscriptionListener(RtpPacketListener rtpHandler);

    void removeSubscriptionListener(RtpPacketListener rtpHandler);

    void removeTrackListener(RtcpPacketListener rtcpHandler);

    void addTrackListener(RtcpPacketListener rtcpHandler);

    void removeParticipantListener(RtpSessionListener rtcpParticipantHandler);

    void addParticipantListener(RtpSessionListener rtcpParticipantHandler);

    /**
     * Removal takes the same listener instance that was passed to addParticipant.
     */
    void removeParticipant(OveruseListener messageListener);

    void addParticipant(OveruseListener messageListener);

    List<OveruseListener> getParticipants();

    int getParticipantCount();

    void pause();
    void close();

    long getDuration();

    /**
     * @return the local endpoint, whose sequence numbers the packets sent through this session take.
     */
    Endpoint getEndpoint();

    long getRemoteSsrc();

    /**
     * Sends an RTP packet to the remote endpoint with the local SSRC.
     */
    void sendRtpPacket(RtpPacket packet);

    /**
     * Sends feedback to the remote endpoint: PLI, FIR and NACK ride on the next RTCP compound; a
     * {@link com.norvanix.rtp.packet.feedback.ReceiverReportRequest} makes the report go out now.
     */
    void sendRtcp(RtcpFeedback packet);

    void sendRtcp(SocketAddress address, RtcpCompound compound);

    /**
     * Asks the remote sender again for the given lost sequence numbers (generic NACK).
     */
    void sendNack(List<Integer> lostSequenceNumbers);

    void sendFir();

    /**
     * A key frame was sent; pending key frame requests are satisfied.
     */
    void onKeyFrame();

    /**
     * The track this session sends has sent media.
     */
    void handleTrackEvent();

    /**
     * @return true while the session is set up and not closed.
     */
    boolean isReady();

    // The same members under the names other callers use.

    default void setRtpPacketListener(RtpPacketListener listener) {
        addSubscriptionListener(listener);
    }

    default void addRtpPacketListener(RtpPacketListener listener) {
        addSubscriptionListener(listener);
    }

    default void removePacketListener(RtpPacketListener listener) {
        removeSubscriptionListener(listener);
    }

    default void removeListener(RtpPacketListener listener) {
        removeSubscriptionListener(listener);
    }

    default void setRtcpPacketListener(RtcpPacketListener listener) {
        addTrackListener(listener);
    }

    default void addRtcpPacketListener(RtcpPacketListener listener) {
        addTrackListener(listener);
    }

    default void setPacketListener(RtcpPacketListener listener) {
        addTrackListener(listener);
    }

    default void addListener(RtcpPacketListener listener) {
        addTrackListener(listener);
    }

    /**
     * Statistics of the stream this session sends: they count the feedback the remote side sends.
     */
    default void setOutgoingStatistics(RtcpPacketListener statistics) {
        addTrackListener(statistics);
    }

    default void addOveruseListener(OveruseListener listener) {
        addParticipant(listener);
    }

    default void activate() {
        start();
    }

    default String getSessionId() {
        return getSessionName();
    }

    default Endpoint getEndpoint(Long id) {
        return getStreamById(id);
    }

    /**
     * @return the stream whose SSRC is {@code id}, else the active stream (the transponders ask
     * for source 0 before the SSRC is known).
     */
    default Endpoint getSource(Long id) {
        Endpoint endpoint = getStreamById(id);
        return endpoint != null ? endpoint : getActiveStream();
    }

    default void sendPacket(RtpPacket packet) {
        sendRtpPacket(packet);
    }

    default void send(RtpPacket packet) {
        sendRtpPacket(packet);
    }

    default void sendPacket(RtcpFeedback packet) {
        sendRtcp(packet);
    }

    default void sendPictureLossIndication(PictureLossIndication pli) {
        sendRtcp(pli);
    }

    default void setKeyFrameTime(int time) {
        onKeyFrame();
    }

    default boolean isActive() {
        return isReady();
    }

    @Override
    default String getName() {
        return getSessionName();
    }

    @Override
    default Endpoint getStream() {
        return getActiveStream();
    }

    @Override
    default List<OveruseListener> getOveruseListeners() {
        return getParticipants();
    }
}
