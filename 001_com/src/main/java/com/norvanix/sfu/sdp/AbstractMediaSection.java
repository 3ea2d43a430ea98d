/*
 * Turns one SDP media block into the lists that the MediaSection getters return. A subclass
 * constructor passes in the kind and codec config, then calls parse. Parse walks the attribute
 * lines once and fills the fields, then derives the source SSRCs and walks the m= line formats to
 * match codecs. Every getter returns the internal list or map itself, not a copy, so a caller that
 * changes one changes this section.
 */
package com.norvanix.sfu.sdp;

import com.norvanix.core.stream.MediaStreamInfo;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.sfu.session.MediaType;

import gov.nist.javax.sdp.fields.AttributeField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sdp.MediaDescription;
import javax.sdp.SdpParseException;

/**
 * One parsed m= block of a remote SDP. Besides the plain attributes it keeps the lists the SFU
 * builds tracks and its answer from: the "a=rid" values (tokens), the "a=extmap" values (rids),
 * the SSRCs and SSRC groups, the fmtp parameters by payload type and the offered codecs that the
 * local codec config also has (extra codecs, with the offer's payload types).
 */
public abstract class AbstractMediaSection implements MediaSection {
    /**
     * Formats whose rtpmap encoding matches this name, in any case, only set rtxId. They are never
     * matched against local codecs.
     */
    private static final String RTX = "rtx";

    private final MediaType kind;
    private final Codecs codecConfig;
    /**
     * Holds the attributes that none of parse's cases handles; a repeated name keeps its last
     * value. Attributes with a null value are not stored. putAttribute can add to this map after
     * parsing.
     */
    private final Map<String, String> attributes = new HashMap<>();
    private final List<String> tokens = new ArrayList<>();
    private final List<String> rids = new ArrayList<>();
    /**
     * fmtp parameters keyed by payload type. A second fmtp line for the same payload type replaces
     * the first.
     */
    private final Map<Integer, List<FmtpParams>> payloadTypes = new HashMap<>();
    private final List<Codec> extraCodecs = new ArrayList<>();
    /**
     * Kept in first-seen order because, without a SIM group, that order decides which SSRC comes
     * first in ssrcs and so which one getSenderInfo reports.
     */
    private final Map<Long, String> cnames = new LinkedHashMap<>();
    private final List<List<Long>> ssrcGroups = new ArrayList<>();
    private final List<Long> ssrcs = new ArrayList<>();
    /**
     * Stays sendrecv when the block carries no direction attribute. If several appear, the last
     * one wins.
     */
    private SdpDirection direction = SdpDirection.sendrecv;
    private String rtxId;

    protected AbstractMediaSection(MediaType kind, Codecs config) {
        this.kind = kind;
        this.codecConfig = config;
    }

    /**
     * Reads the m= block; called once by the subclass constructor.
     */
    protected void parse(MediaDescription query) throws SdpParseException {
        // Payload type to encoding text. It is only looked up by the m= line formats below, so
        // extraCodecs follows the m= line order.
        Map<Integer, String> rtpMaps = new LinkedHashMap<>();
        // If several SIM groups appear, the last one is used.
        List<Long> simulcastGroup = null;
        List<Long> retransmissions = new ArrayList<>();
        Vector<?> fields = query.getAttributes(false);
        if (fields != null) {
            for (Object item : fields) {
                AttributeField field = (AttributeField) item;
                String name = field.getName();
                String value = field.getValue();
                switch (name) {
                    case "sendrecv":
                    case "sendonly":
                    case "recvonly":
                    case "inactive":
                        // The attribute name is used directly as the SdpDirection constant name.
                        direction = SdpDirection.valueOf(name);
                        break;
                    case "rid":
                        tokens.add(value);
                        break;
                    case "extmap":
                        rids.add(value);
                        break;
                    case "rtpmap":
                        // "111 opus/48000/2" maps 111 to "opus/48000/2". A non-numeric payload
                        // type throws NumberFormatException out of parse.
                        rtpMaps.put(Integer.parseInt(firstWord(value)), afterFirstWord(value));
                        break;
                    case "fmtp":
                        payloadTypes.put(Integer.parseInt(firstWord(value)), parseFmtp(afterFirstWord(value)));
                        break;
                    case "ssrc": {
                        // "a=ssrc:<ssrc> cname:<cname>"; other source attributes only name the ssrc
                        long ssrc = Long.parseLong(firstWord(value));
                        String attribute = afterFirstWord(value);
                        // Given "1111 msid:x" then "1111 cname:abc", 1111 first maps to null and
                        // then to "abc". A later non-cname line for 1111 does not overwrite "abc".
                        // substring(6) drops the six characters "cname:".
                        if (!cnames.containsKey(ssrc) || attribute.startsWith("cname:")) {
                            cnames.put(ssrc, attribute.startsWith("cname:") ? attribute.substring(6) : null);
                        }
                        break;
                    }
                    case "ssrc-group": {
                        // "a=ssrc-group:<semantics> <ssrc> <ssrc> ..."
                        String[] parts = value.trim().split("\\s+");
                        // "FID 1111 2222" gives [1111, 2222]. The semantics word itself is not
                        // kept in ssrcGroups.
                        List<Long> group = new ArrayList<>(parts.length - 1);
                        for (int i = 1; i < parts.length; i++) {
                            group.add(Long.parseLong(parts[i]));
                        }
                        ssrcGroups.add(group);
                        if ("SIM".equals(parts[0])) {
                            simulcastGroup = group;
                        } else if ("FID".equals(parts[0]) && group.size() > 1) {
                            // Every SSRC after the first in an FID group counts as a
                            // retransmission source.
                            retransmissions.addAll(group.subList(1, group.size()));
                        }
                        break;
                    }
                    default:
                        if (value != null) {
                            attributes.put(name, value);
                        }
                        break;
                }
            }
        }
        // Example: with "SIM 1 2 3", ssrcs is [1, 2, 3]. Without a SIM group, cname sources {1, 4}
        // and "FID 1 4" give [1].
        if (simulcastGroup != null) {
            ssrcs.addAll(simulcastGroup);
        } else {
            for (Long ssrc : cnames.keySet()) {
                if (!retransmissions.contains(ssrc)) {
                    ssrcs.add(ssrc);
                }
            }
        }
        Vector<?> formats = query.getMedia().getMediaFormats(false);
        if (formats != null) {
            for (Object format : formats) {
                int pt;
                try {
                    pt = Integer.parseInt(format.toString().trim());
                } catch (NumberFormatException e) {
                    // "webrtc-datachannel" and the like name no payload type
                    continue;
                }
                String rtpMap = rtpMaps.get(pt);
                if (rtpMap == null) {
                    continue;
                }
                String[] encoding = rtpMap.split("/");
                // Only the first rtx payload type is kept, and none of them reaches extraCodecs.
                if (RTX.equalsIgnoreCase(encoding[0])) {
                    if (rtxId == null) {
                        rtxId = String.valueOf(pt);
                    }
                    continue;
                }
                // "opus/48000/2" looks up opus at 48000; the channel count is ignored. With no
                // rate part, 0 is passed and any clock rate matches.
                Codec offered = findLocalCodec(encoding[0], encoding.length > 1 ? Integer.parseInt(encoding[1]) : 0);
                if (offered != null) {
                    // The matched codec takes the offer's payload type. Offered codecs with no
                    // local match are dropped.
                    offered.setPt(pt);
                    extraCodecs.add(offered);
                }
            }
        }
    }

    /**
     * A copy of the local codec with this name and clock rate, or null if the local config has none.
     */
    private Codec findLocalCodec(String name, int sampleRate) {
        List<Codec> local;
        // Only audio and video have local lists. Any other kind returns null, so such a section
        // never gets extra codecs.
        switch (kind) {
            case AUDIO:
                local = codecConfig.getAudioCodecs();
                break;
            case VIDEO:
                local = codecConfig.getVideoCodecs();
                break;
            default:
                return null;
        }
        for (Codec codec : local) {
            // The first local codec in list order wins. Names compare without case, and a rate of
            // 0 matches any rate.
            if (codec.getName().equalsIgnoreCase(name) && (sampleRate == 0 || codec.getSampleRate() == sampleRate)) {
                // parse changes the payload type on what this returns, which is why it returns
                // clone() and not the config's own entry.
                return codec.clone();
            }
        }
        return null;
    }

    private static List<FmtpParams> parseFmtp(String parameters) {
        List<FmtpParams> result = new ArrayList<>();
        // "profile-level-id=42e01f;packetization-mode=1" yields two params. Empty pieces from ";;"
        // or a trailing ';' are skipped.
        for (String parameter : parameters.split(";")) {
            String trimmed = parameter.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            // Only the first '=' splits the pair, so "a=b=c" gives the name "a" and the value
            // "b=c". A token without '=' becomes a one-argument FmtpParams.
            int eq = trimmed.indexOf('=');
            if (eq < 0) {
                result.add(new FmtpParams(trimmed));
            } else {
                result.add(new FmtpParams(trimmed.substring(0, eq), trimmed.substring(eq + 1)));
            }
        }
        return result;
    }

    private static String firstWord(String value) {
        String trimmed = value.trim();
        // Only a plain space separates words here, not a tab. For "111 opus/48000", this gives
        // "111".
        int space = trimmed.indexOf(' ');
        return space < 0 ? trimmed : trimmed.substring(0, space);
    }

    private static String afterFirstWord(String value) {
        String trimmed = value.trim();
        int space = trimmed.indexOf(' ');
        // Returns "" when there is no space, so a bare "111" has empty parameters.
        return space < 0 ? "" : trimmed.substring(space + 1).trim();
    }

    @Override
    public MediaType getKind() {
        return kind;
    }

    @Override
    public SdpDirection getDirection() {
        return direction;
    }

    @Override
    public String getMediaId() {
        return attributes.get("mid");
    }

    @Override
    public List<String> getTokens() {
        return tokens;
    }

    @Override
    public List<Codec> getExtraCodecs() {
        return extraCodecs;
    }

    @Override
    public void putAttribute(String name, String value) {
        attributes.put(name, value);
    }

    @Override
    public Map<Integer, List<FmtpParams>> getPayloadTypes() {
        return payloadTypes;
    }

    @Override
    public List<String> getRids() {
        return rids;
    }

    @Override
    public String getFingerprint() {
        return attributes.get("fingerprint");
    }

    @Override
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * The first source the peer sends from, with its CNAME; SSRC 0 when the section names none.
     */
    @Override
    public MediaStreamInfo getSenderInfo() {
        // The first entry of ssrcs, which is the first SIM SSRC or else the first
        // non-retransmission source seen.
        MediaStreamInfo info = new MediaStreamInfo(ssrcs.isEmpty() ? 0L : ssrcs.get(0));
        // The CNAME is set only when the ssrc lines gave one for that source.
        if (!ssrcs.isEmpty() && cnames.get(ssrcs.get(0)) != null) {
            info.setCname(cnames.get(ssrcs.get(0)));
        }
        return info;
    }

    @Override
    public String getIcePassword() {
        return attributes.get("ice-pwd");
    }

    @Override
    public String getIceUfrag() {
        return attributes.get("ice-ufrag");
    }

    /**
     * The SSRCs of the simulcast group if there is one, else every source SSRC but the
     * retransmission (FID) ones.
     */
    @Override
    public List<Long> getSsrcs() {
        return ssrcs;
    }

    @Override
    public List<List<Long>> getSsrcGroups() {
        return ssrcGroups;
    }

    /**
     * Payload type of the first "rtx" format, null when none is offered.
     */
    @Override
    public String getRtxId() {
        return rtxId;
    }
}
