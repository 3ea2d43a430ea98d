/*
 * Builds SDP attribute lists and media descriptions for media streams. Subclasses implement
 * createMediaDescription2 for one m= section and call the shared helpers here. Each helper appends
 * to, or prunes, a caller-owned Vector of AttributeField in place. Codec helpers emit rtpmap and
 * fmtp lines, optionally extended with bitrate limits read from Settings. The ICE helper emits
 * credentials, a DTLS fingerprint or SDES crypto line, candidates and rtcp lines, and other
 * helpers add mid, ssrc, extmap and direction lines or build an inactive section. Several instance
 * helpers also write back into the shared MediaStreamSession, recording the SDP direction or
 * clearing its ICE stream, so they need a non-null session.
 */
package com.norvanix.media.sdp2;

import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.dtls.CertificateHelper;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.DynamicCodec;
import com.norvanix.media.sdp.IceCandidateField;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.sdp.SdpMediaInfo;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaStreamSession;
import com.norvanix.media.session2.DescriptionConfig;
import com.norvanix.rtp.HeaderExtension;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.SoftphoneFactory;
import com.google.common.base.Strings;

import gov.nist.core.NameValue;
import gov.nist.javax.sdp.fields.AttributeField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SdpParseException;

import org.ice4j.ice.Agent;
import org.ice4j.ice.Candidate;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSdpBuilder {
    /**
     * Shared by the static and instance helpers alike, so static codec writers can log without a
     * builder instance.
     */
    protected static Logger logger = LoggerFactory.getLogger("_com.norvanix.media.sdp.SdpFactory");
    /**
     * Stream whose ports, crypto attribute, mid, ICE stream and SDP state the instance helpers
     * read and update; it stays null when the no-argument constructor is used.
     */
    protected MediaStreamSession mediaStream;
    protected Codecs codecs;

    protected BaseSdpBuilder() {
    }

    public BaseSdpBuilder(MediaStreamSession mediaStream, Codecs codecs) {
        this.mediaStream = mediaStream;
        this.codecs = codecs;
        // Checked only when assertions are enabled, and only after the field has already been
        // assigned.
        assert codecs != null;
    }

    public abstract MediaDescription createMediaDescription2(SdpMediaInfo mediaInfo, Connection connection, DescriptionConfig session, RtpSsrcInfo ssrcInfo, boolean rtcpMux, List<HeaderExtensionType> supportedExtensions, int index) throws SdpException, IOException;

    /**
     * Writes rtpmap and encoding parameters of an audio/video codec.
     *
     */
    public static void writeRtpMap(Codec codec, Vector<AttributeField> attributes) throws SdpException {
        // Uses the codec's own format parameters as the remote formats and never adds bitrate
        // limits.
        writeRtpMapAndFormats(codec, codec.getFormats(), attributes, false);
    }

    /**
     * Writes rtpmap and encoding parameters of an audio/video codec.
     *
     */
    protected static void writeRtpMapAndFormats(Codec codec, List<FmtpParams> remoteFormats, Vector<AttributeField> attributes) throws SdpException {
        writeRtpMapAndFormats(codec, remoteFormats, attributes, false);
    }

    /**
     * Writes rtpmap and encoding parameters of an audio/video codec.
     *
     */
    protected static void writeRtpMapAndFormats(Codec codec, List<FmtpParams> remoteFormats, Vector<AttributeField> attributes, boolean withBandwidth) throws SdpException {
        if (logger.isDebugEnabled()) {
            logger.info("writeRtpMapAndFormats: codec=" + codec + " remoteFormats=" + remoteFormats);
        }
        AttributeField attribute = new AttributeField();
        attribute.setName("rtpmap");
        String value;
        // Only opus and mpeg4-generic carry a channel count, e.g. "111 opus/48000/2"; every other
        // codec gets the two-part form, e.g. "96 VP8/90000".
        if (codec.getName().equalsIgnoreCase("opus") || codec.getName().equalsIgnoreCase("mpeg4-generic")) {
            value = codec.getPt() + " " + codec.getName() + "/" + codec.getSampleRate() + "/" + codec.getChannels();
        } else {
            value = codec.getPt() + " " + codec.getName() + "/" + codec.getSampleRate();
        }
        // For these two codecs, their own non-empty formats replace whatever remote formats the
        // caller passed.
        if ((codec.getName().equalsIgnoreCase("opus") || codec.getName().equalsIgnoreCase("mpeg4-generic")) && codec.getFormats() != null && !codec.getFormats().isEmpty()) {
            remoteFormats = codec.getFormats();
        }
        attribute.setValue(value);
        attributes.add(attribute);
        // An fmtp line needs both a non-null remoteFormats and a non-empty list of the codec's own
        // formats; otherwise only a bitrate-only fmtp can be produced below.
        if (remoteFormats != null && !codec.getFormats().isEmpty()) {
            attribute = new AttributeField();
            attribute.setName("fmtp");
            value = codec.getPt() + " " + encodeFormats(remoteFormats);
            attribute.setValue(value);
            // For H264 this appends bitrate parameters to the encoded formats; for VP8 the formats
            // line is replaced by a new fmtp holding only the bitrate parameters.
            attribute = applyBitrateLimits(codec, attribute, withBandwidth);
            attributes.add(attribute);
        } else {
            // With no fmtp to extend, only VP8 with active limits yields a non-null attribute;
            // H264 and other codecs get nothing.
            attribute = applyBitrateLimits(codec, null, withBandwidth);
            if (attribute != null) {
                if (!Strings.isNullOrEmpty(attribute.getValue())) {
                    attributes.add(attribute);
                }
            }
        }
    }

    public static void collectCodecs(List<Codec> codecs, MediaStreamSession mediaStream) {
        List<Codec> supportedCodecs = new ArrayList<Codec>();
        // A published stream advertises only the codec already in use; otherwise every codec the
        // media processor offers is a candidate.
        if (mediaStream.getMediaSession().getStream() != null && mediaStream.getMediaSession().getStream().isPublished()) {
            supportedCodecs.add(mediaStream.getCurrentCodec());
        } else {
            supportedCodecs.addAll(mediaStream.getMediaProcessor().getCodecs());
        }
        // The result reaches the caller only through the codecs list passed in, since nothing is
        // returned.
        Codecs.sortByPriorityList(codecs, supportedCodecs);
    }

    /**
     * Drops the rtpmap and fmtp lines of one payload type, removing through the iterator so the
     * Vector is not modified behind the loop.
     */
    protected void removeAttributesByPt(Vector<AttributeField> attributes, String pt) throws SdpParseException {
        if (logger.isDebugEnabled())
            logger.debug("removeAttributeByPt pt: " + pt + " attributes: " + attributes);
        Iterator<AttributeField> iterator = attributes.iterator();
        while (iterator.hasNext()) {
            AttributeField attribute = iterator.next();
            if (matchesAttribute(pt, attribute, "rtpmap") || matchesAttribute(pt, attribute, "fmtp")) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Removing attribute name: " + attribute.getName() + " value: " + attribute.getValue());
                }
                iterator.remove();
            }
        }
    }

    private boolean matchesAttribute(String pt, AttributeField attribute, String attrName) throws SdpParseException {
        // The trailing space keeps pt "96" from matching a value such as "960 ...".
        return attribute.getName().equalsIgnoreCase(attrName) && attribute.getValue().startsWith(pt + " ");
    }


    /**
     * Emits attributes in a fixed order: ice-pwd and ice-ufrag, then either DTLS fingerprint (plus
     * setup on the first stream) or an SDES crypto line, then candidates and end-of-candidates.
     * The rtcp-mux and rtcp lines follow even when the session has no agent.
     */
    protected void addIceAttributes(boolean rtcpMux, Vector<AttributeField> attributes, MediaSession mediaSession, String streamName, boolean isFirstStream, int direction) throws SdpException, IOException {
        AttributeField attribute;
        Agent agent = mediaSession.getAgent();
        if (logger.isDebugEnabled())
            logger.debug("agent: " + agent);
        if (agent != null) {
            attribute = new AttributeField();
            attribute.setName("ice-pwd");
            attribute.setValue(agent.getLocalPassword());
            attributes.add(attribute);
            attribute = new AttributeField();
            attribute.setName("ice-ufrag");
            attribute.setValue(agent.getLocalUfrag());
            attributes.add(attribute);

            if (mediaSession.getMediaClient().getMediaConfig().isUseDTLS()) {
                try {
                    attribute = new AttributeField();
                    attribute.setName("fingerprint");
                    String algorithm = "SHA-256";
                    // If this throws, the catch below logs the error and the section goes out with
                    // neither a fingerprint nor a setup line.
                    String fprint = CertificateHelper.computeFingerprint(algorithm, null);
                    attribute.setValue(algorithm + " " + fprint);
                    attributes.add(attribute);

                    // Only the first stream announces actpass, which leaves the DTLS role open for
                    // the answerer.
                    if (isFirstStream) {
                        attribute = new AttributeField();
                        attribute.setName("setup");
                        attribute.setValue("actpass");
                        attributes.add(attribute);
                    }
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            } else {
                attribute = new AttributeField();
                attribute.setName("crypto");
                attribute.setValue(mediaStream.getOutCryptoAttribute().encode());
                attributes.add(attribute);
            }

            // With bundling, all sections share one ICE stream named "bundle" instead of one
            // stream per name.
            IceMediaStream stream = mediaSession.getOrCreateStream(mediaSession.isBundle() ? "bundle" : streamName, rtcpMux, direction);
            for (Component component : stream.getComponents()) {
                for (Candidate candidate : component.getLocalCandidates()) {
                    attributes.add(new IceCandidateField(candidate));
                    // With rtcp-mux, each local candidate is also written a second time through
                    // the two-argument constructor with 2.
                    if (rtcpMux) attributes.add(new IceCandidateField(candidate, 2));
                }
            }
            attribute = new AttributeField();
            // The true flag makes this a value-less flag attribute.
            attribute.setAttribute(new NameValue("end-of-candidates", "", true));
            attributes.add(attribute);

        }
        if (rtcpMux) {
            attribute = new AttributeField();
            attribute.setAttribute(new NameValue("rtcp-mux", "", true));
            attributes.add(attribute);
            attribute = new AttributeField();
            attribute.setName("rtcp");
            // Under rtcp-mux, RTCP shares the RTP port, e.g. port 5000 gives "5000 IN IP4
            // <external address>".
            attribute.setValue(mediaStream.getLocalPort() + " IN IP4 " + SoftphoneFactory.getExternalInetAddress().getHostAddress());
            attributes.add(attribute);
        } else {
            attribute = new AttributeField();
            attribute.setName("rtcp");
            // Without mux, RTCP uses the next port, e.g. local port 5000 gives "5001 IN IP4
            // <external address>".
            attribute.setValue(mediaStream.getLocalPort() + 1 + " IN IP4 " + SoftphoneFactory.getExternalInetAddress().getHostAddress());
            attributes.add(attribute);
        }
    }

    protected void addStateAttribute(DescriptionConfig session, Vector<AttributeField> attributes) {
        AttributeField attribute = new AttributeField();
        attribute.setAttribute(new NameValue(session.getSdpState() + "", "", true));
        attributes.add(attribute);
        // Records the direction just offered on the stream, so the stream state matches the
        // written SDP.
        mediaStream.setSdpState(session.getSdpState());
    }

    protected void addSsrcAttribute(RtpSsrcInfo ssrcInfo, Vector<AttributeField> attributes) throws SdpException {
        // The global setting wins; only when it is unset (null) does the client config property
        // decide, defaulting to keeping the line.
        Boolean removeSsrcAttr = Settings.REMOVE_SSRC_ATTR.getValue();
        if (removeSsrcAttr == null) {
            removeSsrcAttr = mediaStream.getMediaClient().getMediaConfig().getClientConfig().getBooleanProperty("remove_ssrc_attr", false);
        }
        if (!removeSsrcAttr) {
            AttributeField attribute = new AttributeField();
            attribute.setName("ssrc");
            // Written as e.g. "12345 cname:abc" from the supplied ssrc info.
            attribute.setValue(ssrcInfo.getSsrc() + " cname:" + ssrcInfo.getCname());
            attributes.add(attribute);
        }
    }

    /**
     * Adds remotely offered codecs as payload types plus rtpmap lines, and returns the codecs that
     * were held back. When outside codecs are disallowed, nothing is written and the returned list
     * is empty.
     */
    protected List<DynamicCodec> addOutsideCodecs(List<DynamicCodec> outsideCodecs, Vector<String> types, Vector<AttributeField> attributes, boolean withRtx) throws SdpException {
        if (logger.isDebugEnabled()) {
            logger.debug("addOutsideCodecs  rtpAvpTypes: " + types + " attributes: " + attributes);
        }
        logger.info("Outside codecs: " + outsideCodecs);
        List<DynamicCodec> result = new LinkedList<DynamicCodec>();
        if (Settings.ALLOW_OUTSIDE_CODECS.getValue()) {
            for (DynamicCodec codec : outsideCodecs) {
                // Comfort noise is not written when withRtx is set, but returned to the caller
                if ("CN".equalsIgnoreCase(codec.getName()) && withRtx) {
                    result.add(codec);
                } else {
                    types.add(codec.getPt() + "");
                    addRtpMapAttribute(attributes, codec);
                }
            }
        }
        return result;
    }

    protected void removeUnmatchedCodecs(SdpMediaInfo mInfo, List<DynamicCodec> matchCodecs) {
        if (mInfo != null) {
            // Compares with contains, so the codecs' equals decides what counts as a match.
            for (DynamicCodec codec : mInfo.getDynamicCodecs()) {
                if (!matchCodecs.contains(codec)) mInfo.removeCodec(codec);
            }
        }
    }

    protected void addRtpMapAttribute(Vector<AttributeField> attributes, Codec codec) throws SdpException {
        AttributeField attribute = new AttributeField();
        attribute.setName("rtpmap");
        String value = codec.getPt() + " " + codec.getName() + "/" + codec.getSampleRate();
        // Unlike writeRtpMapAndFormats, any codec with a non-null channel count gets it appended,
        // e.g. "97 L16/8000/2".
        if (codec.getChannels() != null) {
            value += "/" + codec.getChannels();
        }
        attribute.setValue(value);
        attributes.add(attribute);
    }

    /**
     * Encodes format parameters as name=value pairs separated by semicolons.
     *
     * @return encoded parameters or an empty string if formats is <code>null</code>
     */
    protected static String encodeFormats(List<FmtpParams> formats) {
        if (logger.isDebugEnabled()) {
            logger.info("encodeFormats: " + formats);
        }
        // An empty list also gives an empty string, because the loop never runs.
        if (formats == null) return "";
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < formats.size(); i++) {
            FmtpParams format = formats.get(i);
            if (format.getValue() != null) {
                // E.g. [(profile-level-id,42e01f),(packetization-mode,1)] becomes
                // "profile-level-id=42e01f;packetization-mode=1"; a null value writes the bare
                // name.
                buffer.append(format.getName() + "=" + format.getValue());
            } else {
                buffer.append(format.getName());
            }
            if (i < formats.size() - 1) buffer.append(";");
        }
        return buffer.toString();
    }

    /**
     * Converts bps to whole kbps by integer division and skips non-positive limits, e.g. min
     * 300000 and max 2000000 give "x-google-min-bitrate=300;x-google-max-bitrate=2000", and min 0
     * gives just "x-google-max-bitrate=2000".
     */
    private static String buildBitrateParams(long minBitrate, long maxBitrate) {
        String bitrateParams = "";
        if (minBitrate > 0) {
            bitrateParams += "x-google-min-bitrate=" + (minBitrate / 1000);
        }
        if (maxBitrate > 0) {
            if (minBitrate > 0) {
                bitrateParams += ";";
            }
            bitrateParams += "x-google-max-bitrate=" + (maxBitrate / 1000);
        }
        return bitrateParams;
    }

    private static AttributeField applyBitrateLimits(Codec codec, AttributeField attribute, boolean withBandwidth) throws SdpException {
        Long minBitrate = Settings.WEBRTC_SDP_MIN_BITRATE_BPS.getValue();
        Long maxBitrate = Settings.WEBRTC_SDP_MAX_BITRATE_BPS.getValue();
        // Leaves the attribute unchanged unless bandwidth was requested and at least one limit is
        // positive.
        if (!withBandwidth || minBitrate <= 0 && maxBitrate <= 0) return attribute;

        if (codec.getName().equals("H264") && attribute != null) {
            // H264 extends the existing fmtp value; with no fmtp attribute present nothing is
            // added.
            attribute.setValue(attribute.getValue() + ";" + buildBitrateParams(minBitrate, maxBitrate));
        } else if (codec.getName().equals("VP8")) {
            // VP8 always gets a fresh fmtp with only the bitrate parameters, discarding any
            // attribute passed in; codecs other than H264 and VP8 fall through unchanged.
            attribute = new AttributeField();
            attribute.setName("fmtp");
            attribute.setValue(codec.getPt() + " " + buildBitrateParams(minBitrate, maxBitrate));
        }
        return attribute;
    }

    protected MediaDescription createInactiveMediaDescription(Vector<AttributeField> attributes, Vector<String> fmt, String type) throws SdpException {
        MediaDescription md = SdpFactory.getInstance().createMediaDescription(type, 0, 1, isRtcSession() ? "RTP/SAVPF" : "RTP/AVP", fmt.toArray(new String[0]));
        md.setConnection(SdpFactory.getInstance().createConnection("0.0.0.0"));

        AttributeField attr = new AttributeField();
        attr.setAttribute(new NameValue(SdpDirection.inactive + "", "", true));
        attributes.add(attr);
        md.setAttributes(attributes);

        Agent agent = mediaStream.getMediaSession().getAgent();
        if (agent != null) {
            // The ICE stream is looked up by the media type name, and removed so that no
            // connectivity checks run for the disabled section.
            IceMediaStream iStream = agent.getStream(type);
            if (iStream != null) {
                agent.removeStream(iStream);
                mediaStream.setIceMediaStream(null);
            }
        }

        // Keeps the stream state consistent with the inactive direction written above.
        mediaStream.setSdpState(SdpDirection.inactive);

        return md;
    }

    protected boolean isRtcSession() {
        return mediaStream.getMediaSession().isRtc();
    }

    protected void addMidAttribute(Vector<AttributeField> attributes) throws SdpException {
        // The media processor's mid takes precedence over the stream identification
        AttributeField attribute = new AttributeField();
        String mid;
        // Falls back to the stream identification when there is no processor or its mid is null or
        // empty.
        if (mediaStream.getMediaProcessor() == null || Strings.isNullOrEmpty(mediaStream.getMediaProcessor().getMid())) {
            mid = mediaStream.getMediaStreamIdentification();
        } else {
            mid = mediaStream.getMediaProcessor().getMid();
        }
        attribute.setName("mid");
        attribute.setValue(mid);
        attributes.add(attribute);
    }

    /**
     * Add a=extmap attribute to SDP attributes
     */
    protected void addExtmapAttributes(Vector<AttributeField> attributes, SdpMediaInfo mediaInfo, List<HeaderExtensionType> supportedExtensions) throws SdpException {
        if (supportedExtensions != null) {
            for (HeaderExtensionType type : supportedExtensions) {
                // With a remote description, only extensions it also lists are echoed, using the
                // remote's extmap value, and each is registered on mediaInfo. Without one, every
                // supported extension is offered with its default SDP value.
                if (mediaInfo != null) {
                    if (mediaInfo.hasExtmap(HeaderExtension.getUri(type))) {
                        AttributeField attribute = new AttributeField();
                        attribute.setName("extmap");
                        attribute.setValue(mediaInfo.getExtmap(HeaderExtension.getUri(type)));
                        attributes.add(attribute);
                        mediaInfo.putExtension(HeaderExtension.getUri(type), type);
                    }
                } else {
                    AttributeField attribute = new AttributeField();
                    attribute.setName("extmap");
                    attribute.setValue(HeaderExtension.getSdpUri(type));
                    attributes.add(attribute);
                }
            }
        }
    }

}
