/*
 * Turns parsed SDP into Track objects and copies tracks. Sessions and descriptions are walked one
 * media section or entry at a time, and every track is built by newTrack, which picks the subclass
 * from the media type. A session section with rids or several SSRCs becomes a GroupTrack through
 * createGroupTrack, while a description entry with several rids is split into one plain track per
 * rid.
 */
package com.norvanix.track.model;

import com.norvanix.routing.session.MediaType;
import com.norvanix.sdp.datachannel.SdpBuilder;
import com.norvanix.sdp.datachannel.SdpMedia;
import com.norvanix.core.track.sdp.SdpSession;
import com.norvanix.sdp.datachannel.SdpWriter;
import com.norvanix.sdp.datachannel.SdpWriter.MediaEntry;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.stream.RtpSsrcInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TrackFactory {
    /**
     * Each section gets a fresh random UUID as id and an empty send RtpSsrcInfo; receive
     * parameters come from the section's SSRC info, and codecs start null.
     */
    public static List<Track> createTracksFromSession(SdpSession s) {
        List<Track> tracks = new ArrayList<>(s.getMedia().size());
        for (SdpMedia m : s.getMedia()) {
            // Example: no rids and one SSRC gives a plain track with no label; no rids and two
            // SSRCs, or any rid at all, gives a group track.
            if (m.getRids().isEmpty() && m.getSsrcs().size() <= 1) {
                Track track = newTrack(UUID.randomUUID().toString(), s.getMediaSessionId(),
                        m.getSsrc(), m.getStreamId(), m.getMediaType(), m.getMid(), null, new RtpSsrcInfo(),
                        m.getSsrcInfo(), null, m.getAttributes(), SdpBuilder.toDirection(m.getDirection()));
                tracks.add(track);
            } else {
                Track track = createGroupTrack(UUID.randomUUID().toString(), s.getMediaSessionId(), m.getSsrc(),
                        m.getStreamId(), m.getMediaType(), m.getMid(), m.getRids(), m.getSsrcs(), m.getSsrcInfo(), null,
                        m.getAttributes(), SdpBuilder.toDirection(m.getDirection()));
                tracks.add(track);
            }
        }
        return tracks;
    }

    public static List<Track> createTracksFromDescription(SdpWriter.SdpDescription mediaDescription) {
        List<MediaEntry> tl = mediaDescription.media;
        List<Track> tracks = new ArrayList<>(tl.size());
        for (MediaEntry me : tl) {
            if (me.rids != null && me.rids.size() > 1) {
                List<String> ridsCopy = me.rids;
                RtpSsrcInfo receiveParams = me.receiveParams;
                // The entry itself is rewritten for each rid so that createTrack, which reads only
                // the entry, sees one rid and a fresh receive RtpSsrcInfo; no other code may read
                // the entry while this loop runs.
                me.rids = new ArrayList<>();
                for (String rid : ridsCopy) {
                    me.rids.clear();
                    me.rids.add(rid);
                    me.receiveParams = new RtpSsrcInfo();
                    tracks.add(createTrack(me));
                }
                // Puts back the saved list and receive parameters, so the caller's entry looks
                // unchanged afterwards. Example: rids [h, l] yields two tracks sharing the entry's
                // id, send parameters and codecs.
                me.rids = ridsCopy;
                me.receiveParams = receiveParams;
            } else {
                tracks.add(createTrack(me));
            }
        }
        return tracks;
    }

    /**
     * Keeps identifiers, type, label and local state, but gives new empty send and receive
     * parameters and null codecs and attributes; sinks, stats, rids and enabled state are not
     * carried over, and a GroupTrack source comes back as a plain VideoTrack.
     */
    public static Track copyTrack(Track source) {
        return newTrack(source.getId(), source.getMediaSessionId(), source.getSsrc(),
                source.getStreamId(), source.getType(), source.getMid(), source.getLabel(),
                new RtpSsrcInfo(), new RtpSsrcInfo(), null, null, source.getLocalState());
    }

    /**
     * Copies only id, SSRC, stream id and local state onto an existing track; the deactivated flag
     * is not copied, so isInactive on the target can differ from the source.
     */
    public static void copyTrackState(Track source, Track target) {
        target.setId(source.getId());
        target.setSsrc(source.getSsrc());
        target.setStreamId(source.getStreamId());
        target.setLocalState(source.getLocalState());
    }

    public static Track createTrack(MediaEntry me) {
        return newTrack(me.id, null, null, null, me.type, me.mid, me.getLabel(), me.sendParams,
                me.receiveParams, me.codecs, me.attributes, me.localState);
    }

    public static Track newTrack(String id, String mediaSessionId, String ssrc, String streamId, MediaType type, String mid,
                                 String label, RtpSsrcInfo sendParams, RtpSsrcInfo receiveParams,
                                 Map<Integer, HeaderExtensionType> codecs, List<String> attributes, SdpDirection localState) {
        AbstractTrack track = null;
        // A null type throws NullPointerException from the switch; a type with no case here
        // returns null.
        switch (type) {
            case AUDIO:
                track = new AudioTrack(id, mediaSessionId, ssrc, streamId, mid, label, sendParams,
                        receiveParams, codecs, attributes, localState);
                break;
            case VIDEO:
                track = new VideoTrack(id, mediaSessionId, ssrc, streamId, mid, label, sendParams,
                        receiveParams, codecs, attributes, localState);
                break;
            case DATA:
                track = new DataTrack(id, mediaSessionId, ssrc, streamId, mid, label, sendParams,
                        receiveParams, codecs, attributes, localState);
                break;
        }
        return track;
    }


    public static Track createGroupTrack(String id, String mediaSessionId, String ssrc, String streamId,
                                         MediaType mediaType, String mid, List<String> rids,
                                         List<Long> ssrcs, RtpSsrcInfo receiveParams, Map<Integer, HeaderExtensionType> codecs,
                                         List<String> attributes, SdpDirection localState) {
        List<Track> tracks = new ArrayList<>();
        // Whenever rids exist, each rid becomes a VIDEO sub-track labelled with it and given a
        // receive RtpSsrcInfo built from 0L; GroupTrack keys them by label, so duplicate rids
        // collapse into one.
        if (rids.size() > 0 && ssrcs.size() > 1) {
            for (int i = 0; i < rids.size(); i++) {
                Track subTrack = newTrack(id, mediaSessionId, ssrc, streamId, MediaType.VIDEO, mid,
                        rids.get(i), new RtpSsrcInfo(), new RtpSsrcInfo(0L), codecs, attributes, localState);
                tracks.add(subTrack);
            }
        } else if (!rids.isEmpty()) {
            for (String rid : rids) {
                Track subTrack = newTrack(id, mediaSessionId, ssrc, streamId, MediaType.VIDEO, mid,
                        rid, new RtpSsrcInfo(), new RtpSsrcInfo(0L), codecs, attributes, localState);
                tracks.add(subTrack);
            }
        } else if (ssrcs.size() > 1) {
            for (Long ssrc_ : ssrcs) {
                Track subTrack = newTrack(id, mediaSessionId, ssrc, streamId, MediaType.VIDEO, mid,
                        null, new RtpSsrcInfo(), new RtpSsrcInfo(ssrc_), codecs, attributes, localState);
                tracks.add(subTrack);
            }
        }
        // The group has no label and an empty send RtpSsrcInfo; with neither rids nor several
        // SSRCs it holds no sub-tracks.
        return new GroupTrack(id, mediaSessionId, ssrc, streamId, mid, null, new RtpSsrcInfo(), receiveParams, codecs,
                attributes, localState, tracks);
    }

}
