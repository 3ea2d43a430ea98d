/*
 * Holds the mutable state of one media track: identity strings, the ssrc and rtxSsrc stream infos,
 * the SDP direction, the codecs, and the sink, receiver and callbacks that other code wires in
 * through setters. Two settings objects are created once per track and are final. Providers
 * registered on them, such as the frame-rate and resolution ones that CodecPacketReceiver
 * installs, therefore stay attached for the life of the track. Activation uses both a flag and the
 * direction: activate and deactivate change them together, and isInactive requires both. As a
 * single track it reports no children and is not a group; GroupTrack overrides these.
 */
package com.norvanix.sfu.track;

import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.core.stream.MediaStreamInfo;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.sfu.session.MediaType;
import com.norvanix.sfu.rtp.PacketReceiver;
import com.norvanix.sfu.rtp.ReceiveAction;
import com.norvanix.sfu.rtp.RtpSink;
import com.norvanix.sfu.rtp.SendAction;
import com.norvanix.sfu.settings.StringSetting;
import com.norvanix.sfu.settings.StringSettingAccess;
import com.norvanix.sfu.settings.TrackSettings;
import com.norvanix.sfu.settings.TrackSettingsAccess;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AbstractTrack implements Track {
    private final MediaType mediaType;
    private String sessionId;
    private String id;
    private String owner;
    private String label;
    /**
     * Not a constructor argument and has no setter; it stays null until activate copies the id
     * into it.
     */
    private String streamId;
    private String mid;
    private String rid;
    private String formatId;
    /**
     * Starts null; only setContentType sets it.
     */
    private String contentType;
    private MediaStreamInfo ssrc;
    private MediaStreamInfo rtxSsrc;
    /**
     * Where CodecPacketReceiver sends frames when this track is one of its destinations; if it is
     * null, that frame is counted as dropped.
     */
    private RtpSink sink;
    private PacketReceiver receiver;
    private ReceiveAction callback;
    /**
     * Run by the depacketizer listener in CodecPacketReceiver when packet loss is reported.
     */
    private SendAction frameCallback;
    private Map<Integer, HeaderExtensionType> payloadMap;
    private List<String> rtcpFeedback;
    private SdpDirection direction;
    private List<String> simulcastRids;
    private Codec codec;
    /**
     * CodecPacketReceiver chooses its depacketizer from this field, not from codec.
     */
    private Codec negotiatedCodec;
    /**
     * Stays false until setEnabled(true) is called.
     */
    private boolean enabled = false;
    private final TrackSettingsAccess timeSources;
    private final StringSettingAccess valueSources;

    private boolean paused = false;
    /**
     * Only meaningful together with direction; see isInactive.
     */
    private boolean inactive = false;

    public AbstractTrack(MediaType mediaType, String id, String sessionId, String label, String owner, String mid, String rid, MediaStreamInfo ssrc, MediaStreamInfo rtxSsrc, Map<Integer, HeaderExtensionType> payloadMap, List<String> rtcpFeedback, SdpDirection direction, String formatId) {
        this.mediaType = mediaType;
        this.id = id;
        this.sessionId = sessionId;
        this.label = label;
        this.owner = owner;
        this.mid = mid;
        this.rid = rid;
        this.ssrc = ssrc;
        this.rtxSsrc = rtxSsrc;
        this.payloadMap = payloadMap;
        this.rtcpFeedback = rtcpFeedback;
        this.direction = direction;
        // Collections.emptyList is immutable, so the list is replaced through setSimulcastRids
        // rather than added to.
        this.simulcastRids = Collections.emptyList();
        this.receiver = null;
        this.timeSources = new TrackSettings();
        this.valueSources = new StringSetting();
        this.formatId = formatId;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns the id, so it follows setId.
     */
    @Override
    public String getTrackId() {
        return getId();
    }

    @Override
    public String getStreamId() {
        return streamId;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(String mediaSessionId) {
        this.sessionId = mediaSessionId;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public void setOwner(String owner) {
        this.owner = owner;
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
    public String getRid() {
        return rid;
    }

    @Override
    public void setRid(String rid) {
        this.rid = rid;
    }

    @Override
    public MediaType getMediaType() {
        return mediaType;
    }

    @Override
    public MediaStreamInfo getSsrc() {
        return ssrc;
    }

    @Override
    public MediaStreamInfo getRtxSsrc() {
        return rtxSsrc;
    }

    @Override
    public RtpSink getSink() {
        return sink;
    }

    @Override
    public void setSink(RtpSink sink) {
        this.sink = sink;
    }

    @Override
    public PacketReceiver getReceiver() {
        return receiver;
    }

    @Override
    public void setReceiver(PacketReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public ReceiveAction getCallback() {
        return callback;
    }

    @Override
    public void setCallback(ReceiveAction callback) {
        this.callback = callback;
    }

    @Override
    public SendAction getFrameCallback() {
        return frameCallback;
    }

    @Override
    public void setFrameCallback(SendAction frameCallback) {
        this.frameCallback = frameCallback;
    }

    @Override
    public Map<Integer, HeaderExtensionType> getPayloadMap() {
        return payloadMap;
    }

    @Override
    public void setPayloadMap(Map<Integer, HeaderExtensionType> payloadMap) {
        this.payloadMap = payloadMap;
    }

    /**
     * There is no setter; the constructor's list reference is returned directly.
     */
    @Override
    public List<String> getRtcpFeedback() {
        return rtcpFeedback;
    }

    @Override
    public SdpDirection getDirection() {
        return direction;
    }

    @Override
    public void setDirection(SdpDirection direction) {
        this.direction = direction;
    }

    @Override
    public void activate() {
        inactive = false;
        // The direction becomes sendonly whatever its earlier value was.
        setDirection(SdpDirection.sendonly);
        // The stream id is filled from the id only the first time; a later setId does not change
        // it.
        if (streamId == null) streamId = getId();
    }

    @Override
    public void deactivate() {
        setDirection(SdpDirection.inactive);
        inactive = true;
    }

    @Override
    public boolean isInactive() {
        // Both conditions must hold. After deactivate followed by setDirection(sendonly) this
        // returns false, and it also returns false after setDirection(inactive) without
        // deactivate.
        return inactive && SdpDirection.inactive.equals(getDirection());
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public List<Track> getChildren() {
        // Returns an immutable empty list; GroupTrack overrides this to return its child tracks.
        return Collections.emptyList();
    }

    @Override
    public List<String> getChildIds() {
        return Collections.emptyList();
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void setSimulcastRids(List<String> simulcastRids) {
        this.simulcastRids = simulcastRids;
    }

    @Override
    public List<String> getSimulcastRids() {
        return simulcastRids;
    }

    @Override
    public Codec getCodec() {
        return codec;
    }

    @Override
    public void setCodec(Codec codec) {
        this.codec = codec;
    }

    @Override
    public Codec getNegotiatedCodec() {
        return negotiatedCodec;
    }

    @Override
    public void setNegotiatedCodec(Codec negotiatedCodec) {
        this.negotiatedCodec = negotiatedCodec;
    }

    @Override
    public TrackSettingsAccess getTimeSources() {
        return timeSources;
    }

    @Override
    public StringSettingAccess getValueSources() {
        return valueSources;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getFormatId() {
        return formatId;
    }

    @Override
    public void setFormatId(String formatId) {
        this.formatId = formatId;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public String toString() {
        // Includes only the type, session id, id, mid and direction, with the direction labelled
        // localState.
        final StringBuilder sb = new StringBuilder("AbstractTrack{");
        sb.append("type=").append(mediaType);
        sb.append(", mediaSessionId='").append(sessionId).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", mid='").append(mid).append('\'');
        sb.append(", localState=").append(direction);
        sb.append('}');
        return sb.toString();
    }
}
