/*
 * Builds and queries the set of media codecs that one side of a session may negotiate. create
 * builds the instance and then runs loadCodecs. loadCodecs picks a comma-separated list from
 * settings by the remote user agent and initiator role, strips names excluded for the CodecMode
 * and names the license denies, and creates codec objects in list order with falling priorities.
 * Through one CodecLoader it also gives them fresh dynamic payload types. Later lookups scan that
 * shared list and return clones, while filterAudioCodecs and filterVideoCodecs remove entries from
 * it in place. Static helpers rank a remote codec list for selection.
 */
package com.norvanix.media.codec;

import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.media.codec.video.AudioCodecSetting;
import com.norvanix.media.codec.video.MpvCodec;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec.video.FlvVideoCodec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.TelephoneEvent;
import com.norvanix.media.codec.audio.aac.AAC;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.audio.g711.AbstractG711;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.codec.audio.g711.G711Ulaw;
import com.norvanix.media.codec.audio.g722.G722Factory;
import com.norvanix.media.codec.audio.g729ba.G729BAFactory;
import com.norvanix.media.codec.audio.opus.AbstractOpus;
import com.norvanix.media.codec.audio.opus.OpusFactory;
import com.norvanix.media.codec.audio.speex2.SpeexFactory;
import com.norvanix.media.h264.H264Profile;
import com.norvanix.media.rtp.aac.AuMode;
import com.norvanix.sdk.media.IPayloadType;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.commons.util.HexUtils;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Codecs {

	private static Logger LOG = LoggerFactory.getLogger("_com.norvanix.media.codec.Codecs");

	public static final String CODEC_G729 	= "G729";
	public static final String CODEC_PCMA 	= "PCMA";
	public static final String ALAW 	= "alaw";
	public static final String CODEC_PCMU 	= "PCMU";
	public static final String ULAW 	= "ulaw";
	public static final String CODEC_G722 	= "G722";
	public static final String OPUS 		= "opus";
    public static final String SPEEX 		= "speex";
	public static final String SPEEX16 		= "speex16";
	public static final String VORBIS 		= "vorbis";
	public static final String MPEG4_GENERIC ="mpeg4-generic";
	public static final String PCM16_LE 	= "PCM16_LE";
	public static final String FLV 	= "FLV";
	public static final String VP8 		= "VP8";
	public static final String H264 		= "H264";
	public static final String H263 		= "H263";
	public static final String H263_1998 		= "H263-1998";
	public static final String MPV 		= "MPV";
	public static final String PNG 		= "PNG";
	public static final String TELEPHONE_EVENT = "telephone-event";
	public static final String LOST_PACKET = "lost-packet";
	
	// codec priorities
	public static final int PRIORITY_100 = 100;
	public static final int PRIORITY_95 = 95;
	public static final int PRIORITY_90 = 90;
	public static final int PRIORITY_85 = 85;
	public static final int PRIORITY_80 = 80;
	public static final int PRIORITY_75 = 75;
	public static final int PRIORITY_70 = 70;
	public static final int PRIORITY_60 = 60;
	public static final int PRIORITY_50 = 50;
	public static final int PRIORITY_45 = 45;

	/**
	 * Clock rate that findCodecByFormats uses for its name-and-rate lookup when the remote formats
	 * carry no usable profile-level-id.
	 */
	public static final int VIDEO_CLOCK_RATE = 90000;

    /**
     * Profile-level-id used by createH264Codecs when the PROFILES setting is null; the string is
     * passed on as given.
     */
    public static final String DEFAULT_PROFILE_LEVEL_ID = "42e01f";

    /**
     * Used only when the chosen setting returns null; the order here also sets priorities, so
     * earlier names get larger priority numbers.
     */
    public static final String DEFAULT_CODECS = "opus,alaw,ulaw,g729,speex16,g722,mpeg4-generic,telephone-event,h264,vp8,flv,mpv";

	/**
	 * Filled once at class load from the DISABLE_RTC_ATA setting and shared by every instance; it
	 * stays empty when that setting is null or empty.
	 */
	private static String[] disableRtcAtaCodecs = new String[0];

	static {
		String codecs = Settings.DISABLE_RTC_ATA.getValue();
		if(!Strings.isNullOrEmpty(codecs)) {
			disableRtcAtaCodecs = codecs.split(",");
		}
		if(LOG.isDebugEnabled()) LOG.debug("disable_rtc_ata: " + Arrays.toString(disableRtcAtaCodecs));
	}

	private String userAgent = null; // remote user agent
	private boolean initiator = false; // whether this side initiates the session
	private CodecMode source; // which codec list will be use (for example SIP or SFU, etc.)

	/** Collection of all codecs which we can use */
	private final List<Codec> codecs = new LinkedList<Codec>();

	// if true, the avoid-transcoding algorithm is disabled
	private boolean disableRtcAvoidTranscodingAlg = Settings.DISABLE_RTC_AVOID_TRANSCODING_ALG.getValue();

	/**
	 * Set only by excludeCodecs in SIP_AS_RTMP mode; when it equals mpeg4-generic, loadCodecs
	 * appends one extra 48000 Hz AAC entry after its loop.
	 */
	private String rtmpAudioCodec = null;

    /** Finds codecs by its name and sample rate */
    public List<Codec> findCodecs(String name, int sampleRate) {
        List<Codec> matchingCodecs = new LinkedList<Codec>();
        for (Codec codec : codecs) {
            // The name matches ignoring case, but the sample rate must be equal; the returned
            // entries are the loaded objects themselves, not clones, sorted with
            // PriorityComparator.
            if (name.equalsIgnoreCase(codec.getName()) && sampleRate == codec.getSampleRate()) {
                matchingCodecs.add(codec);
            }
        }
        Collections.sort(matchingCodecs, new PriorityComparator());
        return matchingCodecs;
    }

	public static Codecs create(String userAgent, boolean initiator, CodecMode source)
	{
		// The constructor alone leaves the codec list empty, so lookups on an instance that was
		// only constructed find nothing; create also loads it.
		Codecs codecs = new Codecs(userAgent, initiator, source);
		codecs.loadCodecs();
		return codecs;
	}
	
	public Codecs(String userAgent, boolean initiator, CodecMode source) {
		this.userAgent = userAgent;
		this.initiator = initiator;
		this.source = source;
	}
	
	public static String normalizeCodecName(String codecName) {
		// Maps config spellings to lookup names ignoring case: alaw to PCMA, ulaw to PCMU, speex16
		// to speex; any other name, and null, come back unchanged.
		if (codecName != null) {
			if (ALAW.equalsIgnoreCase(codecName)) {
				return CODEC_PCMA;
			} else if (ULAW.equalsIgnoreCase(codecName)) {
				return CODEC_PCMU;
			} else if (SPEEX16.equalsIgnoreCase(codecName)) {
				return SPEEX;
			}
		}
		return codecName;
	}
	
	/** Loads the configured codecs and assigns their priorities and payload types */
	void loadCodecs() {
		String codecs = getPreferableCodecs();

		// This can only switch disableRtcAvoidTranscodingAlg on; the list loaded below does not
		// depend on it.
		disableRtcAta(userAgent);

		if (LOG.isDebugEnabled()) {
			LOG.debug("disableRtcAvoidTranscodingAlg: " + disableRtcAvoidTranscodingAlg + " remoteUserAgent: " + userAgent + " codecs: " + codecs);
		}

		// A null setting falls back to DEFAULT_CODECS; an empty string is kept, and after
		// exclusion it yields no codecs while the loop still runs once.
		if (codecs == null) {
			codecs = DEFAULT_CODECS;
		} else if (LOG.isDebugEnabled())
			LOG.info("Loaded codecs from config...");
		// Exclusion runs before the license filter and also sets rtmpAudioCodec, which is read
		// only after the loop, so this order must stay.
		codecs = excludeCodecs(codecs.trim(), source);
		try {
			codecs = filterLicensedCodecs(codecs);
		} catch (Exception e) {
			LOG.error("Fatal error, Can not load codecs", e);
			// Any exception from the license check ends the whole process with status 1.
			System.exit(1);
		}
		// Each listed name lowers priority by 100 before it is handled. With DEFAULT_CODECS, opus
		// gets 9900, alaw 9800 and so on down to mpv at 8800. Names that create nothing, such as
		// video names while video is disabled, still use up a step.
		int priority = 10000;
		LOG.info("codecs: " + codecs);
	    
	    CodecLoader loader = new CodecLoader();
		
		for (String codecName : Arrays.asList(codecs.split(","))) {
			priority -= 100;	//for each codec
			Codec codec = null;

			// Entries are trimmed and lower-cased, so config names match regardless of case and of
			// spaces around commas.
			String lowerName = codecName.trim().toLowerCase();
			
			//static codecs
			if (ALAW.equals(lowerName))
				codec = new G711Alaw();
			else if (ULAW.equals(lowerName))
				codec = new G711Ulaw();
			else if (SPEEX16.equals(lowerName))
				codec = SpeexFactory.newSpeexCodec();
			else if ("g729".equals(lowerName))
				codec = G729BAFactory.newG729BACodec();
			else if ("g722".equals(lowerName))
				codec = G722Factory.newG722Codec();
			else if (OPUS.equals(lowerName)) 
				codec = OpusFactory.newOpusCodec();
			else if (TELEPHONE_EVENT.equals(lowerName))
				codec = new TelephoneEvent();
			else if (MPEG4_GENERIC.equals(lowerName)) { //dynamic codecs
				// AAC adds 18 entries directly: nine sample rates in mono, then the same nine in
				// stereo. All share this step's priority and each gets its own payload type; codec
				// stays null, so the shared add below is skipped.
				List<Codec> aac = loader.createAacCodecs(priority, 1);
				this.codecs.addAll(aac);
				aac = loader.createAacCodecs(priority, 2);
				this.codecs.addAll(aac);
			} else if (Settings.VIDEO_ENABLED.getValue()) {
				if ("flv".equals(lowerName)) {
					codec = new FlvVideoCodec();
				} else if ("h264".equals(lowerName)) {
					// Adds two entries per configured profile, with priorities counting down by
					// one from this step's value.
					List<VideoCodec> h264 = loader.createH264Codecs(priority);
					this.codecs.addAll(h264);
				} else if ("vp8".equals(lowerName)) {
					codec = new AudioCodecSetting();
				} else if ("mpv".equals(lowerName)) 
					codec = new MpvCodec();
				
			}
			
			// Only single codecs get the step priority here; the AAC and H264 branches set their
			// priorities themselves.
			if (codec != null) {
				codec.setPriority(priority);
				this.codecs.add(codec);
				LOG.info("load codec: " + codecName + " priority: " + priority);
			}
			
		}

		if (MPEG4_GENERIC.equals(rtmpAudioCodec)) {
			// Priority is the last loop step plus one, which is 8801 with the twelve
			// DEFAULT_CODECS names; this entry also takes a new payload type from the same loader.
			this.codecs.add(loader.createAacCodec(++priority, 48000, 128000));
		}

		LOG.info("codecs: " + this.codecs);
	}

	private String filterLicensedCodecs(String codecs) throws Exception {
		// When the license lacks the rtc2sip_g729 feature, G729 entries, compared ignoring case,
		// are removed using the entry's own spelling. For example 'opus,g729,alaw' becomes
		// 'opus,alaw' at the first replace, and the second finds nothing.
		for (String codecName : codecs.split(",")) {
			if (codecName.equalsIgnoreCase(CODEC_G729)
					&& !Server.licenseManager.isFeatureAllowed("rtc2sip_g729")) {
				LOG.info("Codec " + codecName + " is not allowed by this license");
				codecs = codecs.replaceAll("," + codecName, "");
				codecs = codecs.replaceAll(codecName + ",", "");
			}
		}
		return codecs;
	}
	
	public Codec getCodecByPt(int pt) {
		// Holds the list's monitor while scanning and returns a clone of the first entry in load
		// order with this payload type, or null.
		synchronized(codecs) {
			for (Codec codec: codecs)
				if (pt == codec.getPt())
					return codec.clone();
		}
		return null;
	}
	
	public Codec getCodecByName(String codecName) {
		if (codecName == null) 
			return null;
		
		// The first entry in load order whose name matches ignoring case wins; the rate and
		// channel count are ignored.
		for (Codec codec: codecs) {
			if (codecName.equalsIgnoreCase(codec.getName()))
				return codec.clone();
		}
		
		return null;
	}
	
	public Codec getCodecByNameAndRate(String codecName, int rate) {
		// A rate of 0 gives null rather than matching any rate.
		if (codecName == null || rate == 0)
			return null;
		
		for (Codec codec: codecs) {
			if (codecName.equalsIgnoreCase(codec.getName()) && rate == codec.getSampleRate())
				return codec.clone();
		}
		
		return null;
	}
	
	/** Find codec based on normalized name, sample rate and channels */
	public Codec getCodec(String codecName, Integer bitrate, Integer channels) {
		// Three lookups run in turn, from most to least specific, and the bitrate argument is
		// compared with sample rates. For example getCodec("alaw", 8000, 2) tries PCMA at 8000 Hz
		// with two channels, then any PCMA at 8000 Hz, then any PCMA.
		String normalized = normalizeCodecName(codecName);
		Codec codec = getCodecByNameRateChannels(normalized, bitrate, channels);
		if (codec != null) {
			return codec;
		}
		
		codec = getCodecByNameAndRate(normalized, bitrate);
		if (codec != null) {
			return codec;
		}
		
		return getCodecByName(normalized);
	}
	
	public Codec getCodecByNameRateChannels(String codecName, int rate, int channels) {
		// A zero rate or a zero channel count gives null.
		if (codecName == null || rate == 0 || channels == 0)
			return null;
		
		for (Codec codec: codecs) {
			if (codecName.equalsIgnoreCase(codec.getName()) && rate == codec.getSampleRate()
					&& channels == codec.getChannels()) {
				return codec.clone();
			}
		}
		
		return null;
	}
	
	/**
	 * Without a profile-level-id of at least six characters, this falls back to the entry of this
	 * name at the 90000 Hz video clock. Otherwise a local codec qualifies when its
	 * packetization-mode equals the remote one and its profile value is higher than the remote
	 * one, or equal with a level at least the remote one. Each qualifying codec overwrites result,
	 * so the last one in load order is returned, or null if none qualifies.
	 */
	public Codec findCodecByFormats(String codecName, List<FmtpParams> formats) {
		Codec result = null;
		String profile = FmtpParams.findValue("profile-level-id", formats);
		if (profile == null || profile.length() < 6) {
			// missing or short profile-level-id
			return getCodecByNameAndRate(codecName, VIDEO_CLOCK_RATE);
		} else {
			int packetizationMode = FmtpParams.getPacketizationMode(formats);
			H264Profile myProfile = new H264Profile(profile);
			for (Codec myCodec: codecs) {
				if (codecName.equalsIgnoreCase(myCodec.getName())) {
					List<FmtpParams> mf = myCodec.getFormats();
					String pd = FmtpParams.findValue("profile-level-id", mf);
					int p = FmtpParams.getPacketizationMode(mf);
					// Local entries without their own profile-level-id never qualify.
					if (pd != null && packetizationMode == p) {
						H264Profile pf = new H264Profile(pd);
						if (myProfile.getProfile() < pf.getProfile()) {
							result = myCodec.clone();
						} else if (myProfile.getProfile() == pf.getProfile() && myProfile.getLevel() <= pf.getLevel()) {
							result = myCodec.clone();
						}
					}
				}
			}
			
			return result;
		}
	}
	
	/** Finds codec by payload type and sample rate */ 
	@Deprecated
	public Codec getCodecByPtAndRate(int pt, int rate) {
		synchronized(codecs) {
			for (Codec codec: codecs)
				if (pt == codec.getPt() && rate == codec.getSampleRate())
					return codec.clone();
		}
		return null;
	}

	public List<Codec> getAudioCodecs() {
		return getCodecsByType(CodecType.AUDIO);
	}

	public List<Codec> getWebRtcAudioCodecs() {
		// Starts from the priority-sorted audio clones and keeps only Opus, G.711 and
		// telephone-event entries, in their sorted order.
		List<Codec> audioCodecs = getCodecsByType(CodecType.AUDIO);
		Iterator<Codec> iter = audioCodecs.listIterator();
		while(iter.hasNext()){
			Codec codec = iter.next();
			if(!(codec instanceof AbstractOpus) && !(codec instanceof AbstractG711) && !(codec instanceof TelephoneEvent)){
				iter.remove();
			}
		}
		return audioCodecs;
	}

	/** Copies of all loaded codecs, audio and video, sorted by priority. */
	public List<Codec> toList() {
		List<Codec> sorted = new LinkedList<Codec>(codecs);
		Collections.sort(sorted, new PriorityComparator());
		List<Codec> clone = new LinkedList<Codec>();
		for (Codec codec : sorted)
			clone.add(codec.clone());
		return clone;
	}

	public List<Codec> getVideoCodecs() {
		return getCodecsByType(CodecType.VIDEO);
	}

	private List<Codec> getCodecsByType(CodecType codecType) {
		// The sort works on a copy, so the loaded list keeps its load order; the result holds
		// clones.
		List<Codec> codecs = new LinkedList<Codec>();
		for (Codec codec : this.codecs) {
			if (codecType.equals(codec.getType()))
				codecs.add(codec);
		}

		Collections.sort(codecs, new PriorityComparator());
		
		List<Codec> clone = new LinkedList<Codec>();
		for (Codec codec : codecs)
			clone.add(codec.clone());

		return clone;
	}

	
	/** Select priority codec from remote <code>codecList</code> of the same CodecType */
	public static Codec getPriorityCodec(List<Codec> codecList, Boolean initiator, boolean disableRtcAvoidTranscodingAlg) {
		// An empty list yields a NullCodec instead of null. As initiator the remote order is kept,
		// so the remote's first entry wins. Otherwise the caller's list is sorted in place by
		// local priority, honouring the avoid-transcoding flag, and its first entry is cloned.
		if (codecList.size() == 0) {
			return new NullCodec();
		}
		
		logCodecs("getPriorityCodec", codecList);
		
		if (LOG.isDebugEnabled()) LOG.info("getPriorityCodec: I'm initiator - " + initiator);
		if (!initiator) {	// sort by my priority
			Collections.sort(codecList, new PriorityComparator(disableRtcAvoidTranscodingAlg));
		}
		return codecList.get(0).clone();
	}
	
	/** Sort list <code>codecList</code> in accordance with <code>codec.priority</code> */	
	public static void sortByPriority(List<Codec> codecList) {
		if (LOG.isDebugEnabled())	LOG.debug("sortByPriority codecList:\n" + codecList);
			
		if (codecList.size() == 0)
			return;
		
		Collections.sort(codecList, new PriorityComparator());
	}
	
	public static void sortByPriorityList(List<Codec> codecList, List<Codec> priorityCodecs) {
		if (LOG.isDebugEnabled())	LOG.debug("sortByPriority\ncodecList:\n" + codecList + "\npriorityCodecs:\n" + priorityCodecs);
			
		if (codecList.size() == 0)
			return;
		
		// Sorts the caller's list in place with a comparator built from priorityCodecs.
		Collections.sort(codecList, new PriorityComparator(priorityCodecs));
	}
	
	/** Returns the first telephone-event codec from <code>codecList</code> */
	public TelephoneEvent getTelephoneEventCodec(List<Codec> codecList) {
		logCodecs("Codecs.getTelephoneEventCodec", codecList);
		
		if (codecList.size() == 0) {
			return null;
		}
		
		// Returns the object from the given list itself, not a clone.
		for (Codec codec: codecList) {
			if (codec instanceof TelephoneEvent) {
				return (TelephoneEvent) codec;
			}
		}
		
		return null;
	}
	
	static void logCodecs(final String msg, final Collection<Codec> codecList) {
		// Builds one line per codec with name, payload type, sample rate and priority, and builds
		// nothing unless debug logging is enabled.
		if (LOG.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			
			Iterator<Codec> iterator = codecList.iterator();
			sb.append(msg + ":\n");
			while (iterator.hasNext()) {
				Codec codec = iterator.next();
				sb.append("name=" + codec.getName() + "; ");
				sb.append("pt=" + codec.getPt() + "; ");
				sb.append("sampleRate=" + codec.getSampleRate() + "; ");
				sb.append("priority=" + codec.getPriority());
				sb.append("\n" );
			}
			sb.append("\n");
			
			LOG.info(sb.toString());
		}
	}
	
	public boolean hasTelephoneEventPt101(List<Codec> codecList) {
		// True if any codec in the given list uses payload type 101, whatever its kind.
		for (Codec codec: codecList) {
			if (codec.getPt() == 101)
				return true;
		}
		
		return false;
	}

	private String getPreferableCodecs() {
		// Starts from the CODECS setting, which may be null. A Flash user agent on the initiating
		// side switches to FLASH_CODECS with a default that includes vp8. A non-initiating WebRTC
		// or Flash user agent switches to FLASH_CODECS with a default without vp8.
		String codecs = Settings.CODECS.getValue();
		if (isFlash2WebRTC()) {
			codecs = Settings.FLASH_CODECS.getValue("alaw,ulaw,speex16,h264,vp8");
		} else if (isWebRTC2Flash() || isFlashOutgoing()) {
			codecs = Settings.FLASH_CODECS.getValue("alaw,ulaw,speex16,h264");
		}
		
		if (LOG.isDebugEnabled()) LOG.debug("preferableCodecs userAgent: " + userAgent + " codecs: " + codecs + " isFlash2WebRTC: " + isFlash2WebRTC() + " isWebRTC2Flash: " +isWebRTC2Flash());
		return codecs;
	}

	private String excludeCodecs(String codecs, CodecMode mode) {
		String codecsToExclude = null;

		// Picks the exclusion setting for the mode; modes not listed exclude nothing.
		switch (mode) {
		case SIP_AS_RTMP:
			codecsToExclude = Settings.CODECS_EXCLUDE_SIP_RTMP.getValue();
			rtmpAudioCodec = Settings.FORCE_RTMP_AUDIO_CODEC.getValue();
			break;
		case STREAMING:
			codecsToExclude = Settings.CODECS_EXCLUDE_STREAMING.getValue();
			break;
		case CDN:
			codecsToExclude = Settings.CODECS_EXCLUDE_CDN.getValue();
			break;
		case SFU:
			codecsToExclude = Settings.CODECS_EXCLUDE_SFU.getValue();
			break;
		case SIP:
			codecsToExclude = Settings.CODECS_EXCLUDE_SIP.getValue();
			break;
		default:
			break;
		}

		// Each excluded name is removed by three regex replacements: with the comma before it,
		// with the comma after it, then bare. So 'alaw,ulaw,g729' minus 'ulaw' becomes 'alaw,g729'
		// at the first step. Matching is case-sensitive, unlike the later parsing in loadCodecs.
		if (codecsToExclude != null && codecs != null) {
			String[] exclude = codecsToExclude.trim().split(",");
			if (exclude.length > 0) {
				for (String codec : exclude) {
					codecs = codecs.replaceAll("," + codec, "");
					codecs = codecs.replaceAll(codec + ",", "");
					codecs = codecs.replaceAll(codec, "");
				}
			}
			// An empty result is only logged, and is still returned.
			if (codecs.length() == 0) {
				LOG.error("No codecs left after applying codec list " + mode);
			}
			return codecs;
		}
		return codecs;
	}
	
	private boolean isFlashOutgoing() {
		// These three role checks compare the user agent with Flash or WebRTC ignoring case, and
		// the initiator flag decides which direction applies.
		if (!initiator && "Flash".equalsIgnoreCase(userAgent))
			return true;
		else 
			return false;
	}
	
	private boolean isFlash2WebRTC() {
		if (initiator && "Flash".equalsIgnoreCase(userAgent))
			return true;
		else 
			return false;
	}
	
	private boolean isWebRTC2Flash() {
		if (!initiator && "WebRTC".equalsIgnoreCase(userAgent))
			return true;
		else 
			return false;
	}

	/** Disable algorithm to search ATA codecs if {@code userAgent} contains particular codec */
	public void disableRtcAta(String userAgent) {
		if (Strings.isNullOrEmpty(userAgent)) {
			return;
		}

		// A null or empty user agent returns early. A case-insensitive substring match sets the
		// flag to true, and nothing here sets it back to false.
		for (String codecName : disableRtcAtaCodecs) {
			if (userAgent.toLowerCase().contains(codecName.toLowerCase())) {
				disableRtcAvoidTranscodingAlg = true;
			}
		}
		if (LOG.isDebugEnabled())	{
			LOG.debug("disableRtcAta userAgent: " + userAgent + " disableRtcAvoidTranscodingAlg: " + disableRtcAvoidTranscodingAlg);
		}
	}

	/** Same as {@link #disableRtcAta(String)}. */
	public void disable(String userAgent) {
		disableRtcAta(userAgent);
	}

	public boolean isDisableRtcAvoidTranscodingAlg() {
		return disableRtcAvoidTranscodingAlg;
	}


	/**
	 * Removes audio codecs from the loaded list in place. An entry goes if its name differs once
	 * alaw and ulaw become PCMA and PCMU, or if its rate or channel count differs when that
	 * argument is above zero. Video entries stay. For ("alaw", 8000, 0) only PCMA entries at 8000
	 * Hz remain. The result is true whenever the list held any audio codec, even if all of them
	 * were removed.
	 */
	public boolean filterAudioCodecs(String name, int rate, int channels) {
		boolean codecFound = false;
		name = toRtpCodecName(name);
		Iterator<Codec> iter = codecs.iterator();
		while(iter.hasNext()){
			Codec codec = iter.next();
			if(codec.getType().equals(CodecType.AUDIO)){
				if(!codec.getName().equalsIgnoreCase(name)){
					iter.remove();
				} else if(rate > 0 && codec.getSampleRate() != rate){
						iter.remove();
				} else if(channels > 0 && codec.getChannels() != channels){
					iter.remove();
				}
				codecFound = true;
			}
		}
		return codecFound;
	}

	private String toRtpCodecName(final String name) {
		// Unlike normalizeCodecName, this leaves speex16 unchanged.
		if(ALAW.equalsIgnoreCase(name))
			return CODEC_PCMA;
		if(ULAW.equalsIgnoreCase(name))
			return CODEC_PCMU;
		return name;
	}

    public boolean filterVideoCodecs(String codecName) {
        // Removes video entries in place by name alone, ignoring case and with no name mapping;
        // returns true whenever any video codec was present.
        boolean codecFound = false;
        Iterator<Codec> iter = codecs.iterator();
        while(iter.hasNext()){
            Codec codec = iter.next();
            if(codec.getType().equals(CodecType.VIDEO)){
                if(!codec.getName().equalsIgnoreCase(codecName)){
                    iter.remove();
                }
                codecFound = true;
            }
        }
        return codecFound;
    }

    /**
     * loadCodecs creates one loader per call, so all payload types it hands out for one Codecs
     * instance come from one allocation sequence.
     */
    static class CodecLoader {

	    /**
	     * Stays -1 until the first allocation; after that it holds the value most recently handed
	     * out.
	     */
	    private int nextPt = -1;
	    /**
	     * A copy of the preassigned dynamic types, so values recorded here are not added to
	     * IPayloadType's list.
	     */
	    private List<Integer> assignedPts = new ArrayList<Integer>(IPayloadType.ASSIGNED_DYNAMIC_TYPES);

        // next free dynamic payload type, 96 up to 127
        int allocatePt() {
            // Starts at 96 and steps past any value already in assignedPts, recording the one it
            // returns. Because nextPt still equals that value, the next call finds it taken and
            // moves on. If 96 and 97 were preassigned, calls return 98, then 99. Once nextPt is
            // 127, the check is skipped and 127 is returned on every later call.
            if (nextPt == -1) {
                nextPt = 96;
            } else if (nextPt == 127) {
                return nextPt;
            }
            if (assignedPts.contains(nextPt)) {
                nextPt++;
                return allocatePt();
            } else {
                assignedPts.add(nextPt);
                return nextPt;
            }
        }

        List<Codec> createAacCodecs(int initPriority, int channels) {
            int[] samplingRates = {48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
            List<Codec> codecs = new LinkedList<Codec>();
            int bitrate = Settings.AAC_BITRATE.getValue();
            for(int sampleRate : samplingRates) {
                AudioSettings audioSettings = new AudioSettings();
                audioSettings.setSampleRate(sampleRate);
                audioSettings.setChannels(channels);

                // lower bitrate for lower sample rates
                if(sampleRate < 16000){
                    bitrate = 32000;
                } else if(sampleRate < 24000){
                    bitrate = 64000;
                }
                audioSettings.setBitrate(bitrate);
                Codec codec = AACFactory.create(audioSettings);
                codec.setPriority(initPriority); //representative priority
                codec.setPt(allocatePt());
                List<FmtpParams> formats = new ArrayList<FmtpParams>();
                formats.add(new FmtpParams("profile-level-id", "1"));
                formats.add(new FmtpParams("mode", AuMode.HBR.toString()));
                // The config fmtp value is the hex form of this codec's AAC configuration bytes.
                byte[] config = AAC.getCodecConfig(codec);
                formats.add(new FmtpParams("config", HexUtils.toHexString(config)));
                codec.setFormats(formats);

                codecs.add(codec);
            }

            for (Codec codec : codecs) {
                LOG.info("AAC codec loaded, pt " + codec.getPt() + " sr " + codec.getSampleRate() + " ch " + codec.getChannels());
            }

            return codecs;
        }

        private Codec createAacCodec(final int priority, final int samplingRate, final int bitRate) {
            // Unlike createAacCodecs, this sets no channel count and adds no config parameter.
            final AudioSettings settings = new AudioSettings();
            settings.setBitrate(bitRate);
            settings.setSampleRate(samplingRate);

            Codec codec = AACFactory.create(settings);

            codec.setPriority(priority); //representative priority
            codec.setPt(allocatePt());
            final List<FmtpParams> formats = new ArrayList<FmtpParams>();
            formats.add(new FmtpParams("profile-level-id", "1"));
            formats.add(new FmtpParams("mode", AuMode.HBR.toString()));

            codec.setFormats(formats);

            return codec;
        }

        List<VideoCodec> createH264Codecs(int initPriority) {
            String profilesStr = Settings.PROFILES.getValue();
            if (profilesStr == null) {
                profilesStr = DEFAULT_PROFILE_LEVEL_ID;
            }
            List<VideoCodec> h264Codecs = new LinkedList<VideoCodec>();
            if (LOG.isDebugEnabled()) {
                LOG.info("Using profiles set: " + profilesStr);
            }
            String[] profiles = profilesStr.split(",");
            int offset = 0;
            for (String pl : profiles) {
                // Each profile yields a packetization-mode 1 entry and then a mode 0 entry, each
                // with its own payload type and priorities falling by one. With initPriority 9100
                // and two profiles, the priorities are 9100, 9099, 9098 and 9097.
                VideoCodec h264 = createH264Codec(allocatePt(), pl, 1, 	initPriority - offset);
                h264Codecs.add(h264);
                h264 = createH264Codec(allocatePt(), pl, 0, initPriority - ++offset);
                h264Codecs.add(h264);
                offset++;
            }

            if (LOG.isDebugEnabled()) {
                LOG.info("Load h.264 codecs into map: " + h264Codecs);
            }
            return h264Codecs;
        }

        VideoCodec createH264Codec(int pt, String pl, int packetizationMode, int priority) {
            // The entry carries only payload type, priority and the packetization-mode and
            // profile-level-id fmtp parameters.
            VideoCodec h264 = new VideoCodec();
            h264.setPt(pt);
            h264.setPriority(priority);
            List<FmtpParams> formatsList = new ArrayList<FmtpParams>();
            formatsList.add(new FmtpParams("packetization-mode", packetizationMode + ""));
            formatsList.add(new FmtpParams("profile-level-id", pl));
            h264.setFormats(formatsList);

            return h264;
        }

    }

}
