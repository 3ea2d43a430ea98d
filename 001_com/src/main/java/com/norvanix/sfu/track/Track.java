/*
 * Contract for a media track as the rest of the program sees it: identity and SDP fields, the ssrc
 * and rtxSsrc stream infos, activation state, the sink, receiver and callbacks wired to it,
 * codecs, settings sources and simulcast grouping. AbstractTrack implements it for single tracks,
 * and GroupTrack adds child tracks.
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
import com.norvanix.sfu.settings.StringSettingAccess;
import com.norvanix.sfu.settings.TrackSettingsAccess;

import java.util.List;
import java.util.Map;

public interface Track {
    String getId();

    void setId(String id);

    /**
     * Read-only here; AbstractTrack sets it only in activate.
     */
    String getStreamId();

    String getLabel();

    void setLabel(String label);

    String getTrackId();

    String getSessionId();

    void setSessionId(String sessionId);

    String getOwner();

    void setOwner(String owner);

    MediaType getMediaType();

    MediaStreamInfo getSsrc();

    MediaStreamInfo getRtxSsrc();

    String getMid();

    void setMid(String mid);

    String getRid();

    void setRid(String rid);

    RtpSink getSink();

    void setSink(RtpSink sink);

    PacketReceiver getReceiver();

    void setReceiver(PacketReceiver receiver);

    ReceiveAction getCallback();

    void setCallback(ReceiveAction callback);

    SendAction getFrameCallback();

    void setFrameCallback(SendAction frameCallback);

    Map<Integer, HeaderExtensionType> getPayloadMap();

    void setPayloadMap(Map<Integer, HeaderExtensionType> payloadMap);

    List<String> getRtcpFeedback();

    SdpDirection getDirection();

    void setDirection(SdpDirection direction);

    TrackSettingsAccess getTimeSources();

    StringSettingAccess getValueSources();

    void deactivate();

    /**
     * In AbstractTrack this is true only after deactivate, and only while the direction is still
     * inactive.
     */
    boolean isInactive();

    void activate();

    boolean isGroup();

    boolean isPaused();

    void setPaused(boolean paused);

    void setSimulcastRids(List<String> simulcastRids);

    List<String> getSimulcastRids();

    List<Track> getChildren();

    /**
     * GroupTrack lists only the rids of its children, so this list can be shorter than
     * getChildren.
     */
    List<String> getChildIds();

    Codec getCodec();

    void setCodec(Codec codec);

    Codec getNegotiatedCodec();

    void setNegotiatedCodec(Codec codec);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    String getFormatId();

    void setFormatId(String formatId);

    String getContentType();

    void setContentType(String contentType);
}
