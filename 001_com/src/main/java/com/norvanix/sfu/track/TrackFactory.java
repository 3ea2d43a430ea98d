/*
 * Builds tracks from a parsed SDP or from SdpBuilder session info. createTrack picks AudioTrack,
 * VideoTrack or ApplicationTrack by media type. createSimulcastTrack wraps video children in a
 * GroupTrack, one child per rid, or one per SSRC when there are no rids. Tracks built from a
 * parsed SDP get a random UUID as id, the stream name as session id, and the section's ICE ufrag
 * and password as label and owner. copyTrack and copyTrackFields copy only identity fields and the
 * direction.
 */
package com.norvanix.sfu.track;

import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.core.stream.MediaStreamInfo;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.sfu.session.MediaType;
import com.norvanix.sfu.sdp.MediaSection;
import com.norvanix.sfu.sdp.SdpBuilder;
import com.norvanix.sfu.sdp.SdpConversions;
import com.norvanix.sfu.sdp.SdpParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TrackFactory {
    public static List<Track> createTracks(SdpParser parser) {
        List<Track> result = new ArrayList<>(parser.getMediaSections().size());
        for (MediaSection section : parser.getMediaSections()) {
            // A section with any tokens or more than one SSRC becomes a group. Tokens [h, l] or
            // SSRCs [1, 2] give a GroupTrack; one SSRC and no tokens give a single track.
            if (!section.getTokens().isEmpty() || section.getSsrcs().size() > 1) {
                // The tokens go in as the rid list and the sender info as the group's rtx stream
                // info; the rtx id is passed as the format id.
                result.add(TrackFactory.createSimulcastTrack(UUID.randomUUID().toString(), parser.getStreamName(), section.getIceUfrag(), section.getIcePassword(), section.getKind(), section.getMediaId(), section.getTokens(), section.getSsrcs(), section.getSenderInfo(), null, section.getRids(), SdpConversions.invertDirection(section.getDirection()), section.getRtxId()));
            } else {
                // A single track has no rid, a new empty stream info, and the sender info in its
                // rtx slot.
                result.add(TrackFactory.createTrack(UUID.randomUUID().toString(), parser.getStreamName(), section.getIceUfrag(), section.getIcePassword(), section.getKind(), section.getMediaId(), null, new MediaStreamInfo(), section.getSenderInfo(), null, section.getRids(), SdpConversions.invertDirection(section.getDirection()), section.getRtxId()));
            }
        }
        return result;
    }

    public static List<Track> createTracksFromBundle(SdpBuilder.SessionInfo sessionInfo) {
        List<Track> result = new ArrayList<>(sessionInfo.media.size());
        for (SdpBuilder.MediaInfo mediaInfo : sessionInfo.media) {
            // Only two or more tokens cause a split; a null, empty or one-token list yields a
            // single track.
            if (mediaInfo.tokens != null && mediaInfo.tokens.size() > 1) {
                List<String> tokens = mediaInfo.tokens;
                MediaStreamInfo receiver = mediaInfo.receiver;
                // A fresh list is needed because the clear() below would otherwise empty the list
                // being iterated.
                mediaInfo.tokens = new ArrayList<>();
                for (String t : tokens) {
                    mediaInfo.tokens.clear();
                    mediaInfo.tokens.add(t);
                    // Each split track gets its own new receiver info. For example, tokens [a, b,
                    // c] yield three tracks with rids a, b and c.
                    mediaInfo.receiver = new MediaStreamInfo();
                    result.add(createTrackFromInfo(mediaInfo));
                }
                // Restores the original list and receiver so the caller's mediaInfo looks
                // unchanged; an exception inside the loop would skip this restore.
                mediaInfo.tokens = tokens;
                mediaInfo.receiver = receiver;
            } else {
                result.add(createTrackFromInfo(mediaInfo));
            }
        }
        return result;
    }

    public static Track createTrackFromInfo(SdpBuilder.MediaInfo mediaInfo) {
        // The stream id becomes the track id and the first token becomes the rid; session id,
        // label, owner and format id are null.
        return createTrack(mediaInfo.streamId, null, null, null, mediaInfo.kind, mediaInfo.mediaId, mediaInfo.getFirstToken(), mediaInfo.sender, mediaInfo.receiver, mediaInfo.streamsByPayload, mediaInfo.rids, mediaInfo.direction, null);
    }

    public static Track copyTrack(Track t) {
        // A group is copied as a plain VideoTrack without children. The stream infos are new and
        // empty, and the payload map, rtcp feedback, sink, receiver, callbacks and codecs are not
        // carried over.
        return createTrack(t.getId(), t.getSessionId(), t.getLabel(), t.getOwner(), t.getMediaType(), t.getMid(), t.getRid(), new MediaStreamInfo(), new MediaStreamInfo(), null, null, t.getDirection(), t.getFormatId());
    }

    public static void copyTrackFields(Track from, Track to) {
        // Only the id, label, owner and direction are copied; the target's mid, rid and session id
        // stay as they were.
        to.setId(from.getId());
        to.setLabel(from.getLabel());
        to.setOwner(from.getOwner());
        to.setDirection(from.getDirection());
    }

    public static Track createTrack(String trackId, String mediaSessionId, String label, String owner, MediaType mediaType,
                                     String mid, String rid, MediaStreamInfo mediaStreamInfo, MediaStreamInfo rtx,
                                     Map<Integer, HeaderExtensionType> payloadToExtensions, List<String> rtcpControls,
                                     SdpDirection direction, String formatId) {

        AbstractTrack track = null;

        // Any other media type returns null; a null mediaType throws NullPointerException from the
        // switch.
        switch (mediaType) {
            case AUDIO:
                track = new AudioTrack(trackId, mediaSessionId, label, owner, mid, rid, mediaStreamInfo, rtx, payloadToExtensions, rtcpControls, direction, formatId);
                break;
            case VIDEO:
                track = new VideoTrack(trackId, mediaSessionId, label, owner, mid, rid, mediaStreamInfo, rtx, payloadToExtensions, rtcpControls, direction, formatId);
                break;
            case APPLICATION:
                // The format id is not passed on, so application tracks always start with a null
                // one.
                track = new ApplicationTrack(trackId, mediaSessionId, label, owner, mid, rid, mediaStreamInfo, rtx, payloadToExtensions, rtcpControls, direction);
                break;
            default:
                break;
        }
        return track;
    }

    public static Track createSimulcastTrack(String trackId, String mediaSessionId, String label, String owner, MediaType mediaType, String mid, List<String> rids, List<Long> ssrcs, MediaStreamInfo mediaStreamInfo, Map<Integer, HeaderExtensionType> payloadToExtensions, List<String> rtcpControls, SdpDirection direction, String formatId) {
        // Children are always VIDEO tracks that share the group's id, whatever mediaType says.
        List<Track> childTracks = new ArrayList<>();
        // When there are rids, there is one child per rid, each with an rtx info built from 0; the
        // first two branches build the same children.
        if (rids.size() > 0 && ssrcs.size() > 1) {
            for (int i = 0; i < rids.size(); i++) {
                childTracks.add(createTrack(trackId, mediaSessionId, label, owner, MediaType.VIDEO, mid, rids.get(i), new MediaStreamInfo(), new MediaStreamInfo(0L), payloadToExtensions, rtcpControls, direction, formatId));
            }
        } else if (!rids.isEmpty()) {
            for (String rid : rids) {
                childTracks.add(createTrack(trackId, mediaSessionId, label, owner, MediaType.VIDEO, mid, rid, new MediaStreamInfo(), new MediaStreamInfo(0L), payloadToExtensions, rtcpControls, direction, formatId));
            }
        } else if (ssrcs.size() > 1) {
            for (Long ssrc : ssrcs) {
                childTracks.add(createTrack(trackId, mediaSessionId, label, owner, MediaType.VIDEO, mid, null, new MediaStreamInfo(), new MediaStreamInfo(ssrc.longValue()), payloadToExtensions, rtcpControls, direction, formatId));
            }
        }
        // The group gets no rid, a new stream info of its own and the given one as its rtx stream info, as a single track does.
        return new GroupTrack(trackId, mediaSessionId, label, owner, mid, null, new MediaStreamInfo(), mediaStreamInfo, payloadToExtensions, rtcpControls, direction, childTracks, formatId);
    }
}
