package com.norvanix.sdp.datachannel;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.routing.session.MediaType;
import com.norvanix.sdp.datachannel.SdpWriter.MediaEntry;
import com.norvanix.sdp.datachannel.SdpWriter.SdpDescription;
import com.norvanix.track.model.Track;
import com.norvanix.transport.ice.TransportSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        // valueOf throws IllegalArgumentException for any name that is not an SdpDirection
        // constant.
        return direction == null ? SdpDirection.sendrecv : SdpDirection.valueOf(direction);
    }

    /**
     * The direction of the answering side: sendonly and recvonly swap, sendrecv and inactive stay.
     */
    public static SdpDirection invertDirection(SdpDirection direction) {
        // A null direction throws NullPointerException at the switch.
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
    public static SdpDescription createDescription(List<Track> tracks, TransportSession transport, boolean rtcpMux,
            SdpWriter.Role role, List<Codec> formats, Codecs codecs) {
        SdpDescription description = new SdpDescription();
        for (Track track : tracks) {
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
                // A single track offers its label as its one rid; MediaEntry.getLabel gives it
                // back.
                entry.rids.add(track.getLabel());
            }
            entry.attributes = track.getAttributes();
            entry.port = transport.getStreamCount();
            entry.ufrag = transport.getUfrag();
            entry.password = transport.getPassword();
            entry.candidates = transport.getLocalCandidates();
            entry.certificate = transport.getDtlsCertificate();
            entry.role = role;
            // Every entry gets the same list of supported extensions; addExtensions keeps only
            // those the peer offered.
            entry.extensions = TransportSession.getRtpExtensions();
            if (track.getType() == MediaType.AUDIO) {
                entry.formats = formats != null ? ofType(formats, CodecType.AUDIO) : codecs.getAudioCodecs();
            } else if (track.getType() == MediaType.VIDEO) {
                entry.formats = formats != null ? ofType(formats, CodecType.VIDEO) : codecs.getVideoCodecs();
            }
            // Data tracks have no formats and skip the codec filter.
            if (entry.formats != null) {
                entry.formats = offered(entry.formats, track);
            }
            description.media.add(entry);
        }
        return description;
    }

    /** Gives the tracks the codecs written for them. */
    public static void addTracks(SdpDescription description, List<Track> tracks) {
        for (MediaEntry entry : description.media) {
            // Entries whose track is missing or inactive are skipped.
            Track track = findTrack(tracks, entry.id);
            if (track != null) {
                track.setSendCodec(entry.sendCodec);
                track.setRecvCodec(entry.recvCodec);
            }
        }
    }

    /** Gives the tracks, and the sub-tracks of a composite track, the codecs and extension ids written for them. */
    public static void applyTracks(SdpDescription description, List<Track> tracks) {
        for (MediaEntry entry : description.media) {
            Track track = findTrack(tracks, entry.id);
            if (track == null) {
                continue;
            }
            List<Track> targets = new ArrayList<>();
            targets.add(track);
            if (track.isComposite()) {
                targets.addAll(track.getSubTracks());
            }
            for (Track target : targets) {
                // An empty extension map keeps the track's earlier one, but the send and receive
                // codecs are always overwritten, even with null.
                if (!entry.codecs.isEmpty()) {
                    target.setCodecs(entry.codecs);
                }
                target.setSendCodec(entry.sendCodec);
                target.setRecvCodec(entry.recvCodec);
            }
        }
    }

    private static List<Codec> ofType(List<Codec> formats, CodecType type) {
        List<Codec> result = new ArrayList<>();
        for (Codec codec : formats) {
            if (codec.getType() == type) {
                result.add(codec);
            }
        }
        return result;
    }

    /**
     * A track read from a peer's SDP is answered with the codecs of the list that the peer's rtpmap
     * lines name (same name, clock rate and packetization mode), under the peer's payload type
     * numbers, in the list's order. A track forwarded from another session, which sends the codec
     * its source receives, offers only the codecs of the list that match that one. Any other track
     * keeps the list.
     */
    private static List<Codec> offered(List<Codec> formats, Track track) {
        List<String> attributes = track.getAttributes() == null ? new ArrayList<>() : track.getAttributes();
        Codec source = track.getSendCodec();
        // Any rtpmap line marks the track as read from a peer's SDP; that takes precedence over a
        // send codec.
        boolean peer = attributes.stream().anyMatch(line -> line.startsWith("rtpmap:"));
        if (!peer && source == null) {
            return formats;
        }
        List<Codec> result = new ArrayList<>();
        List<String> used = new ArrayList<>();
        for (Codec codec : formats) {
            if (!peer) {
                // source is not null here, since a track without rtpmap lines reaches this point
                // only when it has a send codec.
                if (same(codec, source.getName(), source.getSampleRate(), packetizationMode(source))) {
                    result.add(codec);
                }
                continue;
            }
            for (String line : attributes) {
                // rtpmap:<pt> <name>/<clock rate>[/<channels>]
                String[] rtpmap = line.startsWith("rtpmap:") ? line.substring("rtpmap:".length()).split("[ /]") : null;
                // Example: "rtpmap:111 opus/48000/2" splits into 111, opus, 48000 and 2. Each peer
                // payload type answers at most one codec, the first unused line that matches. A
                // non-numeric number throws NumberFormatException.
                if (rtpmap != null && rtpmap.length > 2 && !used.contains(rtpmap[0]) && same(codec, rtpmap[1],
                        Integer.parseInt(rtpmap[2]), packetizationMode(attributes, rtpmap[0]))) {
                    // Cloned so that the shared codec list keeps its own payload type.
                    Codec answered = codec.clone();
                    answered.setPt(Integer.parseInt(rtpmap[0]));
                    used.add(rtpmap[0]);
                    result.add(answered);
                    break;
                }
            }
        }
        // Codecs of the list that the peer does not name are left out, and so are peer codecs that
        // are not on the list.
        return result;
    }

    private static boolean same(Codec codec, String name, int clockRate, String packetizationMode) {
        // Names compare without case; channels are not compared.
        return codec.getName().equalsIgnoreCase(name) && codec.getSampleRate() == clockRate
                && packetizationMode(codec).equals(packetizationMode);
    }

    /** A codec's packetization-mode; 0 when its fmtp gives none (RFC 6184). */
    private static String packetizationMode(Codec codec) {
        // A codec without the parameter compares as "0", so it matches a peer fmtp that names no
        // packetization-mode.
        return Objects.toString(FmtpParams.findValue("packetization-mode", codec.getFormats()), "0");
    }

    /** The packetization-mode of the peer's fmtp line for that payload type; 0 when it gives none (RFC 6184). */
    private static String packetizationMode(List<String> attributes, String pt) {
        for (String line : attributes) {
            // The space after the payload type keeps payload type 11 from matching a line
            // "fmtp:111 ...".
            Matcher mode = Pattern.compile("fmtp:" + pt + " .*packetization-mode=(\\d+)").matcher(line);
            if (mode.find()) {
                return mode.group(1);
            }
        }
        return "0";
    }

    private static Track findTrack(List<Track> tracks, String id) {
        for (Track track : tracks) {
            // An inactive track is passed over, so a later active track with the same id can still
            // match.
            if (track.getId().equals(id) && !track.isInactive()) {
                return track;
            }
        }
        return null;
    }
}
