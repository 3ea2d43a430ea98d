package com.norvanix.media.sdp;

import ch.imvs.sdes4j.srtp.SrtpCryptoAttribute;

import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.DynamicCodec;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.media.session.MediaSession;
import com.norvanix.rtp.HeaderExtension;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.util.LogCategory;
import com.google.common.base.Strings;

import gov.nist.javax.sdp.MediaDescriptionImpl;
import gov.nist.javax.sdp.fields.MediaField;
import gov.nist.javax.sdp.fields.AttributeField;
import gov.nist.javax.sdp.parser.SDPAnnounceParser;

import java.text.ParseException;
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
 * Processes one section of SDP media description
 *
 */
public class SdpMediaProcessor implements SdpMediaInfo {

	/** Logger name. */
	private final static String LOG_NAME = "MediaProcessor";
	/** Logger. */
	private final static Logger LOG = LoggerFactory.getLogger(LOG_NAME);
	/** Logger. */
    private Logger log;
	/** Current session. */
    private MediaSession session;
	/** SDP media description. */
    private MediaDescription mediaDescription;
	/** Media port. */
    private int mediaPort = -1;
	/** RTCP port, -1 if not set. */
    private int rtcpPort = -1;
	/** List of resolved codecs. */
    private List<Codec> codecs;
	/** Parsed rtpmap attributes. */
    private List<RtpMap> rtpMaps = new ArrayList<RtpMap>();
    /** List of supported dynamic codecs. */
    private List<DynamicCodec> dynamicCodecs;
	/** ICE candidates. */
    private List<AttributeField> candidates = new ArrayList<AttributeField>();
	/** List of all supported codecs. */
    private Map<Integer, Codec> allCodecs = new LinkedHashMap<Integer, Codec>();
    /** Map of supported remote dynamic codecs. */
    private Map<Integer, DynamicCodec> remoteCodecs = new LinkedHashMap<Integer, DynamicCodec>();
	/** Stream state. */
    private SdpDirection sdpState = SdpDirection.inactive;
	/** Supported formats. */
    private Map<Integer, List<FmtpParams>> fmtpParams = new HashMap<Integer, List<FmtpParams>>();
	/** Map of local formats. */
    private Map<String, List<FmtpParams>> localFormats = new HashMap<String, List<FmtpParams>>();
	/** Remote IP address. */
    private String remoteAddress = null;
	/** Map of local payload types. */
    private Map<Integer, Codec> payloadTypeMap;
	/** SRTP cryptographic information. */
    private SrtpCryptoAttribute srtpCrypto;
	/** Transport protocol. */
    private String transportProtocol;
	/** WebRTC flag. */
    private boolean rtc;
	/** WebRTC message path. */
    private String messagePath;
    /** SDP direction. */
    private SdpDirection direction;
    /** Allowed codecs list. */
    private Codecs assignedCodecs;
    /** Attributes not handled by the parser. */
    Map<String, String> unknownAttributes = new HashMap<String, String>();
    /** rtcpFeedbacks */
    List<String> rtcpFeedbacks = new ArrayList<String>();
    /** extmap */
    List<String> extmaps = new ArrayList<String>();
    /** Extension map */
    Map<Integer, HeaderExtensionType> extensions = new HashMap<Integer, HeaderExtensionType>();
    /** Flag indicates that media based on this description should be skipped */
    private boolean skipMedia = false;
    /** info obtained from ssrc attribute */
	private RtpSsrcInfo ssrcInfo = new RtpSsrcInfo(0L);
    /** Unique session id */
    private int uniqueId = -1;
    private String mid = null;
    /** simulcast flags */
    private boolean simulcastEnabled = false;
    private List<String> rids = new ArrayList<String>();

    /**
     * Constructs new media processor with the specified SDP
     */
	public SdpMediaProcessor(MediaSession session, MediaDescription mediaDescription, boolean rtc, Codecs assignedCodecs) {
		// The session must be non-null and already bound to a client, since the per-client logger
		// is fetched from it here.
		this.session = session;
		this.mediaDescription = mediaDescription;
        this.rtc = rtc;
		codecs = new LinkedList<Codec>();
        dynamicCodecs = new LinkedList<DynamicCodec>();
		this.assignedCodecs = assignedCodecs;
		this.log = session.getMediaClient().getWCSClient().getLogger(LOG_NAME);
		if (log.isDebugEnabled()) {
            log.debug("MediaProcessor assignedCodecs " + this.assignedCodecs + " " + LogCategory.NPE_DEBUG);
        }
	}

    /**
     * Parses SDP and converts into string
     * @return SDP string as a result
     */
	public static String parseSdp(String originalSdp) {
		// Round-trips the text through the NIST parser so the result is in its normalized form; on
		// a parse failure the input is returned unchanged.
		String sdp = "";
		SDPAnnounceParser parser = new SDPAnnounceParser(originalSdp);
		try {
			SessionDescription sdesc = parser.parse();
			sdp = sdesc.toString();
		} catch (ParseException e) {
			LOG.error(e.getMessage(), e);
			sdp = originalSdp;
		}
		return sdp;
	}

	@Override
	public String getRemoteAddress() {
		return remoteAddress;
	}

	@Override
    public String getSpropParameterSets(int payloadType) {
        List<FmtpParams> formats = findFormats(payloadType);
        return FmtpParams.findValue("sprop-parameter-sets", formats);
    }

	@Override
    public Map<Integer, List<FmtpParams>> getRemoteFormats() {
        return fmtpParams;
    }

    @Override
    public String getConfig(int payloadType) {
        List<FmtpParams> formats = findFormats(payloadType);
        return FmtpParams.findValue("config", formats);
    }

    @Override
    public SdpDirection getSdpState() {
        return sdpState;
    }

	@Override
	public void process(String remoteHost, boolean secured) throws SdpException {
		// The cast assumes the description came from the NIST SDP implementation.
		MediaDescriptionImpl media = (MediaDescriptionImpl) mediaDescription;
		Media desc = media.getMedia();

		String mediaType = desc.getMediaType();
		mediaPort = desc.getMediaPort();
        // The state is reset to the configured default on every call; direction attributes parsed
        // below override it.
        sdpState = SdpDirection.valueOf(Settings.DEFAULT_SDP_STATE.getValue());
        if (log.isDebugEnabled()) log.debug("process sdpStateRemote: " + sdpState);

		if (media.getConnection() != null)
			remoteAddress = media.getConnection().getAddress();

		transportProtocol = media.getMediaField().getProtocol();
		if (remoteAddress == null)
			remoteAddress = remoteHost;
		if (remoteAddress == null)
			remoteAddress = "0.0.0.0";

		if (MediaTypes.AUDIO.equals(mediaType) || MediaTypes.VIDEO.equals(mediaType)) {
			parseMediaFormats(media, mediaType);
            // Only static or mapped codecs count here; a section offering nothing but unknown
            // dynamic codecs is still skipped. Inactive video is also skipped for WebRTC sessions.
            if (codecs.size() == 0 || (session.isRtc() && MediaTypes.VIDEO.equals(mediaType)
            		&& SdpDirection.inactive.equals(sdpState))) {
                skipMedia = true;
            }
		} else if ("message".equals(mediaType)) {
			// Port 0 marks a rejected stream, so its attributes are not read.
			if (mediaPort != 0)
				parseSessionAttributes(media);
		}
	}

    public FmtpParams getCommonFormat(Codec codec, boolean disablePacketize) {
        if (log.isDebugEnabled()) log.debug("getCommonFormat codec: " + codec + "; localFormats: " + localFormats);
        List<FmtpParams> formats = codec.getFormats();
        List<FmtpParams> localFormats = this.localFormats.get(codec.getName());
        //Find common formats
        return findCommonFormat(formats, localFormats, disablePacketize);
    }

    @Override
    public Codec findCodec(Integer pt) {
        if (log.isTraceEnabled()) log.trace("findCodec: " + pt + " allCodecs: " + allCodecs);
        return allCodecs.get(pt);
    }

    /**
     * Check if specified RTP feedback option is available in this media session options.
     *
     * @param option
     * @return true if there is RTP feedback option in current media session
     */
    @Override
    public boolean hasRtcpFeedback(String option) {
        for (String feedback : rtcpFeedbacks) {
            // The match requires the option's first occurrence to end exactly at the end of the
            // entry. For example, "nack pli" with "pli" gives 5 + 3 = 8, which is the length.
            // Entries are stored lower-cased, so the option should be lower case.
            if (feedback.indexOf(option) + option.length() == feedback.length()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasExtmap(String option) {
        for (String extmap : extmaps) {
            // This is a suffix match, so the URI given should be the full URI as it ends the
            // extmap value.
            if (extmap.endsWith(option)) {
                return true;
            }
        }
        return false;
    }
    @Override
    public String getExtmap(String option) {
        for (String extmap : extmaps) {
            if (extmap.endsWith(option)) {
                return extmap;
            }
        }
        return null;
    }

    @Override
    public List<Codec> getAllCodecs() {
        return new LinkedList<Codec>(allCodecs.values());
    }
    
    @Override
    public List<DynamicCodec> getDynamicCodecs() {
        return new LinkedList<DynamicCodec>(dynamicCodecs);
    }

	@Override
	public List<Codec> getCodecs() {
		return new LinkedList<Codec>(codecs);
	}

	@Override
	public void removeCodec(Codec codec) {
		if (codec instanceof DynamicCodec) {
			dynamicCodecs.remove(codec);
		} else codecs.remove(codec);
		// allCodecs is keyed by the remote payload type, which resolveCodecs also writes into the
		// codec.
		allCodecs.remove(codec.getPt());
	}

	@Override
	public int getMediaPort() {
		return mediaPort;
	}

	@Override
	public boolean isRtcpMux() {
		// rtcp-mux sets rtcpPort to mediaPort during parsing, so equality means muxed.
		return (rtcpPort == mediaPort);
	}

	@Override
	public int getRtcpPort() {
		// Without rtcp-mux the RTCP port defaults to media port + 1 (5004 gives 5005), and that
		// value is then kept.
		if (rtcpPort == -1) {
			rtcpPort = mediaPort + 1;
		}
		return rtcpPort;
	}

	public SrtpCryptoAttribute getSrtpCrypto() {
		return srtpCrypto;
	}

	@Override
	public List<AttributeField> getCandidates() {
		return candidates;
	}

	@Override
	public String getTransportProtocol() {
		return transportProtocol;
	}

	@Override
	public String getMessagePath() {
		return messagePath;
	}

	@Override
	public String getAttribute(String name) {
		// Media-level attributes take precedence over session-level ones.
		String value = unknownAttributes.get(name);
		if (value == null) {
			value = session.getAttribute(name);
		}
		return value;
	}

	@Override
	public RtpSsrcInfo getSsrcInfo() {
		return ssrcInfo;
	}

    @Override
    public boolean isSkipMedia() {
        return skipMedia;
    }

	@Override
	public boolean isRtc() {
		return rtc;
	}

    @Override
    public void putExtension(String name, HeaderExtensionType type) {
    	try {
            // The extmap id is the first token, as in "3 urn:...". A missing extmap or a
            // non-numeric id such as "3/sendrecv" ends in the catch, and the extension is then not
            // registered.
            Integer id = Integer.parseInt(getExtmap(name).split("\\s")[0]);
            extensions.put(id, type);
        } catch (Exception e) {
            log.warn("Failed to negotiate extension " + name, e);
        }
    }

    public List<HeaderExtensionType> getPendingExtensions() {
        return null;
    }
    
    @Override
    public List<HeaderExtensionType> getNegotiatedExtensions() {
        return null;
    }

    /**
     * Looks up the fmtp list by remote payload type first, then through mapping entries whose
     * codec has this payload type. If several match, the last one iterated wins. Returns null if
     * nothing matches.
     */
    private List<FmtpParams> findFormats(int pt) {
        if (log.isDebugEnabled()) {
            log.debug("remote formats " + getRemoteFormats());
            log.debug("local formats " + getLocalFormats());
            log.debug("Payload type " + pt);
        }
        List<FmtpParams> formats = null;
        Map<Integer, List<FmtpParams>> remoteFormats = getRemoteFormats();
        if (remoteFormats == null) return formats;
        //First, search formats by payload type
        if (remoteFormats.containsKey(pt)) {
            formats = remoteFormats.get(pt);
        } else {
            Map<Integer, Codec> payloadTypeMap = getPayloadTypeMap();
            //Second, search formats by codec
            if (payloadTypeMap != null) {
                //Obtain codec payload type from the local table
                for (Map.Entry<Integer, Codec> entry : payloadTypeMap.entrySet()) {
                    if (entry.getValue().getPt() == pt) {
                        //claim formats by obtained payload type
                        formats = remoteFormats.get(entry.getKey());
                    }
                }
            }
        }
        return formats;
    }

    private Map<Integer, Codec> getPayloadTypeMap() {
        return payloadTypeMap;
    }

    private Map<String, List<FmtpParams>> getLocalFormats() {
        return localFormats;
    }

    private void parseSessionAttributes(MediaDescriptionImpl media) {
		@SuppressWarnings("unchecked")
		Vector<AttributeField> attributeFields = media.getAttributeFields();
		for (int i = 0; i < attributeFields.size(); i++) {
			AttributeField af = attributeFields.get(i);
			if (af != null && af.getAttribute() != null) {
				if ("path".equals(af.getAttribute().getName())) {
					messagePath = af.getAttribute().getValue();
					log.info("REMOTE MESSAGE PATH - " + messagePath);
				}
				String attrName = af.getAttribute().getName();
				//Store the direction attribute of the message media
				if (attrName.equals(SdpDirection.inactive + "")) {
					direction = SdpDirection.inactive;
				} else if (attrName.equals(SdpDirection.recvonly + "")) {
					direction = SdpDirection.recvonly;
				} else if (attrName.equals(SdpDirection.sendonly + "")) {
					direction = SdpDirection.sendonly;
				} else if (attrName.equals(SdpDirection.sendrecv + "")) {
					direction = SdpDirection.sendrecv;
				}
			}
		}
	}

    @SuppressWarnings("unchecked")
    private void parseMediaFormats(MediaDescriptionImpl media, String mediaType) throws SdpParseException {
		MediaField desc = media.getMediaField();
		Vector<Integer> payloadTypeValues = desc.getFormats();
		// A fresh map is made per call; it is synchronized because correctPayloadTypes and
		// resolveCodecs lock on it.
		payloadTypeMap = Collections.synchronizedMap(new HashMap<Integer, Codec>());

        /*
         * parse attributes here to update sdpStateRemote direction
         * before the codecs are resolved
         */
		Vector<AttributeField> attributeFields = media.getAttributeFields();
		// All attributes must be parsed before mapping, because mapping needs the rtpmap and fmtp
		// data and the direction must be set before codecs are resolved.
		for (int i = 0; i < attributeFields.size(); i++) {
			parseAttribute(attributeFields.get(i));
		}
		// Extensions are only negotiated once a local description exists, and only those
		// configured for this media type.
		if (session.getLocalSessionDescription() != null && extmaps.size() > 0) {
		    //process extmap against the configured extensions
            List<HeaderExtensionType> extensions = null;
            if (mediaType.equals(MediaTypes.AUDIO)) {
                extensions = session.getAudioSession().getConfiguredExtensions();
            } else {
                extensions = session.getVideoSession().getConfiguredExtensions();
            }
            for (HeaderExtensionType type : extensions) {
                if (hasExtmap(HeaderExtension.getUri(type))) {
                    putExtension(HeaderExtension.getUri(type), type);
                }
            }
		}
		
        // Dynamic types must be mapped before resolution, which consults payloadTypeMap first.
        mapDynamicPayloadTypes();
		codecs = resolveCodecs(payloadTypeValues);
		if (MediaTypes.VIDEO.equals(mediaType)) {
            // A video section never keeps audio-typed codecs, even if the payload type resolved to
            // one.
            codecs.removeIf((codec)->codec.getType().equals(CodecType.AUDIO));
        }
		if (log.isDebugEnabled()) log.debug("audioCodecs: " + codecs + " sdpStateRemote: " + sdpState);
	}

	private void parseAttribute(AttributeField attr) {
		if (attr == null || attr.getAttribute() == null) 
			return;
		String attrName = attr.getAttribute().getName();
		String attrValue = attr.getAttribute().getValue();
		if (log.isTraceEnabled()) log.trace("Parse attributeValue=" + attrValue);
		//Parse the "a=rtpmap:" parameters
		if ("rtpmap".equals(attrName)) {
			parseRtpMap(attrValue.trim());
		}
		//Parse the format parameters of the SDP "a=fmtp" parameter
		else if ("fmtp".equals(attrName)) {
			parseFmtp(attrValue.trim());
		}
		//WebRTC "inactive" mode interpreted as remote side want to stop audio/video
		else if (attrName.equals(SdpDirection.inactive + "")) {
			sdpState = SdpDirection.inactive;
		}
		//WebRTC "recvonly" mode interpreted as remote side want just to send audio/video
		else if (attrName.equals(SdpDirection.recvonly + "")) {
			sdpState = SdpDirection.recvonly;
		}
		//WebRTC "sendonly" mode interpreted as remote side want just to receive audio/video
		else if (attrName.equals(SdpDirection.sendonly + "")) {
			sdpState = SdpDirection.sendonly;
		}
		//WebRTC "sendrecv" mode
		else if (attrName.equals(SdpDirection.sendrecv + "")) {
			sdpState = SdpDirection.sendrecv;
		}
		else if ("ssrc".equals(attrName)) {
            String[] ssrcDescr = attrValue.split(" ");
            // Only the first ssrc seen is kept; a cname is taken only from lines for that ssrc.
            // For example, "12345 cname:abc" sets cname abc.
            if (ssrcInfo.getSsrc() == 0) {
                ssrcInfo.setSsrc(Long.parseLong(ssrcDescr[0]));
            }
            if (ssrcInfo.getSsrc() == Long.parseLong(ssrcDescr[0])) {
				String[] cname = ssrcDescr[1].split(":");
				if (cname.length == 2 && "cname".equalsIgnoreCase(cname[0])) {
					ssrcInfo.setCname(cname[1]);
				}
			}
		}
		else if ("rtcp-fb".equals(attrName)) {
			rtcpFeedbacks.add(attrValue.toLowerCase());
		}
		else if ("rtcp-mux".equals(attrName)) {
			// This depends on mediaPort, which process sets before the attributes are parsed.
			rtcpPort = mediaPort;
		}
		else if ("crypto".equals(attrName)) {
			srtpCrypto = SrtpCryptoAttribute.create(attrValue);
		}
		//Parse candidate attribute
		else if ("candidate".equals(attrName)) {
			if (Settings.PROCESS_REMOTE_SDP_CANDIDATES.getValue()) {
				candidates.add(attr);
			} else {
				if (log.isDebugEnabled()) log.debug("Do nothing. All WCS clients have reflexive candidates. " +
						"Remote candidates will be ignored.");
			}
		}
		else if ("extmap".equals(attrName)) {
			extmaps.add(attrValue);
			log.info("Add extmap, " + attrValue);
			LOG.info("Add extmap, " + attrValue);
		} else if ("x-norvanix-unique-id".equals(attrName)) {
            // A non-numeric value throws NumberFormatException out of process.
            uniqueId = Integer.parseInt(attrValue);
        } else if ("mid".equals(attrName)) {
        	mid = attrValue;
		} else if ("rid".equals(attrName)) {
			rids.add(attrValue);
		} else if ("simulcast".equals(attrName)) {
			simulcastEnabled = true;
		} else {
			// On duplicate names the last value wins.
			unknownAttributes.put(attrName, attrValue);
		}
	}
	
	/**
	 * Build a map of the payload types that the other part of
	 * the audio stream is using with the local payload types
	 * 
	 * Map remote dynamic codecs
	 * Maps assigned codecs with remote map by pt and codec parameters
	 */
	private void mapDynamicPayloadTypes() {
		Codec codec = null;
		for (RtpMap rtpMap : rtpMaps) {
			//map dynamic payloads, this codecs should be explicitly described in SDP
			if (rtpMap.encodingName.equalsIgnoreCase("H264")) {
				// H264 is matched by its fmtp parameters because several local variants share the
				// same name and clock rate.
				codec = assignedCodecs.findCodecByFormats(rtpMap.encodingName, fmtpParams.get(rtpMap.payloadType));
			} else {
				codec = assignedCodecs.getCodecByNameAndRate(rtpMap.encodingName, rtpMap.clockRate);
			}
			//put to map for dynamic pts only
			if (codec != null && !codec.isStaticRtpPayloadType()) {
				if (log.isDebugEnabled()) {
					log.debug("Map dynamic type: remote " + rtpMap.payloadType + " --> local " + codec.getPt());
				}
                if (rtpMap.channels != null) {
                    // This changes the channel count on the assigned codec object itself.
                    codec.setChannels(rtpMap.channels);
                }
                payloadTypeMap.put(rtpMap.payloadType, codec);
			}
			if (codec == null) {
				createRemoteCodec(rtpMap);
			}
		}
	}
	
	/**
	 * Keeps codecs unknown locally so they can still be listed as dynamic codecs by payload type.
	 */
	private void createRemoteCodec(RtpMap rtpMap) {
	    DynamicCodec remoteCodec = new DynamicCodec();
	    remoteCodec.setName(rtpMap.encodingName);
	    remoteCodec.setPt(rtpMap.payloadType);
	    remoteCodec.setSampleRate(rtpMap.clockRate);
        remoteCodec.setChannels(rtpMap.channels);
	    remoteCodecs.put(rtpMap.payloadType, remoteCodec);
	}
	
	/**
	 * Correct H.264 mapping.
	 */
	private void correctPayloadTypes() {
	    //Correct H.264 mapping
        synchronized (payloadTypeMap) {
            if (log.isDebugEnabled()) {
                log.info("correctRemoteLocalDynamicPayloadTypesTable: " + payloadTypeMap);
            }
            // The keys are snapshotted because entries are replaced or removed inside the loop.
            Object[] keys = payloadTypeMap.keySet().toArray();

            for (int j = 0, len = keys.length; j < len; j++) {
                Integer key = (Integer) keys[j];
                Codec codec = payloadTypeMap.get(key);
                if (codec.getName().equals("H264")) {
                    List<Codec> acodec = assignedCodecs.findCodecs(codec.getName(), codec.getSampleRate());
                    for (Codec codec2 : acodec) {
                        List<FmtpParams> remoteFormats = fmtpParams.get(key);
                        if (remoteFormats == null || remoteFormats.size() == 0) {
                            /*
                                default values if remote formats are missing
                             */
                            remoteFormats = new ArrayList<FmtpParams>();
                            // Absent remote fmtp is treated as baseline profile with packetization
                            // mode 0.
                            remoteFormats.add(new FmtpParams("profile-level-id", "42000A"));
                            remoteFormats.add(new FmtpParams("packetization-mode", "0"));
                        }
                        log.debug("Local and remote formats are presented for codec " + codec2.getName());
                        // A local variant is accepted when the remote packetization mode is at
                        // least the local one. The first compatible variant wins.
                        if (FmtpParams.getPacketizationMode(remoteFormats) >= FmtpParams.getPacketizationMode(codec2.getFormats())) {
                            log.debug("Remote and local formats is compatible");
                            payloadTypeMap.put(key, codec2);
                            break;
                        } else {
                            // Removal can be undone by a later compatible variant of the same
                            // codec re-putting the key.
                            payloadTypeMap.remove(key);
                            log.debug("remoteLocalDynamicPayloadTypesTable: " + payloadTypeMap);
                        }
                    }
                }
            }
        }
		if (log.isDebugEnabled()) {
            log.info("correctRemoteLocalDynamicPayloadTypesTable result: " + payloadTypeMap);
		}
	}
	
	//find if the query bit is a subset of the profile bit
    boolean isBitSubset(int profile, int query) {
        // Checks the low 8 bits: every bit set in query must be set in profile. For example,
        // profile 0xE0 and query 0x40 give true; query 0x10 gives false.
        for (int i = 0; i < 8; ++i) {
            int sub = ((profile >> (7 - i)) & 1)
                    - ((query >> (7 - i)) & 1);

            if (sub < 0) return false;
        }

        return true;
    }

	/**
	 * Parses the format parameters received from SDP
	 * 
	 * @param attributeValue
	 */
	private void parseFmtp(String attributeValue) {
	    if (log.isDebugEnabled()) log.debug("parseFormats attributeValue=" + attributeValue);
		// "96 profile-level-id=42e01f;packetization-mode=1" yields the pt 96 and two parameters.
		// Empty tokens from "; " are skipped, and a token without '=' becomes a name with a null
		// value.
		String[] formats = attributeValue.split("\\s|;");
		// A non-numeric payload type throws out of attribute parsing.
		int pt = Integer.parseInt(formats[0]);
		List<FmtpParams> fmtpParams = new ArrayList<FmtpParams>();
        for (int i = 1; i < formats.length; i++) {
            FmtpParams fmtpParam = null;
            try {
                if (Strings.isNullOrEmpty(formats[i])) continue;
                int equalOperator = formats[i].indexOf("=");
                String name = formats[i];
                String value = null;
                if (equalOperator >= 0) {
                    name = formats[i].substring(0, equalOperator);
                    value = formats[i].substring(equalOperator + 1);
                }
                fmtpParam = new FmtpParams(name, value);
                if (pt == 18 && name.equals("annexb")) {
                    // payload type 18 always gets annexb=no
                    fmtpParam.setValue("no");
                }
                fmtpParams.add(fmtpParam);
            } catch (Exception e) {
                log.warn("Can not parse. Format will be skipped: " + formats[i]);
            }
        }
		// The first fmtp for a payload type is kept; later ones are only logged.
		if (this.fmtpParams.containsKey(pt)) {
			log.warn("Only a single \"fmtp\" attribute can appear per media format");
		} else {
			this.fmtpParams.put(pt, fmtpParams);
		}
        if (log.isDebugEnabled()) log.debug("parseFormats parsed formats: " + fmtpParams);
	}
	
	/**
	 * Parses the "a=rtpmap:" parameters from SDP
	 * 
	 * @param attributeValue
	 */
	private void parseRtpMap(String attributeValue) {
        if (log.isDebugEnabled()) {
            log.debug("parseRtpMap: " + attributeValue);
        }
        // "111 opus/48000/2" gives pt 111, name opus, rate 48000 and channels 2. A missing rate
        // throws.
        String[] item = attributeValue.split("\\s");
		int pt = Integer.parseInt(item[0]);
		String[] codecItem = item[1].split("/");
		String codecName = codecItem[0];
		int sampleRate = Integer.parseInt(codecItem[1]);	
		Integer channels = null;
		if (codecItem.length > 2) {
			channels = Integer.parseInt(codecItem[2]);
		}
		// use clock rate 90000 for payload types 34 and 119 when the clock rate is 0
        if (sampleRate == 0 && (pt == 34 || pt == 119)) {
			sampleRate = 90000;
		}
        rtpMaps.add(new RtpMap(pt, sampleRate, codecName, channels));
	}

	/**
	 * Retrieves codecs for the specified media SDP
	 * @param payloadTypes list of payload types
	 * @return list of available codecs
	 */
	private List<Codec> resolveCodecs(Vector payloadTypes) {
		List<Codec> codecs = new ArrayList<Codec>();
		for (Object payloadType : payloadTypes) {
			// Payload types are processed in m-line order, so the result keeps the remote
			// preference order.
			int pt = Integer.parseInt(payloadType.toString());
			Codec codec = null;
			//First, check if there is payload type mapping for this pt
			synchronized (payloadTypeMap) {
				codec = payloadTypeMap.get(pt);
			}
			if (codec == null) {
				//No mapping, so we get it from static payload types
				codec = assignedCodecs.getCodecByPt(pt);
				//not static
				if (codec != null && !codec.isStaticRtpPayloadType()) {
				    codec = null;
				}
			}
			//If there is a codec to the payload-type
			if (codec != null) {
			    //store local formats as remote
			    storeLocalFormats(codec, pt);
				//Set remote payload type for this codec
				codec.setPt(pt);
				//Add codec to the list of supported codecs for this part of the SDP
				codecs.add(codec);
				//Add payload type and codec to list of supported codecs
				allCodecs.put(pt, codec);
			} else {
			    // An unresolved payload type is listed only if an rtpmap described it; otherwise
			    // it is silently dropped.
			    DynamicCodec remoteCodec = remoteCodecs.get(pt);
			    if (remoteCodec != null) {
			    	dynamicCodecs.add(remoteCodec);
			        allCodecs.put(pt, remoteCodec);
			    }
			}
		}
		return codecs;
	}
    
	/**
	 * Keyed by codec name, so a later payload type of the same codec overwrites the earlier entry.
	 * Missing fmtp is stored as an empty list.
	 */
	private void storeLocalFormats(Codec codec, int pt) {
        List<FmtpParams> formats = fmtpParams.get(pt);
        if (formats == null) formats = new ArrayList<FmtpParams>();
        localFormats.put(codec.getName(), formats);
        if (log.isDebugEnabled()) log.debug("setLocalFormats: localFormats put codec=" + codec.getName() + " formats: " + formats);
    }

    /**
     * Find common format.
     *
     * Common format is the first format whose name is present in both lists.
     *
     * @param remoteFormats list of formats from remote SDP description
     * @param localFormats list of formats from local SDP description
     * @param renegotiation true to return the local format, false to return the remote one
     * @return common format or null if there is none
     */
    private FmtpParams findCommonFormat(List<FmtpParams> remoteFormats, List<FmtpParams> localFormats, boolean renegotiation) {
        // Remote order decides which match is found first. Both lists must be non-null.
        FmtpParams params = null;
        if (renegotiation) {
            for (FmtpParams rParam : remoteFormats) {
                for (FmtpParams lParam : localFormats) {
                    if (lParam.getName().equals(rParam.getName())) {
                        return lParam;
                    }
                }
            }
        } else {
            for (FmtpParams rParam : remoteFormats) {
                for (FmtpParams lParam : localFormats) {
                    if (lParam.getName().equals(rParam.getName())) {
                        return rParam;
                    }
                }
            }
        }
        return params;
    }

    private String extractDigits(String input) {
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            if (Character.isDigit(input.charAt(i))) {
                digits.append(input.charAt(i));
            }
        }
        return input;
    }

    /**
     * Return numbers and names of negotiated extension
     *
     * @return
     */
    public Map<Integer, HeaderExtensionType> getExtensionMap() {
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

	public void setMid(String mid) {
		this.mid = mid;
	}

	/**
	 * Holds RTP map values received from SDP
	 *
	 */
	private class RtpMap {
		
		/** The payload type. */
		int payloadType;
		
		/** The clock rate. */
		int clockRate;
		
		/** The encoding name. */
		String encodingName;
        
        /** The number of channels if supported. */
        Integer channels;
		
		/**
		 * Constructs new rtp map.
		 *
		 * @param payloadType payload type
		 * @param clockRate clock rate
		 * @param encodingName encoding name
		 */
		public RtpMap(int payloadType, int clockRate, String encodingName, Integer channels) {
			super();
			this.payloadType = payloadType;
			this.clockRate = clockRate;
			this.encodingName = encodingName;
            this.channels = channels;
		}
		
	}

	@Override
	public boolean isSimulcast() {
		return simulcastEnabled;
	}

	@Override
	public List<String> getRids() {
		return rids;
	}

	@Override
	public List<String> getRidIds() {
		// Keeps only the rid id, the first space-separated token: "h send" gives "h".
		List<String> ridIds = new ArrayList<String>(rids.size());
		for (String rid : rids) {
			ridIds.add(rid.split(" ")[0]);
		}
		return ridIds;
	}

	@Override
	public String getLegacyField() {
		return null;
	}
	
}
