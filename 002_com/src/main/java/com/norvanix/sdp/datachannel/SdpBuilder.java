package com.norvanix.sdp.datachannel;

import com.norvanix.media.codec.Codec2;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.routing.session.MediaType;
import com.norvanix.sdp.datachannel.SdpWriter.MediaEntry;
import com.norvanix.sdp.datachannel.SdpWriter.SdpDescription;
import com.norvanix.track.model.Track2;
import com.norvanix.transport.ice.TransportSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the SDP description of SFU session tracks, and the SDP direction rules of the sessions.
 */
public final class SdpBuilder {

    private SdpBuilder() {
    }

    /**
     * @param direction a direction attribute name as an SDP section carries it
     * @return its direction; sendrecv when the section names none
     */
    public static SdpDirection toDirection(String direction) {
        return direction == null ? SdpDirection.sendrecv : SdpDirection.valueOf(direction);
    }

    /**
     * The direction of the answering side: sendonly and recvonly swap, sendrecv and inactive stay.
     */
    public static SdpDirection invertDirection(SdpDirection direction) {
        switch (direction) {
            case sendonly:
                return SdpDirection.recvonly;
            case recvonly:
                return SdpDirection.sendonly;
            default:
                return direction;
        }
    }

    /**
     * One media entry per track, in track order, all on the one transport of the session.
     *
     * @param formats the codecs to offer (audio and video together), or null for all audio or video
     *        codecs of the context
     */
    public static SdpDescription createDescription(List<Track2> tracks, TransportSession transport, boolean rtcpMux,
            SdpWriter.Role role, List<Codec2> formats, Codecs codecs) {
        SdpDescription description = new SdpDescription();
        for (Track2 track : tracks) {
            MediaEntry entry = new MediaEntry();
            entry.id = track.getId();
            entry.type = track.getType();
            entry.mid = track.getMid();
            entry.localState = track.getLocalState();
            entry.sendParams = track.getSendParams();
            entry.receiveParams = track.getReceiveParams();
            entry.rids = new ArrayList<>();
            if (track.isComposite()) {
                // a composite track read from a peer's SDP names its layers by its sub-tracks
                List<String> rids = track.getRids() == null || track.getRids().isEmpty()
                        ? track.getSubTrackIds() : track.getRids();
                for (String rid : rids) {
                    if (rid != null) {
                        entry.rids.add(rid);
                    }
                }
            } else if (track.getLabel() != null) {
                entry.rids.add(track.getLabel());
            }
            entry.attributes = track.getAttributes();
            entry.port = transport.getStreamCount();
            entry.ufrag = transport.getUfrag();
            entry.password = transport.getPassword();
            entry.candidates = transport.getLocalCandidates();
            entry.certificate = transport.getDtlsCertificate();
            entry.role = role;
            entry.extensions = TransportSession.getRtpExtensions();
            if (track.getType() == MediaType.AUDIO) {
                entry.formats = formats != null ? ofType(formats, CodecType.AUDIO) : codecs.getAudioCodecs();
            } else if (track.getType() == MediaType.VIDEO) {
                entry.formats = formats != null ? ofType(formats, CodecType.VIDEO) : codecs.getVideoCodecs();
            }
            description.media.add(entry);
        }
        return description;
    }

    /** Gives the tracks the codecs written for them. */
    public static void addTracks(SdpDescription description, List<Track2> tracks) {
        for (MediaEntry entry : description.media) {
            Track2 track = findTrack(tracks, entry.id);
            if (track != null) {
                track.setSendCodec(entry.sendCodec);
                track.setRecvCodec(entry.recvCodec);
            }
        }
    }

    /** Gives the tracks, and the sub-tracks of a composite track, the codecs and extension ids written for them. */
    public static void applyTracks(SdpDescription description, List<Track2> tracks) {
        for (MediaEntry entry : description.media) {
            Track2 track = findTrack(tracks, entry.id);
            if (track == null) {
                continue;
            }
            List<Track2> targets = new ArrayList<>();
            targets.add(track);
            if (track.isComposite()) {
                targets.addAll(track.getSubTracks());
            }
            for (Track2 target : targets) {
                if (!entry.codecs.isEmpty()) {
                    target.setCodecs(entry.codecs);
                }
                target.setSendCodec(entry.sendCodec);
                target.setRecvCodec(entry.recvCodec);
            }
        }
    }

    private static List<Codec2> ofType(List<Codec2> formats, CodecType type) {
        List<Codec2> result = new ArrayList<>();
        for (Codec2 codec : formats) {
            if (codec.getType() == type) {
                result.add(codec);
            }
        }
        return result;
    }

    private static Track2 findTrack(List<Track2> tracks, String id) {
        for (Track2 track : tracks) {
            if (track.getId().equals(id) && !track.isInactive()) {
                return track;
            }
        }
        return null;
    }
}
