/*
 * Builds one JAIN SDP media section (m-line plus attributes) from an SdpBuilder.MediaInfo, taking
 * either a data-channel path or an RTP path chosen by the media kind. For audio and video, codecs
 * are sorted and written as rtpmap/fmtp lines first, with negotiated codecs used when extraCodecs
 * is set and local codecs otherwise. Feedback, simulcast, header-extension, ICE/DTLS, direction
 * and ssrc attributes follow. The caller's MediaInfo is also written back to: primaryCodec,
 * secondaryCodec and the streamsByPayload map are filled in while the section is built.
 */
package com.norvanix.sfu.sdp;

import com.norvanix.core.stream.MediaStreamInfo;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.HeaderExtension;
import com.norvanix.dtls.crypto.CertificateFingerprint;
import com.norvanix.media.sdp.IceCandidateField;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.SoftphoneFactory;
import com.norvanix.sfu.session.MediaType;
import com.google.common.base.Strings;

import gov.nist.core.NameValue;
import gov.nist.javax.sdp.fields.AttributeField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;

import org.ice4j.ice.LocalCandidate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for building rtp-mapping and codec parameters
 *
 */
public class MediaSdpBuilder {
    public static final Logger log = LoggerFactory.getLogger(MediaSdpBuilder.class);

    private static final int MAX_RIDS = 2;
    /**
     * Read when filtering negotiated codecs: a codec is skipped if the first two characters of its
     * profile-level-id, lowercased, appear here.
     */
    private ArrayList<String> excludedPrefixes = new ArrayList<>();

    /**
     * Attributes are collected in order (mid first, then codec lines) and handed on to the builder
     * that creates the m-line. APPLICATION media adds no codecs, so its formats list stays empty.
     */
    public MediaDescription buildMediaDescription(SdpBuilder.MediaInfo mediaInfo, Connection connection) throws SdpException, IOException {
        Vector<AttributeField> attributes = new Vector<>();
        Vector<String> formats = new Vector<>();

        AttributeField midAttribute = new AttributeField();
        midAttribute.setName("mid");
        midAttribute.setValue(mediaInfo.mediaId);
        attributes.add(midAttribute);

        if (!mediaInfo.kind.equals(MediaType.APPLICATION)) {
            if (mediaInfo.extraCodecs != null) {
                addNegotiatedCodecs(mediaInfo, formats, attributes);
            } else {
                addLocalCodecs(mediaInfo, formats, attributes);
            }
        }

        return buildRtpMediaDescription(mediaInfo, connection, attributes, formats);
    }

    /**
     * Passes mediaInfo.level as the port argument with one port and RTP/SAVPF. Attributes come
     * after the codec lines in this order: video rtcp-fb and simulcast, extmap, ICE/DTLS
     * transport, then direction, then an optional ssrc.
     */
    private MediaDescription buildRtpMediaDescription(SdpBuilder.MediaInfo mediaInfo, Connection connection, Vector<AttributeField> attributes, Vector<String> formats) throws SdpException, IOException {

        if (mediaInfo.kind.equals(MediaType.APPLICATION)) {
            return buildDataChannelDescription(mediaInfo, connection, attributes, formats);
        }
        MediaDescription description = SdpFactory.getInstance().createMediaDescription(mediaInfo.kind.toString().toLowerCase(), mediaInfo.level, 1, "RTP/SAVPF", formats.toArray(new String[0]));

        description.setConnection(connection);

        // Wildcard "*" feedback lines apply FIR, NACK, PLI and REMB to every video payload type.
        if (MediaType.VIDEO.equals(mediaInfo.kind)) {
            AttributeField av = new AttributeField();
            av.setName("rtcp-fb");
            av.setValue("* ccm fir");
            attributes.add(av);

            av = new AttributeField();
            av.setName("rtcp-fb");
            av.setValue("* nack");
            attributes.add(av);

            av = new AttributeField();
            av.setName("rtcp-fb");
            av.setValue("* nack pli");
            attributes.add(av);

            av = new AttributeField();
            av.setName("rtcp-fb");
            av.setValue("* goog-remb");
            attributes.add(av);

            // Each token is mirrored to the opposite direction. Tokens "h send" and "l send" give
            // rid lines "h recv" and "l recv", and the list grows "recv " → "recv h;" → "recv
            // h;l;". Only the first token sets the list's direction word.
            if (mediaInfo.tokens != null && !mediaInfo.tokens.isEmpty()) {
                AttributeField simulcast2 = new AttributeField();

                String simulcast_value_list = null;

                for (String extension : mediaInfo.tokens) {
                    AttributeField simulcast1 = new AttributeField();
                    simulcast1.setName("rid");

                    String rid = null;

                    if (extension.contains("send")) {
                        if (simulcast_value_list == null) {
                            simulcast_value_list = "recv ";
                        }

                        rid = extension.replaceAll("send", "recv");
                        String[] params = rid.split(" ");
                        simulcast_value_list += (params[0] + ";");
                    } else {
                        if (simulcast_value_list == null) {
                            simulcast_value_list = "send ";
                        }

                        rid = extension.replaceAll("recv", "send");
                        String[] params = rid.split(" ");
                        simulcast_value_list += (params[0] + ";");
                    }

                    simulcast1.setValue(rid);

                    attributes.add(simulcast1);

                }
                // Drops the trailing ";", so "recv h;l;" becomes "recv h;l".
                simulcast_value_list = simulcast_value_list.substring(0, simulcast_value_list.length() - 1);

                simulcast2.setName("simulcast");
                simulcast2.setValue(simulcast_value_list);

                attributes.add(simulcast2);
            }
        }

        addHeaderExtensions(attributes, mediaInfo);

        addTransportAttributes(
                mediaInfo,
                attributes
        );

        AttributeField direction = new AttributeField();
        // Written as a value-less flag attribute whose name is the direction's string form, e.g.
        // a=sendrecv.
        direction.setAttribute(new NameValue(mediaInfo.direction + "", "", true));
        attributes.add(direction);

        // Only directions that send media announce an ssrc line, and addSsrcAttribute may still
        // skip it via a setting.
        if (SdpDirection.sendonly.equals(mediaInfo.direction) || SdpDirection.sendrecv.equals(mediaInfo.direction)) {
            addSsrcAttribute(mediaInfo.sender, attributes);
        }

        description.setAttributes(attributes);
        return description;
    }

    /**
     * Data-channel sections keep the same ICE, fingerprint, setup and candidate lines as RTP
     * sections, but carry no rtcp-mux, rtcp, direction or ssrc lines and use a fixed sctp-port of
     * 5000.
     */
    private MediaDescription buildDataChannelDescription(SdpBuilder.MediaInfo mediaInfo, Connection connection, Vector<AttributeField> attributes, Vector<String> formats) throws SdpException, IOException {

        MediaDescription description = SdpFactory.getInstance().createMediaDescription(mediaInfo.kind.toString().toLowerCase(), mediaInfo.level, 1, "UDP/DTLS/SCTP webrtc-datachannel", formats.toArray(new String[0]));

        description.setConnection(connection);

        addHeaderExtensions(attributes, mediaInfo);

        AttributeField ice_pwd = new AttributeField();
        ice_pwd.setName("ice-pwd");
        ice_pwd.setValue(mediaInfo.iceUser);
        attributes.add(ice_pwd);

        AttributeField ice_ufrag = new AttributeField();
        ice_ufrag.setName("ice-ufrag");
        ice_ufrag.setValue(mediaInfo.icePassword);
        attributes.add(ice_ufrag);

        AttributeField finger = new AttributeField();
        finger.setName("fingerprint");
        // The value is the algorithm name, a space, then the certificate digest computed with the
        // same algorithm.
        finger.setValue("SHA-256 " + CertificateFingerprint.compute(mediaInfo.dtlsCertificate, "SHA-256"));
        attributes.add(finger);

        if (mediaInfo.actpass) {
            AttributeField setup = new AttributeField();
            setup.setName("setup");
            setup.setValue("actpass");
            attributes.add(setup);
        }

        // Each local candidate yields two candidate lines: the default one and one built with the
        // argument 2.
        for (LocalCandidate candidate : mediaInfo.localCandidates) {

            IceCandidateField candidateAttribute = new IceCandidateField(candidate);

            attributes.add(candidateAttribute);

            IceCandidateField candidateAttributeRTCP = new IceCandidateField(candidate, 2);

            attributes.add(candidateAttributeRTCP);
        }

        AttributeField endOfCandidates = new AttributeField();
        endOfCandidates.setAttribute(new NameValue("end-of-candidates", "", true));
        attributes.add(endOfCandidates);

        AttributeField sctpField = new AttributeField();
        sctpField.setName("sctp-port");
        sctpField.setValue("5000");

        attributes.add(sctpField);

        description.setAttributes(attributes);

        return description;
    }

    /**
     * Sorts extraCodecs in place, by mediaInfo.extensions when present and by default priority
     * otherwise. It then takes fmtp parameters from mediaInfo.payloadTypes keyed by payload type.
     * The list must be non-empty, because get(0) throws on an empty list.
     */
    private void addNegotiatedCodecs(SdpBuilder.MediaInfo mediaInfo, Vector<String> formats, Vector<AttributeField> attributes) throws SdpException {
        List<Codec> codecs = mediaInfo.extraCodecs;
        if (mediaInfo.extensions != null) {
            Codecs.sortByPriorityList(codecs, mediaInfo.extensions);
        } else {
            Codecs.sortByPriority(codecs);
        }

        mediaInfo.primaryCodec = codecs.get(0);
        mediaInfo.secondaryCodec = codecs.get(0);

        for (Codec codec : codecs) {
            String profileId = FmtpParams.getProfileLevelId(mediaInfo.payloadTypes.get(codec.getPt()));
            // Checks the length first so that substring(0, 2) cannot throw on a one-character
            // profile id.
            if (!Strings.isNullOrEmpty(profileId) && profileId.length() >= 2) {
                String str = profileId.substring(0, 2);
                if (excludedPrefixes.contains(str.toLowerCase())) {
                    continue;
                }
            }
            formats.add(codec.getPt() + "");
            // Only the IN role counts as incoming, which is the only case where bitrate limits are
            // added to fmtp.
            addRtpMap(codec, mediaInfo.payloadTypes.get(codec.getPt()), attributes, SdpBuilder.Direction.IN.equals(mediaInfo.role));
        }
    }

    /**
     * Sorts mediaInfo.codecs in place and uses each codec's own format parameters. An empty list
     * throws at get(0).
     */
    private void addLocalCodecs(SdpBuilder.MediaInfo mediaInfo, Vector<String> formats, Vector<AttributeField> attributes) throws SdpException {
        List<Codec> codecs = mediaInfo.codecs;
        Codecs.sortByPriority(codecs);

        mediaInfo.primaryCodec = codecs.get(0);
        mediaInfo.secondaryCodec = codecs.get(0);

        for (Codec codec : codecs) {
            formats.add(codec.getPt() + "");
            addRtpMap(codec, codec.getFormats(), attributes, SdpBuilder.Direction.IN.equals(mediaInfo.role));
        }
    }

    /**
     * Adds rtpmap and fmtp attributes for given codec
     */
    protected static void addRtpMap(Codec codec, List<FmtpParams> formatParams, Vector<AttributeField> attributes, boolean incoming) throws SdpException {
        AttributeField rtpmap = new AttributeField();
        rtpmap.setName("rtpmap");
        String value = null;
        // Opus and mpeg4-generic also carry a channel count, e.g. "111 opus/48000/2", while other
        // codecs give "96 VP8/90000". For these two, the codec's own non-empty formats replace the
        // passed formatParams.
        if (codec.getName().equalsIgnoreCase("opus") || codec.getName().equalsIgnoreCase("mpeg4-generic")) {
            value = codec.getPt() + " " + codec.getName() + "/" + codec.getSampleRate() + "/" + codec.getChannels();
            if (codec.getFormats() != null && !codec.getFormats().isEmpty()) {
                formatParams = codec.getFormats();
            }
        } else {
            value = codec.getPt() + " " + codec.getName() + "/" + codec.getSampleRate();
        }

        rtpmap.setValue(value);

        attributes.add(rtpmap);

        // The emptiness test and the joined list both read formatParams.
        if (formatParams != null && !formatParams.isEmpty()) {
            AttributeField fmtp = new AttributeField();
            fmtp.setName("fmtp");
            fmtp.setValue(codec.getPt() + " " + joinFormatParams(formatParams));
            fmtp = applyBitrateLimits(codec, fmtp, incoming);

            attributes.add(fmtp);
        } else {
            // With no parameters, an fmtp line is still added if the bitrate limits create one, as
            // they do for incoming VP8.
            AttributeField fmtp = applyBitrateLimits(codec, null, incoming);
            if (fmtp != null && !Strings.isNullOrEmpty(fmtp.getValue())) {
                attributes.add(fmtp);
            }
        }
    }

    /**
     * Adds ice and dtls-related attributes
     *
     * @param mediaInfo           additional information about media session
     * @param attributes          SDP field, where attributes must be added
     */
    protected void addTransportAttributes(SdpBuilder.MediaInfo mediaInfo,
                                          Vector<AttributeField> attributes) throws SdpException, IOException {
        // Every line after the password and ufrag depends on the MediaInfo being fully set up: the
        // certificate, the actpass flag and the candidate list must all be present.
        AttributeField ice_pwd = new AttributeField();
        ice_pwd.setName("ice-pwd");
        ice_pwd.setValue(mediaInfo.iceUser);
        attributes.add(ice_pwd);

        AttributeField ice_ufrag = new AttributeField();
        ice_ufrag.setName("ice-ufrag");
        ice_ufrag.setValue(mediaInfo.icePassword);
        attributes.add(ice_ufrag);

        AttributeField finger = new AttributeField();
        finger.setName("fingerprint");
        finger.setValue("SHA-256 " + CertificateFingerprint.compute(mediaInfo.dtlsCertificate, "SHA-256"));
        attributes.add(finger);

        if (mediaInfo.actpass) {
            AttributeField setup = new AttributeField();
            setup.setName("setup");
            setup.setValue("actpass");
            attributes.add(setup);
        }

        for (LocalCandidate candidate : mediaInfo.localCandidates) {

            IceCandidateField candidateAttribute = new IceCandidateField(candidate);

            attributes.add(candidateAttribute);

            IceCandidateField candidateAttributeRTCP = new IceCandidateField(candidate, 2);

            attributes.add(candidateAttributeRTCP);
        }

        AttributeField endOfCandidates = new AttributeField();
        endOfCandidates.setAttribute(new NameValue("end-of-candidates", "", true));
        attributes.add(endOfCandidates);

        AttributeField rtcpMux = new AttributeField();
        rtcpMux.setAttribute(new NameValue("rtcp-mux", "", true));
        attributes.add(rtcpMux);

        AttributeField rtcp = new AttributeField();
        rtcp.setName("rtcp");
        // The rtcp line reuses mediaInfo.level as its port, together with the address from
        // SoftphoneFactory.getExternalInetAddress().
        rtcp.setValue(mediaInfo.level + " IN IP4 " + SoftphoneFactory.getExternalInetAddress().getHostAddress());
        attributes.add(rtcp);

    }

    /**
     * Joins {@link FmtpParams}'s to string
     */
    protected static String joinFormatParams(List<FmtpParams> formatParams) {
        // Joins with ";" and no trailing separator, e.g. [minptime=10, useinbandfec=1] gives
        // "minptime=10;useinbandfec=1". A null list gives "" and a param with a null value
        // contributes only its name.
        if (formatParams == null) {
            return "";
        }
        StringBuffer join = new StringBuffer();
        for (int i = 0; i < formatParams.size(); i++) {
            FmtpParams param = formatParams.get(i);
            if (param.getValue() != null) {
                join.append(param.getName() + "=" + param.getValue());
            } else {
                join.append(param.getName());
            }
            if (i < formatParams.size() - 1) {
                join.append(";");
            }
        }
        return join.toString();
    }

    /**
     * Converts bps to kbps by integer division. For example, min 300000 and max 2000000 give
     * "x-google-min-bitrate=300;x-google-max-bitrate=2000". Non-positive limits are left out, and
     * if both are zero the result is "".
     */
    private static String buildBitrateParams(long min, long max) {
        String params = "";
        if (min > 0) {
            params = params + "x-google-min-bitrate=" + min / 1000;
        }
        if (max > 0) {
            if (min > 0) {
                params = params + ";";
            }
            params = params + "x-google-max-bitrate=" + max / 1000;
        }
        return params;
    }

    /**
     * Acts only for incoming media with at least one positive setting. H264 has the limits
     * appended to its existing fmtp. VP8 gets a new fmtp holding only the limits, which replaces
     * whatever was passed in. All other cases return the input fmtp unchanged, which may be null.
     */
    private static AttributeField applyBitrateLimits(Codec codec, AttributeField fmtp, boolean isIncoming) throws SdpException {
        long minBitrate = Settings.WEBRTC_SDP_MIN_BITRATE_BPS.getValue().longValue();
        long maxBitrate = Settings.WEBRTC_SDP_MAX_BITRATE_BPS.getValue().longValue();
        if (isIncoming) {
            if (minBitrate > 0 || maxBitrate > 0) {
                if (codec.getName().equals("H264") && fmtp != null) {
                    fmtp.setValue(fmtp.getValue() + ";" + buildBitrateParams(minBitrate, maxBitrate));
                } else if (codec.getName().equals("VP8")) {
                    fmtp = new AttributeField();
                    fmtp.setName("fmtp");
                    fmtp.setValue(codec.getPt() + " " + buildBitrateParams(minBitrate, maxBitrate));
                }
                return fmtp;
            }
        }
        return fmtp;
    }

    protected void addSsrcAttribute(MediaStreamInfo sender, Vector<AttributeField> attributes) throws SdpException {
        if (!Settings.REMOVE_SSRC_ATTR.getValue()) {
            AttributeField ssrc = new AttributeField();
            ssrc.setName("ssrc");
            ssrc.setValue(sender.getSsrc() + " " + "cname" + ":" + sender.getCname());
            attributes.add(ssrc);
        }
    }

    /**
     * Does nothing unless both sources and rids are set. For each source type whose URI is a
     * suffix of some rids entry, the whole matching entry becomes the extmap value and its id is
     * recorded.
     */
    protected void addHeaderExtensions(Vector<AttributeField> attributes, SdpBuilder.MediaInfo info) throws SdpException {
        if (info.sources != null && info.rids != null) {
            for (HeaderExtensionType source : info.sources) {
                if (endsWithAnyOf(HeaderExtension.getUri(source), info.rids)) {
                    AttributeField extmap = new AttributeField();
                    extmap.setName("extmap");
                    extmap.setValue(findSuffixMatch(HeaderExtension.getUri(source), info.rids));
                    attributes.add(extmap);
                    registerExtension(info, HeaderExtension.getUri(source), source);
                }
            }
        }
    }


    /**
     * True when some entry of endings ends with str, i.e. str is a suffix of that entry.
     */
    public boolean endsWithAnyOf(String str, List<String> endings) {
        for (String ending : endings) {
            if (ending.endsWith(str))
                return true;
        }

        return false;
    }

    /**
     * Returns the first entry ending with suffix, or null if none does.
     */
    public String findSuffixMatch(String suffix, List<String> extensions) {
        for (String str : extensions) {
            if (str.endsWith(suffix)) {
                return str;
            }
        }

        return null;
    }

    public void registerExtension(SdpBuilder.MediaInfo mediaInfo, String rid, HeaderExtensionType extension) {
        try {
            // Takes the first whitespace token of the matching entry; "5/sendonly <uri>" gives
            // "5/sendonly".
            String idWithDirection = findSuffixMatch(rid, mediaInfo.rids).split("\\s")[0];

            if (idWithDirection.contains("/")) // /recvonly or /sendonly
            {
                idWithDirection = idWithDirection.substring(0, idWithDirection.indexOf("/"));
            }

            Integer id = Integer.parseInt(idWithDirection);

            // Any failure, such as no match (NullPointerException) or a non-numeric id, is logged
            // and swallowed, and that extension is left unregistered.
            mediaInfo.streamsByPayload.put(id, extension);
        } catch (Exception e) {
            log.warn("Failed to negotiate extension " + rid, e);
        }
    }
}
