/*
 * Moves data between tracks, parsed remote sections and the SessionInfo model that SdpBuilder
 * renders. buildSessionInfo describes a list of tracks, buildSessionInfoFromParsed mirrors each
 * parsed section with its direction inverted, and both add the same transport data: local port,
 * ICE credentials, local candidates, DTLS certificate, role and RTP extensions. Once codec choices
 * are stored in the MediaInfo objects, applyTrackSettings or applyCodecOverrides push them back
 * onto the tracks, matched by stream id.
 */
package com.norvanix.sfu.sdp;

import com.norvanix.core.stream.MediaStreamInfo;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.sfu.sdp.SdpBuilder.Direction;
import com.norvanix.sfu.sdp.SdpBuilder.MediaInfo;
import com.norvanix.sfu.sdp.SdpBuilder.SessionInfo;
import com.norvanix.sfu.track.Track;
import com.norvanix.sfu.transport.MediaTransport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class SdpConversions {

    /**
     * One MediaInfo per track, in list order. Codecs come from codecConfig by kind, so any kind
     * other than audio or video keeps codecs null.
     */
    public static SessionInfo buildSessionInfo(List<Track> tracks, MediaTransport transport, boolean rtcpMux,
            Direction role, List<Codec> sources, Codecs codecConfig) {

        List<MediaInfo> mediaInfoList = new ArrayList<>(tracks.size());
        for (Track remoteTrack : tracks) {

            // A group track lists its child ids as the section's tokens; otherwise the tokens hold
            // only the track's rid, or nothing.
            if (remoteTrack.isGroup()) {
                SdpBuilder.MediaInfo mediaInfo = new SdpBuilder.MediaInfo();
                copyTrackInfo(mediaInfo, remoteTrack, remoteTrack.getChildIds());
                mediaInfo.level = transport.getLocalPort();
                mediaInfo.rtcpMux = rtcpMux;
                mediaInfo.iceUser = transport.getRemoteUfrag();
                mediaInfo.icePassword = transport.getRemotePassword();
                mediaInfo.localCandidates = transport.getLocalCandidates();
                mediaInfo.dtlsCertificate = transport.getCertificate();
                mediaInfo.role = role;
                mediaInfo.extensions = sources;
                switch (mediaInfo.kind) {
                case AUDIO:
                    mediaInfo.codecs = codecConfig.getAudioCodecs();
                    break;
                case VIDEO:
                    mediaInfo.codecs = codecConfig.getVideoCodecs();
                    break;
                }
                mediaInfoList.add(mediaInfo);
            } else {
                SdpBuilder.MediaInfo mediaInfo = new SdpBuilder.MediaInfo();
                copyTrackInfo(mediaInfo, remoteTrack, null);
                mediaInfo.level = transport.getLocalPort();
                mediaInfo.rtcpMux = rtcpMux;
                mediaInfo.iceUser = transport.getRemoteUfrag();
                mediaInfo.icePassword = transport.getRemotePassword();
                mediaInfo.localCandidates = transport.getLocalCandidates();
                mediaInfo.dtlsCertificate = transport.getCertificate();
                mediaInfo.role = role;
                mediaInfo.extensions = sources;
                switch (mediaInfo.kind) {
                case AUDIO:
                    mediaInfo.codecs = codecConfig.getAudioCodecs();
                    break;
                case VIDEO:
                    mediaInfo.codecs = codecConfig.getVideoCodecs();
                    break;
                }
                mediaInfoList.add(mediaInfo);
            }
            // A track keeps the codec negotiated for it; a forwarded copy, the one its source receives.
            MediaInfo added = mediaInfoList.get(mediaInfoList.size() - 1);
            // Only a section that already received a codec list is narrowed, so a track with a
            // negotiated codec lists that single codec while the others keep the full configured
            // list.
            if (added.codecs != null && remoteTrack.getNegotiatedCodec() != null) {
                added.codecs = Collections.singletonList(remoteTrack.getNegotiatedCodec());
            }
        }

        SdpBuilder.SessionInfo sessionInfo = new SdpBuilder.SessionInfo();
        sessionInfo.media = mediaInfoList;
        return sessionInfo;
    }

    /**
     * query must already have been parsed, or it has no sections and the session comes out empty.
     * Codecs are left unset here; each section's own payload types and extra codecs are carried
     * instead.
     */
    public static SessionInfo buildSessionInfoFromParsed(SdpParser query, MediaTransport transport, boolean rtcpMux,
            Direction role, List<Codec> sources) {
        List<MediaInfo> mediaInfoList = new ArrayList<>(query.getMediaSections().size());
        for (MediaSection remoteTrack : query.getMediaSections()) {
            SdpBuilder.MediaInfo mediaInfo = new SdpBuilder.MediaInfo();
            copyParsedInfo(mediaInfo, remoteTrack);
            mediaInfo.level = transport.getLocalPort();
            mediaInfo.rtcpMux = rtcpMux;
            mediaInfo.iceUser = transport.getRemoteUfrag();
            mediaInfo.icePassword = transport.getRemotePassword();
            mediaInfo.localCandidates = transport.getLocalCandidates();
            mediaInfo.dtlsCertificate = transport.getCertificate();
            mediaInfo.role = role;
            mediaInfo.extensions = sources;
            mediaInfoList.add(mediaInfo);
        }

        SdpBuilder.SessionInfo sessionInfo = new SdpBuilder.SessionInfo();
        sessionInfo.media = mediaInfoList;
        return sessionInfo;
    }

    /**
     * sender receives the track's SSRC info and receiver its RTX SSRC info. When mediaStreamIds is
     * null, a new list is made holding the rid if the track has one.
     */
    public static void copyTrackInfo(MediaInfo mediaInfo, Track receiver, List<String> mediaStreamIds) {
        mediaInfo.streamId = receiver.getId();
        mediaInfo.kind = receiver.getMediaType();
        mediaInfo.direction = receiver.getDirection();
        mediaInfo.sender = receiver.getSsrc();
        mediaInfo.receiver = receiver.getRtxSsrc();
        mediaInfo.mediaId = receiver.getMid();
        if (mediaStreamIds == null) {
            mediaStreamIds = new ArrayList<>();
            if (receiver.getRid() != null) {
                mediaStreamIds.add(receiver.getRid());
            }
        }
        mediaInfo.tokens = mediaStreamIds;
        mediaInfo.rids = receiver.getRtcpFeedback();
        mediaInfo.sources = MediaTransport.getRtpExtensions();
    }

    /**
     * The answer's receiver is the remote sender info, while its own sender starts as an empty
     * MediaStreamInfo; tokens, SSRCs, payload types and rids are taken from the section as they
     * are.
     */
    public static void copyParsedInfo(MediaInfo mediaInfo, MediaSection remoteTrack) {
        // A track answering the section gets a new id, as TrackFactory gives one made from it.
        mediaInfo.streamId = UUID.randomUUID().toString();
        mediaInfo.kind = remoteTrack.getKind();
        // Remote sendonly becomes recvonly here and vice versa, since this side describes the
        // opposite end of the stream.
        mediaInfo.direction = invertDirection(remoteTrack.getDirection());
        mediaInfo.sender = new MediaStreamInfo();
        mediaInfo.receiver = remoteTrack.getSenderInfo();
        mediaInfo.mediaId = remoteTrack.getMediaId();
        mediaInfo.tokens = remoteTrack.getTokens();
        mediaInfo.ssrcs = remoteTrack.getSsrcs();
        mediaInfo.extraCodecs = remoteTrack.getExtraCodecs();
        mediaInfo.payloadTypes = remoteTrack.getPayloadTypes();
        mediaInfo.rids = remoteTrack.getRids();
        mediaInfo.sources = MediaTransport.getRtpExtensions();
    }

    /**
     * Swaps sendonly and recvonly and keeps sendrecv and inactive; any other value is returned
     * unchanged. A null direction throws NullPointerException from the switch.
     */
    public static SdpDirection invertDirection(SdpDirection direction) {
        switch (direction) {
        case inactive:
            return SdpDirection.inactive;
        case sendrecv:
            return SdpDirection.sendrecv;
        case sendonly:
            return SdpDirection.recvonly;
        case recvonly:
            return SdpDirection.sendonly;
        }
        return direction;
    }

    /**
     * Each MediaInfo is matched to an active track by stream id, and entries with no match are
     * skipped. primaryCodec goes to setCodec and secondaryCodec to setNegotiatedCodec, on the
     * track and, for a group, on every child too.
     */
    public static void applyTrackSettings(SessionInfo session, List<Track> tracks) {
        for (MediaInfo info : session.media) {
            Track track = findTrack(tracks, info.streamId, info.getFirstToken());
            if (track != null) {
                // info.sources must be non-null here; with no extensions the track keeps whatever
                // payload map it already had.
                if (!info.sources.isEmpty()) {
                    track.setPayloadMap(info.streamsByPayload);
                }
                track.setCodec(info.primaryCodec);
                track.setNegotiatedCodec(info.secondaryCodec);
                if (track.isGroup()) {
                    for (Track child : track.getChildren()) {
                        if (!info.sources.isEmpty()) {
                            child.setPayloadMap(info.streamsByPayload);
                        }
                        child.setCodec(info.primaryCodec);
                        child.setNegotiatedCodec(info.secondaryCodec);
                    }
                }
            }
        }
    }

    /**
     * Same codec assignment as applyTrackSettings, but it touches neither the payload map nor the
     * children of a group track.
     */
    public static void applyCodecOverrides(SessionInfo session, List<Track> tracks) {
        for (MediaInfo info : session.media) {
            Track track = findTrack(tracks, info.streamId, info.getFirstToken());
            if (track != null) {
                track.setCodec(info.primaryCodec);
                track.setNegotiatedCodec(info.secondaryCodec);
            }
        }
    }

    /**
     * Returns the first track whose id equals streamId and which is not inactive, or null;
     * streamId must be non-null, since equals is called on it.
     */
    public static Track findTrack(List<Track> tracks, String streamId, String mediaStreamId) {
        for (Track track : tracks) {
            if (streamId.equals(track.getId()) && !track.isInactive()) {
                return track;
            }
        }

        return null;
    }

}
