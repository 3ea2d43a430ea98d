/*
 * Builds a javax.sdp SessionDescription for a server-side WebRTC session from an SdpDescription
 * whose MediaEntry list the caller fills. write sets the session-level origin, connection,
 * optional bandwidth, msid-semantic and BUNDLE group lines, then calls writeMedia for each entry
 * in list order, so the m= sections follow the BUNDLE mid order. writeMedia builds either an SCTP
 * data-channel section or an RTP section, and each section shares the session connection. For RTP
 * entries it also writes negotiated values back into the entry (sendCodec, recvCodec and the
 * codecs extmap map), so those fields are filled only after write returns.
 */
package com.norvanix.sdp.datachannel;

import com.norvanix.dtls.CertificateHelper;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.media.sdp.IceCandidateField;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.routing.session.MediaType;
import com.norvanix.rtp.HeaderExtension;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.SoftphoneFactory;

import gov.nist.core.NameValue;
import gov.nist.javax.sdp.fields.AttributeField;
import gov.nist.javax.sdp.fields.BandwidthField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;

import org.bouncycastle.tls.crypto.TlsCertificate;
import org.ice4j.ice.LocalCandidate;

/**
 * Writes the SDP of an SFU session from its description: one bundled m= section per media entry.
 */
public class SdpWriter {

    /** Which side of the session the description is written for. */
    public enum Role {
        IN, OUT
    }

    /** Data for one m= section, set by {@link SdpBuilder}; the negotiated values are set by the writer. */
    public static class MediaEntry {
        public String id;
        public MediaType type;
        public String mid;
        /**
         * A null state is written as sendrecv; this value also decides whether an ssrc line is
         * written and which simulcast side is used.
         */
        public SdpDirection localState;
        public RtpSsrcInfo sendParams;
        public RtpSsrcInfo receiveParams;
        /**
         * Two or more rids on a video entry produce rid and simulcast lines; exactly one only sets
         * the label.
         */
        public List<String> rids;
        /** The attribute lines of the track, e.g. "extmap:3 urn:..." as the peer wrote them. */
        public List<String> attributes;
        public int port;
        public String ufrag;
        public String password;
        public List<LocalCandidate> candidates;
        public TlsCertificate certificate;
        public Role role;
        /**
         * Codecs in preference order; a null list is treated as empty.
         */
        public List<Codec> formats;
        /**
         * Supported extension types; each is answered only if a peer extmap line ends with its
         * URI.
         */
        public List<HeaderExtensionType> extensions;
        /** Negotiated header extensions by extmap id. */
        public Map<Integer, HeaderExtensionType> codecs = new HashMap<>();
        public Codec sendCodec;
        public Codec recvCodec;

        /** The rid this entry stands for when it names exactly one, else null. */
        public String getLabel() {
            // For example, ["h"] gives "h", while ["h","l"], an empty list or null give null.
            return rids != null && rids.size() == 1 ? rids.get(0) : null;
        }
    }

    public static class SdpDescription {
        public boolean offer;
        public List<MediaEntry> media = new ArrayList<>();
        /** The msid stream id shared by all tracks of the description. */
        public String streamId = UUID.randomUUID().toString();
    }

    /**
     * An empty media list gives a group line of just "BUNDLE" and no m= sections; IOException can
     * come from the fingerprint computation.
     */
    public SessionDescription write(SdpDescription description) throws SdpException, IOException {
        SdpFactory factory = SdpFactory.getInstance();
        String address = SoftphoneFactory.getExternalInetAddress().getHostAddress();
        SessionDescription sdp = factory.createSessionDescription();
        sdp.setVersion(factory.createVersion(0));
        // The session id is 0 and the origin version is the current time in milliseconds, so each
        // call stamps a new version.
        sdp.setOrigin(factory.createOrigin("MediaServer", 0L, System.currentTimeMillis(), "IN", "IP4", address));
        sdp.setSessionName(factory.createSessionName(Settings.USER_AGENT.getValue()));
        Connection connection = factory.createConnection(address);
        sdp.setConnection(connection);
        Vector<Object> times = new Vector<>();
        times.add(factory.createTime());
        sdp.setTimeDescriptions(times);
        int bandwidth = Settings.WEBRTC_SDP_BANDWIDTH_BPS.getValue();
        // A setting of zero or below writes no b= lines.
        if (bandwidth > 0) {
            // AS is given in kbps, TIAS in bps
            Vector<Object> bandwidths = new Vector<>();
            // Integer division: 1,500,000 bps gives AS:1500 and TIAS:1500000, while 999 bps gives
            // AS:0.
            bandwidths.add(bandwidthField("AS", bandwidth / 1000));
            bandwidths.add(bandwidthField("TIAS", bandwidth));
            sdp.setBandwidths(bandwidths);
        }

        Vector<Object> attributes = new Vector<>();
        attributes.add(attribute("msid-semantic", "WMS " + description.streamId));
        StringBuilder bundle = new StringBuilder("BUNDLE");
        // For mids "0" and "1" this builds "BUNDLE 0 1".
        for (MediaEntry entry : description.media) {
            bundle.append(' ').append(entry.mid);
        }
        attributes.add(attribute("group", bundle.toString()));
        sdp.setAttributes(attributes);

        Vector<Object> medias = new Vector<>();
        for (MediaEntry entry : description.media) {
            medias.add(writeMedia(entry, description, connection));
        }
        sdp.setMediaDescriptions(medias);
        return sdp;
    }

    private MediaDescription writeMedia(MediaEntry entry, SdpDescription description, Connection connection)
            throws SdpException, IOException {
        Vector<AttributeField> attributes = new Vector<>();
        attributes.add(attribute("mid", entry.mid));
        MediaDescription md;
        if (entry.type == MediaType.DATA) {
            // Data entries get a single application section with no rtpmap, direction, ssrc or
            // msid lines.
            md = SdpFactory.getInstance().createMediaDescription("application", entry.port, 1,
                    "UDP/DTLS/SCTP", new String[] {"webrtc-datachannel"});
            addTransport(entry, description, attributes);
            attributes.add(attribute("sctp-port", "5000"));
        } else {
            List<String> formats = new ArrayList<>();
            // Null formats give an m= line with no payload types and leave sendCodec and recvCodec
            // unchanged.
            List<Codec> codecs = entry.formats == null ? new ArrayList<>() : entry.formats;
            for (Codec codec : codecs) {
                formats.add(String.valueOf(codec.getPt()));
                addRtpMap(codec, attributes);
            }
            if (!codecs.isEmpty()) {
                // Both directions take the first codec, so the order of formats alone decides the
                // negotiated codec.
                entry.sendCodec = codecs.get(0);
                entry.recvCodec = codecs.get(0);
            }
            // The media name is the MediaType text in lower case.
            md = SdpFactory.getInstance().createMediaDescription(entry.type.toString().toLowerCase(), entry.port, 1,
                    "UDP/TLS/RTP/SAVPF", formats.toArray(new String[0]));
            if (entry.type == MediaType.VIDEO) {
                // The wildcard applies FIR, NACK, PLI and REMB feedback to every payload type of
                // the section.
                for (String feedback : new String[] {"* ccm fir", "* nack", "* nack pli", "* goog-remb"}) {
                    attributes.add(attribute("rtcp-fb", feedback));
                }
                addSimulcast(entry, attributes);
            }
            addExtensions(entry, attributes);
            addTransport(entry, description, attributes);
            attributes.add(flag("rtcp-mux"));
            SdpDirection direction = entry.localState == null ? SdpDirection.sendrecv : entry.localState;
            attributes.add(flag(direction.name()));
            // An ssrc line needs a sending direction, non-null sendParams and the REMOVE_SSRC_ATTR
            // setting switched off.
            if ((direction == SdpDirection.sendonly || direction == SdpDirection.sendrecv)
                    && entry.sendParams != null && !Settings.REMOVE_SSRC_ATTR.getValue()) {
                attributes.add(attribute("ssrc", entry.sendParams.getSsrc() + " cname:" + entry.sendParams.getCname()));
            }
            // The value is "<streamId> <entry id>", tying every track to the stream named in
            // msid-semantic.
            attributes.add(attribute("msid", description.streamId + " " + entry.id));
        }
        md.setConnection(connection);
        md.setAttributes(attributes);
        return md;
    }

    private static void addRtpMap(Codec codec, Vector<AttributeField> attributes) throws SdpException {
        // Payload type 111, opus, 48000 Hz and 2 channels give "111 opus/48000/2"; null or 1
        // channel leaves the suffix off.
        String value = codec.getPt() + " " + codec.getName() + "/" + codec.getSampleRate();
        if (codec.getChannels() != null && codec.getChannels() > 1) {
            value += "/" + codec.getChannels();
        }
        attributes.add(attribute("rtpmap", value));
        List<FmtpParams> params = codec.getFormats();
        if (params != null && !params.isEmpty()) {
            StringBuilder fmtp = new StringBuilder();
            for (FmtpParams param : params) {
                // Parameters are joined with semicolons and a null value writes the bare name;
                // minptime=10 and useinbandfec=1 give "fmtp:111 minptime=10;useinbandfec=1".
                fmtp.append(fmtp.length() == 0 ? "" : ";").append(param.getName());
                if (param.getValue() != null) {
                    fmtp.append('=').append(param.getValue());
                }
            }
            attributes.add(attribute("fmtp", codec.getPt() + " " + fmtp));
        }
    }

    /** One a=rid per rid and the a=simulcast line, in the direction this side takes. */
    private static void addSimulcast(MediaEntry entry, Vector<AttributeField> attributes) throws SdpException {
        // Fewer than two rids means no simulcast, so nothing is written.
        if (entry.rids == null || entry.rids.size() < 2) {
            return;
        }
        // Only sendonly or sendrecv give "send"; any other state, null included, gives "recv".
        String side = entry.localState == SdpDirection.sendonly || entry.localState == SdpDirection.sendrecv
                ? "send" : "recv";
        for (String rid : entry.rids) {
            attributes.add(attribute("rid", rid + " " + side));
        }
        // For rids h and l with sendrecv this writes "rid:h send", "rid:l send" and
        // "simulcast:send h;l".
        attributes.add(attribute("simulcast", side + " " + String.join(";", entry.rids)));
    }

    /**
     * Answers each supported extension the peer offered under the peer's id, and keeps the id in
     * {@link MediaEntry#codecs}.
     */
    private static void addExtensions(MediaEntry entry, Vector<AttributeField> attributes) throws SdpException {
        // If either list is null, nothing is written and the codecs map is left as it was.
        if (entry.extensions == null || entry.attributes == null) {
            return;
        }
        for (HeaderExtensionType type : entry.extensions) {
            for (String line : entry.attributes) {
                // Matching is by URI suffix, and the break keeps only the first matching peer line
                // per type.
                if (line.startsWith("extmap:") && line.endsWith(HeaderExtension.getUri(type))) {
                    String value = line.substring("extmap:".length());
                    attributes.add(attribute("extmap", value));
                    // For "2/recvonly urn:x" the first token is "2/recvonly"; parseInt throws
                    // NumberFormatException if the part before the slash is not a number, and a
                    // repeated id replaces the earlier type in the map.
                    String id = value.split("\\s")[0];
                    // an id may carry a direction, e.g. 2/recvonly
                    entry.codecs.put(Integer.parseInt(id.split("/")[0]), type);
                    break;
                }
            }
        }
    }

    private static void addTransport(MediaEntry entry, SdpDescription description, Vector<AttributeField> attributes)
            throws SdpException, IOException {
        // ICE credentials and the certificate are taken per entry, so bundled entries are expected
        // to carry the same transport values.
        attributes.add(attribute("ice-ufrag", entry.ufrag));
        attributes.add(attribute("ice-pwd", entry.password));
        // The fingerprint is the SHA-256 digest of the entry's certificate, computed by
        // CertificateHelper.
        attributes.add(attribute("fingerprint", "SHA-256 " + CertificateHelper.computeFingerprint("SHA-256", entry.certificate)));
        if (description.offer) {
            // the answerer picks the DTLS role
            attributes.add(attribute("setup", "actpass"));
        } else {
            // the session's transport is not ICE controlling, so it opens DTLS as the client
            attributes.add(attribute("setup", "active"));
        }
        // A null candidate list writes no candidate lines, but end-of-candidates is written in
        // every case.
        if (entry.candidates != null) {
            for (LocalCandidate candidate : entry.candidates) {
                attributes.add(new IceCandidateField(candidate));
            }
        }
        attributes.add(flag("end-of-candidates"));
    }

    private static AttributeField attribute(String name, String value) throws SdpException {
        // Produces an a=name:value line.
        AttributeField field = new AttributeField();
        field.setName(name);
        field.setValue(value);
        return field;
    }

    /**
     * Produces a bare a=name line such as a=rtcp-mux, built as a NameValue with an empty value and
     * the flag argument set.
     */
    private static AttributeField flag(String name) {
        AttributeField field = new AttributeField();
        field.setAttribute(new NameValue(name, "", true));
        return field;
    }

    /**
     * Produces a b=type:value line; for AS the caller has already converted the value to kbps.
     */
    private static BandwidthField bandwidthField(String type, int value) throws SdpException {
        BandwidthField field = new BandwidthField();
        field.setBwtype(type);
        field.setBandwidth(value);
        return field;
    }
}
