package com.norvanix.rtcp;

import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.srtp.MuxParams;
import com.norvanix.media.session.handler.MediaDataHandler;
import com.norvanix.media.session.api.MediaSession;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpReport;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.participant.Endpoint;
import com.norvanix.congestion.estimator.OveruseListener;

import java.util.List;
import java.util.Map;

/**
 * interface for congestion handler
 */
public interface CongestionListener extends MediaSession, MediaDataHandler, PacketFeedbackListener {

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
}
