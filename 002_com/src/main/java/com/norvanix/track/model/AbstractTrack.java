/*
 * Mutable record of one media track: the constructor takes the identity, SDP and RTP fields, and
 * sinks, flusher, closer, codecs, rids and enabled state are filled in later through setters. Each
 * instance owns one send and one receive stats object, created once and never replaced. activate
 * and deactivate move the local SDP direction between sendonly and inactive together with a
 * private flag, and isInactive needs both to agree. The composite members answer as a single
 * track, and subclasses only choose the media type.
 */
package com.norvanix.track.model;

import com.norvanix.routing.session.MediaType;
import com.norvanix.core.track.model.support.RecvStats;
import com.norvanix.core.track.model.support.RecvStatsImpl;
import com.norvanix.core.track.model.support.SendStats;
import com.norvanix.core.track.model.support.SendStatsImpl;
import com.norvanix.track.sink.Closer;
import com.norvanix.track.sink.PacketSink;
import com.norvanix.track.sink.Resettable;
import com.norvanix.track.sink.TrackSink;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.stream.RtpSsrcInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Holds every Track field and gives each type its send and receive stats. It has no sub-tracks.
 */
public class AbstractTrack implements Track {
    /**
     * The only field with no setter; a subclass chooses it at construction and it never changes.
     */
    private final MediaType type;
    private String mediaSessionId;
    private String id;
    private String streamId;
    private String ssrc;
    /**
     * Null until the first activate call, which copies the id current at that moment; later
     * activate calls leave it as it is.
     */
    private String initialId;
    private String mid;
    private String label;
    private RtpSsrcInfo sendParams;
    private RtpSsrcInfo receiveParams;
    private PacketSink sink;
    private TrackSink trackSink;
    private Resettable flusher;
    private Closer closer;
    private Map<Integer, HeaderExtensionType> codecs;
    private List<String> attributes;
    private SdpDirection localState;
    /**
     * Set only by deactivate and cleared only by activate, so a track constructed with an inactive
     * direction still has it false.
     */
    private boolean deactivated = false;
    /**
     * Starts false and changes only through setEnabled; neither activate nor deactivate touches
     * it.
     */
    private boolean enabled = false;
    private List<String> rids;
    private Codec sendCodec;
    private Codec recvCodec;
    /**
     * Created per track in the constructor and final, so suppliers installed on them stay with the
     * track; CodecPacketSink installs frame rate and resolution suppliers here.
     */
    private final SendStats sendStats;
    private final RecvStats recvStats;

    public AbstractTrack(MediaType type, String id, String mediaSessionId, String ssrc, String streamId,
                         String mid, String label, RtpSsrcInfo sendParams, RtpSsrcInfo receiveParams,
                         Map<Integer, HeaderExtensionType> codecs, List<String> attributes,
                         SdpDirection localState) {
        this.type = type;
        this.id = id;
        this.mediaSessionId = mediaSessionId;
        this.ssrc = ssrc;
        this.streamId = streamId;
        this.mid = mid;
        this.label = label;
        this.sendParams = sendParams;
        this.receiveParams = receiveParams;
        this.codecs = codecs;
        this.attributes = attributes;
        this.localState = localState;
        // Starts as an empty list rather than null so rids can be read before setRids is called;
        // Collections.emptyList cannot be added to.
        this.rids = Collections.emptyList();
        this.sink = null;
        this.sendStats = new SendStatsImpl();
        this.recvStats = new RecvStatsImpl();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getSsrc() {
        return ssrc;
    }

    @Override
    public void setSsrc(String ssrc) {
        this.ssrc = ssrc;
    }

    @Override
    public String getIdentifier() {
        return getId();
    }

    @Override
    public String getInitialId() {
        return initialId;
    }

    public String getMediaSessionId() {
        return mediaSessionId;
    }

    public void setMediaSessionId(String mediaSessionId) {
        this.mediaSessionId = mediaSessionId;
    }

    @Override
    public String getStreamId() {
        return streamId;
    }

    @Override
    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    @Override
    public MediaType getType() {
        return type;
    }

    @Override
    public RtpSsrcInfo getSendParams() {
        return sendParams;
    }

    @Override
    public RtpSsrcInfo getReceiveParams() {
        return receiveParams;
    }

    @Override
    public String getMid() {
        return mid;
    }

    @Override
    public void setMid(String mid) {
        this.mid = mid;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public PacketSink getSink() {
        return sink;
    }

    @Override
    public TrackSink getTrackSink() {
        return trackSink;
    }

    @Override
    public void setTrackSink(TrackSink trackSink) {
        this.trackSink = trackSink;
    }

    @Override
    public void setSink(PacketSink sink) {
        this.sink = sink;
    }

    @Override
    public Resettable getFlusher() {
        return flusher;
    }

    @Override
    public void setFlusher(Resettable flusher) {
        this.flusher = flusher;
    }

    @Override
    public Closer getCloser() {
        return closer;
    }

    @Override
    public void setCloser(Closer closer) {
        this.closer = closer;
    }

    @Override
    public Map<Integer, HeaderExtensionType> getCodecs() {
        return codecs;
    }

    @Override
    public void setCodecs(Map<Integer, HeaderExtensionType> codecs) {
        this.codecs = codecs;
    }

    @Override
    public List<String> getAttributes() {
        return attributes;
    }

    @Override
    public SdpDirection getLocalState() {
        return localState;
    }

    @Override
    public void setLocalState(SdpDirection localState) {
        this.localState = localState;
    }

    /**
     * Sets the direction before the flag; either one alone would not make isInactive return true.
     */
    public void deactivate() {
        setLocalState(SdpDirection.inactive);
        deactivated = true;
    }

    public boolean isInactive() {
        // Both conditions are required: a track built with an inactive direction but never
        // deactivated returns false, and so does a deactivated track whose direction was later
        // changed with setLocalState.
        return deactivated && SdpDirection.inactive.equals(getLocalState());
    }

    /**
     * Always sets sendonly, whatever the direction was. Example: id a, activate gives initialId a;
     * after setId(b), deactivate and activate, initialId is still a.
     */
    public void activate() {
        deactivated = false;
        setLocalState(SdpDirection.sendonly);
        if (initialId == null) {
            initialId = getId();
        }
    }

    @Override
    public boolean isComposite() {
        return false;
    }

    /**
     * Returns the shared immutable empty list, so callers cannot add to it; GroupTrack overrides
     * this with its members.
     */
    @Override
    public List<Track> getSubTracks() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getSubTrackIds() {
        return Collections.emptyList();
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setRids(List<String> rids) {
        this.rids = rids;
    }

    @Override
    public List<String> getRids() {
        return rids;
    }

    @Override
    public Codec getSendCodec() {
        return sendCodec;
    }

    @Override
    public void setSendCodec(Codec sendCodec) {
        this.sendCodec = sendCodec;
    }

    @Override
    public Codec getRecvCodec() {
        return recvCodec;
    }

    @Override
    public void setRecvCodec(Codec recvCodec) {
        this.recvCodec = recvCodec;
    }

    @Override
    public SendStats getSendStats() {
        return sendStats;
    }

    @Override
    public RecvStats getRecvStats() {
        return recvStats;
    }

    @Override
    public String toString() {
        // Prints only type, session id, id, mid and local state; ssrc, label and the other fields
        // are left out.
        final StringBuilder sb = new StringBuilder("AbstractTrack{");
        sb.append("type=").append(type);
        sb.append(", mediaSessionId='").append(mediaSessionId).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", mid='").append(mid).append('\'');
        sb.append(", localState=").append(localState);
        sb.append('}');
        return sb.toString();
    }
}
