/*
 * Builds the remote side's view of one SDP media section; after construction, process must run
 * before the getters return parsed data. For audio or video, parseMedia sends every attribute
 * through parseAttribute, which fills rtpmap, fmtp, direction, SSRC, feedback, crypto, candidate,
 * extmap, mid, rid and simulcast state. mapDynamicCodecs then matches rtpmap lines against the
 * assigned local codec pool, and resolveCodecs walks the m-line payload types to fill codecs,
 * dynamicCodecs and allCodecs. Message sections only record path and direction. fmtp parameters
 * stay keyed by remote payload type, with remoteCodecMap as a fallback route to them.
 */
package com.norvanix.media.sdp;

import ch.imvs.sdes4j.srtp.SrtpCryptoAttribute;

import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.DynamicCodec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACUtils;
import com.norvanix.media.session.MediaSession;
import com.norvanix.rtp.HeaderExtension;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.util.LogCategory;
import com.google.common.base.Strings;

import gov.nist.javax.sdp.MediaDescriptionImpl;
import gov.nist.javax.sdp.fields.AttributeField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This class represents information created from remote SDP.</p>
 */
public class SdpProcessor implements SdpMediaInfo {

    private static final String SDP_LOG_NAME = "SDPProcessor";

    private MediaDescription mediaDescription;
    private SessionDescription sessionDescription;
    /**
     * Session-level attributes; getAttribute falls back to them when the media section has no
     * attribute of that name.
     */
    private Map<String, String> attributes;

    // Remote media information
    private int remotePort = -1;
    /**
     * -1 means not yet known: an rtcp-mux attribute sets it to remotePort, otherwise getRtcpPort
     * fills in remotePort + 1 on its first call.
     */
    private int rtcpMuxPort = -1;
    // list of codecs from SDP
    private List<Codec> codecs;
    // List of RTP mapping parameters
    private List<RtpMap> rtpMaps = new ArrayList<>();
    // list of dynamic codecs
    private List<DynamicCodec> dynamicCodecs;
    // list of candidates
    private List<AttributeField> candidates = new ArrayList<>();
    // Map of all codecs (dynamic &, static) PT - Codec
    private Map<Integer, Codec> allCodecs = new LinkedHashMap<>();
    // Map of dynamic codecs PT - Codec
    private Map<Integer, DynamicCodec> dynamicCodecMap = new LinkedHashMap<>();

    /**
     * process replaces this with the configured default before reading attributes, and the last
     * direction attribute in the media section overrides that.
     */
    private SdpDirection sdpState = SdpDirection.inactive;

    // Map of formats from SDP = FMTP: Pt & parms
    private Map<Integer, List<FmtpParams>> fmtpFormats = new HashMap<>();
    // Map of local formats codecName & params
    private Map<String, List<FmtpParams>> localFormats = new HashMap<>();
    // Map of codecs PT - Codec
    private Map<Integer, Codec> remoteCodecMap;

    private String remoteAddress = null;
    private SrtpCryptoAttribute crypto;
    private String protocol;
    private boolean outgoing;
    private String messagePath;
    private SdpDirection remoteDirection;

    /**
     * Local codec pool used to match remote rtpmap lines and static payload types.
     */
    private Codecs assignedCodecs;
    /**
     * Media attributes that no other branch of parseAttribute handles, keyed by name; a repeated
     * name keeps the last value.
     */
    private Map<String, String> otherAttributes = new HashMap<>();
    private List<String> rtcpFeedback = new ArrayList<>();

    /**
     * Raw extmap values, an id followed by a URI; hasExtmap and getExtmap match them by suffix and
     * putExtension reads the leading id.
     */
    private List<String> extmaps = new ArrayList<>();
    /**
     * Negotiated header extensions keyed by the numeric extmap id.
     */
    private Map<Integer, HeaderExtensionType> extensions = new HashMap<>();
    /**
     * Set by process when the section should be skipped; returned by isSkipMedia.
     */
    private boolean noCodecs = false;

    /**
     * SSRC 0 marks that no ssrc attribute has been seen yet; the first ssrc attribute claims it.
     */
    private RtpSsrcInfo ssrcInfo = new RtpSsrcInfo(0L);

    /**
     * Stays -1 until an x-norvanix-unique-id attribute supplies a number.
     */
    private int uniqueId = -1;
    private String mid = null;

    private boolean videoOrientation;

    private Logger log;
    /**
     * Media type from the m-line, also returned by getLegacyField.
     */
    private String mediaType;

    private static final String DEFAULT_ADDRESS = "0.0.0.0";
    /**
     * Static logger under the same name, written alongside the per-client log for extmap lines.
     */
    private static final Logger extmapLog = LoggerFactory.getLogger(SDP_LOG_NAME);

    private boolean simulcast = false;
    /**
     * Raw rid attribute values; getRidIds keeps only each value's first space-separated token.
     */
    private List<String> rids = new ArrayList<>();

    /**
     * @param ms                    media session
     * @param mediaDescription      instance
     * @param sessionDescription    instance
     * @param sdpAttributes         string map
     * @param isRtcPeer             is peer connection
     * @param videoOrientationFlag  is video orientation flag
     * @param codecs                pool of supported codecs
     */
    public SdpProcessor(MediaSession ms, MediaDescription mediaDescription, SessionDescription sessionDescription, Map<String, String> sdpAttributes, boolean isRtcPeer, boolean videoOrientationFlag, Codecs codecs) {
        // Only stores inputs and creates empty codec lists; all SDP parsing waits for process, so
        // construction cannot throw SdpException.
        this.mediaDescription = mediaDescription;
        this.sessionDescription = sessionDescription;
        attributes = sdpAttributes;
        outgoing = isRtcPeer;
        videoOrientation = videoOrientationFlag;

        this.codecs = new LinkedList<>();
        this.dynamicCodecs = new LinkedList<>();
        this.assignedCodecs = codecs;
        // The per-client logger is reached through the media session's client chain, so ms and
        // each link of that chain must be non-null here.
        this.log = ms.getMediaClient().getWCSClient().getLogger(SDP_LOG_NAME);

        if (log.isDebugEnabled()) log.debug("MediaProcessor assignedCodecs " + codecs + " " + LogCategory.NPE_DEBUG);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRemoteAddress() {
        return remoteAddress;
    }


    /**
     * <p>Get sprop parameter set.</p>
     *
     * @param payloadType payloadtype
     * @return parameter set
     */
    @Override
    public String getSpropParameterSets(int payloadType) {
        return FmtpParams.findValue("sprop-parameter-sets", getFormatsForPayloadType(payloadType));
    }

    /**
     * <p>Get config parameter.</p>
     *
     * @param payloadType payloadtype
     * @return parameter set
     */
    @Override
    public String getConfig(int payloadType) {
        return FmtpParams.findValue("config", getFormatsForPayloadType(payloadType));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Integer, List<FmtpParams>> getRemoteFormats() {
        // Returns the live map keyed by remote payload type, not a copy.
        return fmtpFormats;
    }

    /**
     * <p>Get sdpState parameter.</p>
     *
     * @return sdp state
     */
    @Override
    public SdpDirection getSdpState() {
        return sdpState;
    }

    /**
     * <p>Parses SDP data. Can throw SdpException in case of parsing errors, that's why we don't call this method
     * from constructor.</p>
     *
     * @param localAddress local address string
     * @throws SdpException     issue during remote SDP processing
     */
    @Override
    public void process(String localAddress, boolean isVideoBlocker) throws SdpException {
        // The cast requires the NIST implementation of MediaDescription; any other implementation
        // throws ClassCastException.
        MediaDescriptionImpl mediaDescriptionImpl = (MediaDescriptionImpl) mediaDescription;
        Media media = mediaDescriptionImpl.getMedia();
        // audio, video, message,
        mediaType = media.getMediaType();

        remotePort = media.getMediaPort();
        // Resetting to the configured default first means a section with no direction attribute
        // keeps that default; valueOf throws IllegalArgumentException if the setting is not one of
        // the four direction names.
        sdpState = SdpDirection.valueOf(Settings.DEFAULT_SDP_STATE.getValue());

        if (log.isDebugEnabled()) log.debug("process sdpStateRemote: " + sdpState);

        if (mediaDescriptionImpl.getConnection() != null)
            remoteAddress = mediaDescriptionImpl.getConnection().getAddress();

        protocol = mediaDescriptionImpl.getMediaField().getProtocol();
        if (remoteAddress == null)
            remoteAddress = localAddress;

        if (remoteAddress == null)
            remoteAddress = DEFAULT_ADDRESS;

        if ("audio".equals(mediaType) || "video".equals(mediaType)) {
            parseMedia(mediaDescriptionImpl, mediaType);
            // Only codecs matched to the local pool count here, not placeholder dynamic codecs, so
            // a section offering only unmatched formats is marked to skip; an inactive video
            // section is also skipped when isVideoBlocker is set.
            if (codecs.size() == 0 || (isVideoBlocker && "video".equals(mediaType) && SdpDirection.inactive.equals(sdpState)))
                noCodecs = true;
        } else if ("message".equals(mediaType)) {
            // A message section with port 0 is left unparsed, so messagePath stays null.
            if (remotePort == 0) {
                // inactive message, skip
            } else {
                parseAttributes(mediaDescriptionImpl);
            }
        }
    }

    /**
     * <p>Finds codec by number.</p>
     *
     * @param pt PT of codec
     * @return codec instance
     */
    @Override
    public Codec findCodec(Integer pt) {
        // allCodecs is keyed by remote payload type and holds both matched and placeholder codecs;
        // it is empty until process has run resolveCodecs.
        if (log.isTraceEnabled()) log.trace("findCodec: " + pt + " allCodecs: " + allCodecs);
        return allCodecs.get(pt);
    }

    @Override
    public boolean hasRtcpFeedback(String feedback) {
        // An entry matches only if the first occurrence of feedback ends the entry: for '96 nack
        // pli', 'pli' matches but 'nack' does not. Entries were lowercased when parsed, so an
        // argument containing uppercase letters finds no match.
        for (String object : rtcpFeedback) {
            int index = object.indexOf(feedback);
            if (index >= 0 && index + feedback.length() == object.length()) return true;
        }
        return false;
    }

    @Override
    public boolean hasExtmap(String feedback) {
        // Suffix match against the raw extmap values in the order they appeared; getExtmap returns
        // the first such value, or null if none matches.
        for (String object : extmaps) {
            if (object.endsWith(feedback)) return true;
        }
        return false;
    }

    @Override
    public String getExtmap(String feedback) {
        for (String object : extmaps) {
            if (object.endsWith(feedback)) return object;
        }
        return null;
    }


    @Override
    public List<Codec> getAllCodecs() {
        // Returns a fresh list in allCodecs insertion order, which follows the m-line format
        // order; the codec objects in it are the same ones held here.
        return new LinkedList<>(allCodecs.values());
    }

    @Override
    public List<DynamicCodec> getDynamicCodecs() {
        return new LinkedList<>(dynamicCodecs);
    }

    /**
     * <p>Get codecs parameter.</p>
     *
     * @return audio codecs and video codecs
     */
    @Override
    public List<Codec> getCodecs() {
        return new LinkedList<>(codecs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeCodec(Codec codec) {
        // Removes the codec from whichever list holds it and from allCodecs by its current pt,
        // which resolveCodecs set to the remote payload type.
        if (codec instanceof DynamicCodec) {
            dynamicCodecs.remove(codec);
        } else {
            codecs.remove(codec);
        }
        allCodecs.remove(codec.getPt());
    }

    @Override
    public int getMediaPort() {
        return remotePort;
    }

    @Override
    public boolean isRtcpMux() {
        // True when an rtcp-mux attribute copied the media port into rtcpMuxPort.
        return rtcpMuxPort == remotePort;
    }

    @Override
    public int getRtcpPort() {
        // The default is latched on first call, e.g. media port 5004 gives 5005; call this only
        // after process, since a call before it sees remotePort -1 and stores 0.
        if(rtcpMuxPort == -1) rtcpMuxPort = remotePort + 1;
        return rtcpMuxPort;
    }


    @Override
    public SrtpCryptoAttribute getSrtpCrypto() {
        return crypto;
    }


    @Override
    public List<AttributeField> getCandidates() {
        // Returns the live list, which stays empty unless remote candidate processing is enabled
        // in settings.
        return candidates;
    }

    @Override
    public String getTransportProtocol() {
        return protocol;
    }

    @Override
    public String getMessagePath() {
        return messagePath;
    }

    @Override
    public String getAttribute(String key) {
        // A media-level attribute with the same name shadows the session-level one.
        String obj = otherAttributes.get(key);  //sdp unknow attribute
        if (obj == null) {
            obj = attributes.get(key);  //SessionDescription attribute
        }
        return obj;
    }


    @Override
    public RtpSsrcInfo getSsrcInfo() {
        return ssrcInfo;
    }


    @Override
    public boolean isSkipMedia() {
        return noCodecs;
    }


    @Override
    public boolean isRtc() {
        return outgoing;
    }


    @Override
    public void putExtension(String uri, HeaderExtensionType type) {
        // The id is the first whitespace token of the matching extmap value, e.g. '3
        // urn:ietf:params:rtp-hdrext:sdes:mid' gives 3. A value like '3/sendonly' fails parseInt,
        // and a URI with no extmap gives a null header; both cases are logged and the extension is
        // left out.
        try {
            String header = getExtmap(uri);
            Integer id = Integer.parseInt(header.split("\\s")[0]);
            extensions.put(id, type);
        } catch (Exception e) {
            log.warn("Failed to negotiate extension " + uri, e);
        }
    }

    @Override
    public Map<Integer, HeaderExtensionType> getExtensionMap() {
        // Returns the live map, filled by putExtension during parseMedia.
        return extensions;
    }

    @Override
    public int getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getMid() {
        return mid;
    }

    @Override
    public void setMid(String mid) {
        this.mid = mid;
    }

    @Override
    public List<HeaderExtensionType> getPendingExtensions() {
        // Used for audio sections in parseMedia: only the SDES mid and rid extensions, and only
        // when the setting enables them.
        ArrayList<HeaderExtensionType> list = new ArrayList<>(2);
        if (Settings.WEBRTC_SDES_EXTENSIONS.getValue()) {
            list.add(HeaderExtensionType.SDES_MID);
            list.add(HeaderExtensionType.SDES_RID);
        }
        return list;
    }

    @Override
    public List<HeaderExtensionType> getNegotiatedExtensions() {
        // Used for video sections: transport-wide congestion control and video orientation are
        // added according to a setting and the constructor flag, ahead of the SDES pair.
        List<HeaderExtensionType> list = new ArrayList<>();
        if (Settings.WEBRTC_CC2_TWCC.getValue()) list.add(HeaderExtensionType.TRANSPORT_WIDE_CC);
        if (videoOrientation) list.add(HeaderExtensionType.VIDEO_ORIENTATION);
        if (Settings.WEBRTC_SDES_EXTENSIONS.getValue()) {
            list.add(HeaderExtensionType.SDES_MID);
            list.add(HeaderExtensionType.SDES_RID);
        }
        return list;
    }

    @Override
    public String getLegacyField() {
        return mediaType;
    }

    @Override
    public boolean isSimulcast() {
        return simulcast;
    }

    @Override
    public List<String> getRids() {
        return rids;
    }

    @Override
    public List<String> getRidIds() {
        // E.g. a rid value 'h send' yields 'h'.
        List<String> ids = new ArrayList<>(rids.size());
        for (String rid: rids) {
            ids.add(rid.split(" ")[0]);
        }
        return ids;
    }

    /**
     * <p>Get formats for payload type.
     * If there are no formats in the remote formats returns the formats from the local formats using Map remoteCodecMap.</p>
     * note: If use remoteFormats for PT (be as is formats in SDP ) there is no necessary use remoteCodecMap to go to local codec model !!!.
     *
     * @param payloadType PT of codec
     * @return list of formats - params
     */
    private List<FmtpParams> getFormatsForPayloadType(int payloadType) {
        if (log.isDebugEnabled()) {
            log.debug("remote formats " + getRemoteFormats());
            log.debug("local formats " + getLocalFormatMap());
            log.debug("Payload type " + payloadType);
        }
        // Tries the payload type as a direct fmtp key first; failing that, it scans remoteCodecMap
        // for a codec whose pt equals the argument and uses that entry's remote key, with the last
        // such entry winning. Returns null when neither lookup finds formats.
        List<FmtpParams> formatParameters = null;
        Map<Integer, List<FmtpParams>> formats = getRemoteFormats();

        if (formats != null) {
            if (formats.containsKey(payloadType)) {
                formatParameters = formats.get(payloadType);
            } else {
                Map<Integer, Codec> remoteCodecMap = getRemoteCodecMap();
                if (remoteCodecMap != null) {
                    for (Map.Entry<Integer, Codec> entry : remoteCodecMap.entrySet()) {
                        if (entry.getValue().getPt() == payloadType) {
                            formatParameters = formats.get(entry.getKey());
                        }
                    }
                }
            }
        }
        return formatParameters;
    }

    private Map<Integer, Codec> getRemoteCodecMap() {
        return remoteCodecMap;
    }


    private Map<String, List<FmtpParams>> getLocalFormatMap() {
        return localFormats;
    }


    /**
     * <p> Parses additional sdp attributes</p>
     *
     * @param mediaDescriptionImpl media description instance
     */
    private void parseAttributes(MediaDescriptionImpl mediaDescriptionImpl) {
        // Used only for message sections: records the path attribute and the last direction
        // attribute seen into remoteDirection; other attributes are ignored.
        Vector<AttributeField> attributeFields = mediaDescriptionImpl.getAttributeFields();
        for (int i = 0; i < attributeFields.size(); i++) {
            AttributeField field = attributeFields.get(i);
            if (field != null && field.getAttribute() != null) {

                if ("path".equals(field.getAttribute().getName())) {
                    messagePath = field.getAttribute().getValue();
                    log.info("REMOTE MESSAGE PATH - " + messagePath);
                }
                String attr = field.getAttribute().getName();
                if (attr.equals(SdpDirection.inactive + "")) {
                    remoteDirection = SdpDirection.inactive;
                } else if (attr.equals(SdpDirection.recvonly + "")) {
                    remoteDirection = SdpDirection.recvonly;
                } else if (attr.equals(SdpDirection.sendonly + "")) {
                    remoteDirection = SdpDirection.sendonly;
                } else if (attr.equals(SdpDirection.sendrecv + "")) {
                    remoteDirection = SdpDirection.sendrecv;
                }
            }
        }
    }

    /**
     * <p>Parse remote media part</p>
     *
     * @param mediaDescriptionImpl media description instance
     * @param mediaType media type
     * @throws SdpParseException error processing SDP
     */
    private void parseMedia(MediaDescriptionImpl mediaDescriptionImpl, String mediaType) throws SdpParseException {
        // The m-line format list, whose entries resolveCodecs parses back to payload type numbers.
        Vector mediaFields = mediaDescriptionImpl.getMediaField().getFormats();

        // A new synchronized map is made for each parse, and resolveCodecs also locks it while
        // reading.
        remoteCodecMap = Collections.synchronizedMap(new HashMap<>());
        Vector<AttributeField> attributeFields = mediaDescriptionImpl.getAttributeFields();
        // All attributes are parsed first so rtpMaps, fmtpFormats and extmaps are complete;
        // mapDynamicCodecs needs the fmtp data for H264 matching and resolveCodecs needs
        // remoteCodecMap, so this order must hold.
        for (int i = 0; i < attributeFields.size(); i++) {
            AttributeField attributeField = attributeFields.get(i);
            parseAttribute(attributeField);
        }

        // Extensions are negotiated only when a session description was supplied and the section
        // had extmap lines; audio uses the pending set, any other type the negotiated set.
        if (sessionDescription != null && extmaps.size() > 0) {
            List<HeaderExtensionType> types;
            if (mediaType.equals("audio")) types = getPendingExtensions();
            else types = getNegotiatedExtensions();

            for (HeaderExtensionType type: types) {
                if (hasExtmap(HeaderExtension.getUri(type))) {
                    putExtension(HeaderExtension.getUri(type), type);
                }
            }
        }

        mapDynamicCodecs();
        codecs = resolveCodecs(mediaFields);

        // Audio-type codecs are dropped from a video section's list, but allCodecs keeps them, so
        // findCodec can still return them.
        if("video".equals(mediaType)) {
            codecs.removeIf(codec -> codec.getType().equals(CodecType.AUDIO));
        }

        if (log.isDebugEnabled()) {
            log.debug("audioCodecs: " + codecs + " sdpStateRemote: " + sdpState);
        }
    }

    /**
     * <p>Parse rtpmap, formats; ciphers; rtcp-fb; rtcp-mux parameters from attributeField</p>
     *
     * @param attributeField sdp attribute field
     */
    private void parseAttribute(AttributeField attributeField) {
        if (attributeField != null && attributeField.getAttribute() != null) {
            String attribute = attributeField.getAttribute().getName();
            String attributeValue = attributeField.getAttribute().getValue();

            if (log.isTraceEnabled()) log.trace("Parse attributeValue=" + attributeValue);

            if ("rtpmap".equals(attribute)) {
                // Trimmed because parseRtpMap splits on single whitespace characters and expects
                // the payload type as the first token.
                parseRtpMap(attributeValue.trim());

            } else if ("fmtp".equals(attribute)) {
                // A media description may have any number of "fmtp" lines (zero or more)
                parseFmtp(attributeValue.trim());

            } else if (attribute.equals(SdpDirection.inactive + "")) {
                // Direction attributes overwrite sdpState in order, so the last one in the section
                // wins.
                sdpState = SdpDirection.inactive;

            } else if (attribute.equals(SdpDirection.recvonly + "")) {
                sdpState = SdpDirection.recvonly;

            } else if (attribute.equals(SdpDirection.sendonly + "")) {
                sdpState = SdpDirection.sendonly;

            } else if (attribute.equals(SdpDirection.sendrecv + "")) {
                sdpState = SdpDirection.sendrecv;

            } else if ("ssrc".equals(attribute)) {
                // The first ssrc value seen is adopted and lines for other SSRCs are ignored; e.g.
                // '1234 cname:abc' sets SSRC 1234 and cname abc, while '1234 msid:x y' leaves the
                // cname unchanged.
                String[] tokens = attributeValue.split(" ");
                if (ssrcInfo.getSsrc() == 0)
                    ssrcInfo.setSsrc(Long.parseLong(tokens[0]));
                if (ssrcInfo.getSsrc() != Long.parseLong(tokens[0]))
                    return;
                String[] cnameAttr = tokens[1].split(":");
                if (cnameAttr.length == 2 && "cname".equalsIgnoreCase(cnameAttr[0])) {
                    ssrcInfo.setCname(cnameAttr[1]);
                }
            } else if ("rtcp-fb".equals(attribute)) {
                // Stored lowercased, which hasRtcpFeedback depends on.
                rtcpFeedback.add(attributeValue.toLowerCase());

            } else if ("rtcp-mux".equals(attribute)) {
                // remotePort is already set, since process reads the port before parseMedia runs.
                rtcpMuxPort = remotePort;

            } else if ("crypto".equals(attribute)) {
                crypto = SrtpCryptoAttribute.create(attributeValue);

            } else if ("candidate".equals(attribute)) {
                // Candidates are kept only when the setting allows it; otherwise they are dropped.
                if (Settings.PROCESS_REMOTE_SDP_CANDIDATES.getValue()) candidates.add(attributeField);
                else if (log.isDebugEnabled()) {
                    log.debug("Do nothing. All WCS clients have reflexive candidates. Remote candidates will be ignored.");
                }

            } else if ("extmap".equals(attribute)) {
                extmaps.add(attributeValue);

                log.info("Add extmap, " + attributeValue);
                extmapLog.info("Add extmap, " + attributeValue);

            } else if ("x-norvanix-unique-id".equals(attribute)) {
                // A non-numeric value throws NumberFormatException out of process.
                uniqueId = Integer.parseInt(attributeValue);

            } else if ("mid".equals(attribute)) {
                mid = attributeValue;

            } else if ("rid".equals(attribute)) {
                rids.add(attributeValue);

            } else if ("simulcast".equals(attribute)) {
                simulcast = true;

            } else {
                // Any attribute not handled above lands here, and getAttribute reads it back.
                otherAttributes.put(attribute, attributeValue);
            }
        }
    }

    private void mapDynamicCodecs() {
        // Static matches are not recorded here; resolveCodecs finds them again by payload type. A
        // dynamic match maps the remote payload type to the pool codec, with the remote channel
        // count applied, and an rtpmap with no pool match becomes a placeholder DynamicCodec.
        for (RtpMap rtpMap : rtpMaps) {
            Codec codec = createRemoteCodec(rtpMap);

            // Look for and update same dynamic format, to map different rates
            if (codec != null && !codec.isStaticRtpPayloadType()) {
                if (log.isDebugEnabled())
                    log.debug("Map dynamic type: remote " + rtpMap.payloadType + " --> local " + codec.getPt());

                if (rtpMap.channels != null) {
                    codec.setChannels(rtpMap.channels);
                }

                remoteCodecMap.put(rtpMap.payloadType, codec);
            }

            if (codec == null) {
                addDynamicCodec(rtpMap);
            }
        }
    }

    private Codec createRemoteCodec(RtpMap rtpMap) {
        Codec result = null;

        // H264 is matched by its fmtp parameters only when the same payload type has an fmtp line,
        // AAC by name, rate and channels, and any other codec, or a failed match, by name and
        // rate.
        if (rtpMap.encodingName.equalsIgnoreCase("H264")) {
            List<FmtpParams> fmtpParams = fmtpFormats.get(rtpMap.payloadType);
            if (fmtpParams != null) {
                result = assignedCodecs.findCodecByFormats(rtpMap.encodingName, fmtpParams);
            }
        } else if (rtpMap.encodingName.equalsIgnoreCase("mpeg4-generic")) {
            result = assignedCodecs.getCodecByNameRateChannels(rtpMap.encodingName, rtpMap.clockRate, rtpMap.channels);
        }

        // Fall back to resolve by name and rate
        if (result == null) {
            result = assignedCodecs.getCodecByNameAndRate(rtpMap.encodingName, rtpMap.clockRate);
        }

        return result;
    }

    private void addDynamicCodec(RtpMap rtpMap) {
        // Placeholder keyed by remote payload type; channels stay null when the rtpmap omitted
        // them, except for AAC, which parseRtpMap defaults to 1.
        DynamicCodec codec = new DynamicCodec();
        codec.setName(rtpMap.encodingName);
        codec.setPt(rtpMap.payloadType);
        codec.setSampleRate(rtpMap.clockRate);
        codec.setChannels(rtpMap.channels);

        dynamicCodecMap.put(rtpMap.payloadType, codec);
    }

    /**
     * <p>Parses formats and adds to formats table from SDP attribute</p>
     *
     * @param formattedString formats parameters
     */
    private void parseFmtp(String formattedString) {
        if (log.isDebugEnabled()) log.debug("parseFormats attributeValue=" + formattedString);

        // Splits on whitespace or semicolons, so '96 profile-level-id=42e01f;packetization-mode=1'
        // gives payload type 96 and two parameters; empty tokens from '; ' are skipped, and a
        // token without '=' becomes a name with a null value.
        String[] formats = formattedString.split("\\s|;");
        // A non-numeric payload type throws here, outside the per-token try, and aborts process.
        int pt = Integer.parseInt(formats[0]);

        List<FmtpParams> params = new ArrayList<>();
        for (int i = 1; i < formats.length; i++) {
            try {
                if (!Strings.isNullOrEmpty(formats[i])) {
                    int index = formats[i].indexOf("=");
                    String name = formats[i];
                    String value = null;
                    if (index >= 0) {
                        name = formats[i].substring(0, index);
                        value = formats[i].substring(index + 1);
                    }
                    FmtpParams formatParams = new FmtpParams(name, value);
                    // For payload type 18 any annexb value is replaced with 'no'.
                    if (pt == 18 && name.equals("annexb")) {
                        formatParams.setValue("no");
                    }
                    // A config value updates channels only on rtpmaps already parsed; if the fmtp
                    // line comes before its rtpmap, nothing is updated.
                    if ("config".equals(name)) {
                        parseAacConfig(pt, value);
                    }
                    params.add(formatParams);
                }
            } catch (Exception e) {
                log.warn("Can not parse. Format will be skipped: " + formats[i]);
            }
        }

        // The first fmtp line for a payload type wins; later ones only produce a warning.
        if (fmtpFormats.containsKey(pt)) {
            log.warn("Only a single \"fmtp\" attribute can appear per media format");
        } else {
            fmtpFormats.put(pt, params);
        }
        if (log.isDebugEnabled()) log.debug("parseFormats parsed formats: " + params);
    }

    private void parseAacConfig(int pt, String config) {
        AudioSettings settings = AACUtils.parseConfig(config);
        if (settings != null) {
            // Nothing changes when AACUtils returns null. The name check is case-sensitive, and
            // parseRtpMap lowercases mpeg4-generic only when the channel count was omitted.
            rtpMaps.forEach(rtpMap -> {
                if (rtpMap.payloadType == pt && rtpMap.encodingName.equals("mpeg4-generic")) {
                    rtpMap.channels = settings.getChannels();
                }
            });
        }
    }

    /**
     * <p>Parses rtpmap from string.</p>
     *
     * @param attributeValue rtpmap parameters
     */
    private void parseRtpMap(String attributeValue) {
        if (log.isDebugEnabled()) log.debug("parseRtpMap: " + attributeValue);

        // E.g. '97 opus/48000/2' gives payload type 97, name opus, rate 48000 and 2 channels,
        // while '96 H264/90000' leaves channels null. A value missing the rate throws
        // ArrayIndexOutOfBoundsException.
        String[] rtpMaps = attributeValue.split("\\s");
        // 1. Payload Type
        int payloadType = Integer.parseInt(rtpMaps[0]);

        // 2. Encoding Name
        String[] nameAndRate = rtpMaps[1].split("/");
        String encodingName = nameAndRate[0];

        // 3. Sample Rate
        int clockRate = Integer.parseInt(nameAndRate[1]);

        // 4. Channels (can be omitted)
        Integer channels = null;
        if (nameAndRate.length > 2) {
            channels = Integer.parseInt(nameAndRate[2]);
        }

        // If rate is omitted then return default rates
        if (clockRate == 0 && (payloadType == 34 || payloadType == 119)) {
            // A zero rate on payload type 34 or 119 becomes 90000; any other zero rate is kept.
            clockRate = 90000;
        }

        // Default omitted channels in aac to mono
        if (encodingName.equalsIgnoreCase("mpeg4-generic") && channels == null) {
            // AAC without a channel count is treated as mono and its name lowercased, so later
            // exact-name checks match.
            channels = 1;
            encodingName = encodingName.toLowerCase();
        }
        // Add to list
        this.rtpMaps.add(new RtpMap(payloadType, clockRate, encodingName, channels));
    }


    /**
     * <p> resolve codecs by PT. If PT match local codec model no special resolution is needed</p>
     *
     * @param mediaFields Vector <Integer>
     * @return list of resolved codecs
     */
    private List<Codec> resolveCodecs(Vector mediaFields) {
        // Walks the m-line formats in order. Example with formats 0 96 101, where rtpmap 96
        // matched a dynamic pool codec and 101 matched nothing: 0 resolves via getCodecByPt if the
        // pool holds a static codec at 0, 96 via remoteCodecMap, and 101 goes to dynamicCodecs as
        // a placeholder. A format with neither a codec nor a placeholder is dropped.
        List<Codec> list = new ArrayList<>();
        for (Object o : mediaFields) {
            int pt = Integer.parseInt(o.toString());

            Codec codec;
            synchronized (remoteCodecMap) {
                codec = remoteCodecMap.get(pt);
            }

            if (codec == null) {
                codec = assignedCodecs.getCodecByPt(pt);
                // A pool codec found by number is kept only if it is static; dynamic numbers are
                // tied to codecs through rtpmap lines, which remoteCodecMap already covers.
                if (codec != null && !codec.isStaticRtpPayloadType()) {
                    codec = null;
                }
            }

            if (codec != null) {
                setLocalFormats(codec, pt);
                // The codec's pt is overwritten with the remote number, which removeCodec and
                // getFormatsForPayloadType rely on later; this changes the object the pool lookup
                // returned.
                codec.setPt(pt);
                list.add(codec);
                allCodecs.put(pt, codec);
            } else {
                DynamicCodec dcodec = dynamicCodecMap.get(pt);
                if (dcodec != null) {
                    dynamicCodecs.add(dcodec);
                    allCodecs.put(pt, dcodec);
                }
            }
        }
        return list;
    }

    /**
     * <p> find formats for defined codec. </p>
     *
     * @param codec Codec codec
     * @param pt    int PT of codec
     */
    private void setLocalFormats(Codec codec, int pt) {
        // Keyed by codec name, so two payload types with the same codec name leave only the last
        // one's formats; a codec without fmtp gets an empty list.
        List<FmtpParams> formats = fmtpFormats.get(pt);
        if (formats == null) formats = new ArrayList<>();

        localFormats.put(codec.getName(), formats);
        if (log.isDebugEnabled())
            log.debug("setLocalFormats: localFormats put codec=" + codec.getName() + " formats: " + formats);
    }

    /**
     * <p>Finds matching codec between local formats and remote formats for the defined codec.</p>
     *
     * @param local          local formats
     * @param remote         remote formats
     * @param getRemoteCodec true- return codec from remote map, false return codec from local map
     * @return match codec, if there is some match in the format maps, so we get the codec for this PT
     */
    private FmtpParams findMatchingFormat(List<FmtpParams> local, List<FmtpParams> remote, boolean getRemoteCodec) {
        // Pairs entries by name only, scanning local entries in order against all remote ones; the
        // first local entry with a same-named remote entry decides, returning the remote object
        // when getRemoteCodec is true and the local one otherwise, or null when no name is shared
        // or either list is empty.
        if (getRemoteCodec) {
            for (FmtpParams formatL : local) {
                for (FmtpParams formatR : remote) {
                    if (formatR.getName().equals(formatL.getName())) {
                        return formatR;
                    }
                }
            }
        } else {
            for (FmtpParams formatL : local) {
                for (FmtpParams formatR : remote) {
                    if (formatR.getName().equals(formatL.getName())) {
                        return formatL;
                    }
                }
            }
        }

        return null;
    }

    private String extractDigits(String src) {
        // Keeps every digit character in order, e.g. 'a1b23' gives '123'; Character.isDigit also
        // accepts non-ASCII digits.
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < src.length(); i++) {
            if (Character.isDigit(src.charAt(i))) {
                result.append(src.charAt(i));
            }
        }
        return result.toString();
    }

    /**
     * Mutable holder for one parsed rtpmap line; channels are null when omitted, except AAC, which
     * is defaulted to 1, and parseAacConfig may overwrite them after an fmtp config line.
     */
    private class RtpMap {

        int payloadType;
        int clockRate;
        String encodingName;
        Integer channels;

        /**
         * <p>RTP Map class which represents rtpmap parameter</p>
         *
         * @param payloadType payload type
         * @param clockRate   sample rate
         * @param name  encoding name
         * @param channels    channels
         */
        public RtpMap(int payloadType, int clockRate, String name, Integer channels) {
            this.payloadType = payloadType;
            this.clockRate = clockRate;
            this.encodingName = name;
            this.channels = channels;
        }
    }
}
