/*
 * Contract for a media track as the factory builds it and the sinks read it: identifiers and SDP
 * fields, RTP send and receive parameters, the packet sink, track sink, flusher and closer it is
 * wired to, codecs, and per-direction stats. AbstractTrack implements every method, and GroupTrack
 * answers the composite ones with its sub-tracks.
 */
package com.norvanix.track.model;

import com.norvanix.routing.session.MediaType;
import com.norvanix.core.track.model.support.RecvStats;
import com.norvanix.core.track.model.support.SendStats;
import com.norvanix.track.sink.Closer;
import com.norvanix.track.sink.PacketSink;
import com.norvanix.track.sink.Resettable;
import com.norvanix.track.sink.TrackSink;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.stream.RtpSsrcInfo;

import java.util.List;
import java.util.Map;

public interface Track {
    String getId();

    void setId(String id);

    /**
     * In AbstractTrack, null until the track is first activated, then the id it had at that
     * moment.
     */
    String getInitialId();

    String getSsrc();

    void setSsrc(String ssrc);

    String getIdentifier();

    String getMediaSessionId();

    void setMediaSessionId(String mediaSessionId);

    String getStreamId();

    void setStreamId(String streamId);

    MediaType getType();

    RtpSsrcInfo getSendParams();

    RtpSsrcInfo getReceiveParams();

    String getMid();

    void setMid(String mid);

    String getLabel();

    void setLabel(String label);

    PacketSink getSink();

    TrackSink getTrackSink();

    void setTrackSink(TrackSink trackSink);

    void setSink(PacketSink sink);

    Resettable getFlusher();

    void setFlusher(Resettable flusher);

    Closer getCloser();

    void setCloser(Closer closer);

    Map<Integer, HeaderExtensionType> getCodecs();

    void setCodecs(Map<Integer, HeaderExtensionType> codecs);

    List<String> getAttributes();

    SdpDirection getLocalState();

    void setLocalState(SdpDirection localState);

    void deactivate();

    boolean isInactive();

    void activate();

    /**
     * AbstractTrack returns false and GroupTrack true; for a group, getSubTracks and
     * getSubTrackIds describe its members.
     */
    boolean isComposite();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void setRids(List<String> rids);

    List<String> getRids();

    List<Track> getSubTracks();

    List<String> getSubTrackIds();

    Codec getSendCodec();

    void setSendCodec(Codec sendCodec);

    Codec getRecvCodec();

    void setRecvCodec(Codec recvCodec);

    /**
     * In AbstractTrack each track keeps the same stats object per direction for its whole life.
     */
    SendStats getSendStats();

    RecvStats getRecvStats();
}
