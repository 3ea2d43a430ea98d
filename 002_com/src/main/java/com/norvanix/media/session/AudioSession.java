/*
 * Runs one audio stream of a media session and keeps two codec clones: a streamer codec, chosen
 * from a payload type or codec name, and a player codec, whose local payload type comes from the
 * proxy session, RTMP settings, the stream or global settings. Codec changes go through
 * setAudioCodecByPt, setAudioCodecByName or checkCodecs, then switchCodec and
 * resolveLocalPayloadType. The result is reported to the stream, the SIP call, the media client
 * and the WAV recorder. Outgoing packets go to an RtpAudioStreamer, either directly or through the
 * session's output pacer, and incoming RTP reaches an AudioPacketListener. The SDP direction
 * decides which statistics are sampled and when hold callbacks fire. An RTP activity timer shares
 * the volatile rtpActive flag with this class.
 */
package com.norvanix.media.session;

import com.norvanix.participant.Endpoint;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.media.error2.MediaException;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.TelephoneEvent;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.DynamicCodec;
import com.norvanix.media.rtp.AudioPacketListener;
import com.norvanix.media.rtp.RtpActivityTimerTask;
import com.norvanix.media.rtp.RtpAudioStreamer;
import com.norvanix.media.rtp.recorder.WavRecorder;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.sdp2.AudioSdpFactory;
import com.norvanix.media.sdp2.BaseSdpBuilder;
import com.norvanix.media.stats.AudioStatistic;
import com.norvanix.media.stats.StatSamplerThread;
import com.norvanix.media.stats.VideoStatistic;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.concurrent.TaskScheduler;
import com.norvanix.rtcp.RtpPacketListener;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.sip.call.SipCallImpl;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.util.HexUtils;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sdp.MediaDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audio session implementation
 *
 * @see MediaSession
 *
 */
public class AudioSession extends MediaStreamSession<RtpPacket> {

	private final static String LOGGER_NAME = "_com.norvanix.media.AudioSession";
	/**
	 * A fixed static logger kept next to the per-client logger; stopSession writes its debug and
	 * error lines to both.
	 */
	private final static Logger log2 = LoggerFactory.getLogger(LOGGER_NAME);
	private Logger logger;

	/**
	 * Raw codec configuration bytes. switchCodec adds them, hex-encoded, as a "config" fmtp
	 * parameter to the clone it creates, so a value set here only takes effect at the next codec
	 * switch.
	 */
	private byte[] playerConfig;
	private byte[] streamerConfig;
	/**
	 * Zero means no override; any other value is applied to each new streamer codec in
	 * switchCodec.
	 */
	private int bitrate = 0;

	/**
	 * Both are per-session clones. In the proxy DynamicCodec case they are the same object, which
	 * is why stopSession compares them before closing.
	 */
	private Codec streamerCodec;
	private Codec playerCodec;

	private RtpAudioStreamer sender;
	private AudioPacketListener rtpHandler;

	private VideoStatistic audioMetrics;
	private AudioStatistic sessionMetrics;

	/**
	 * Volatile because the codec setters set it on caller threads, while the activity timer task
	 * reads and resets it on the scheduler thread.
	 */
	private volatile boolean rtpActive = false;

	/**
	 * Null while no activity detection is scheduled; start and stop check it so that repeated
	 * calls do nothing extra.
	 */
	private ScheduledFuture rtpActivityTimer;

	
	private static final String MEDIA_STREAM_ID = "1";


	/**
	 * Create an instance of audio session
	 *
	 * @param session
	 * @param rtpport the local port
	 * @param dtls
	 * @param ice
	 * @param allowedCodecs
	 * @throws Exception
	 */
	public AudioSession(MediaSession session, int rtpport, boolean dtls, boolean ice, Codecs allowedCodecs) throws Exception {
		super(session, -1);
		this.logger = mediaClient.getWCSClient().getLogger(LOGGER_NAME);
		preInit(rtpport, dtls, ice, allowedCodecs);
		this.rtpParticipantInfo.setParticipantId("rtp/audio/" + session.getId());
		// Both directions start as sendrecv until setSdpState or detectSdpState changes them.
		this.sdpState = SdpDirection.sendrecv;
		this.remoteSdpState = SdpDirection.sendrecv;
		setMediaStreamIdentification(MEDIA_STREAM_ID);

		printPort();
		// A session without a stream gives both statistics objects an empty stream name.
		this.sessionMetrics = new AudioStatistic(session.getId(), session.getStream() == null ? "" : session.getStream().getName());
		this.audioMetrics = new VideoStatistic(session.getId(), session.getStream() == null ? "" : session.getStream().getName());
	}

	void feedAudioMetrics (AudioDataChunk chunk) {
		printCachedKeys();
		printPort();
		// The chunk is counted by the VideoStatistic held in audioMetrics, which setSdpState
		// samples only while the direction is neither recvonly nor inactive.
		this.audioMetrics.onPacket(chunk);
	}

	void feedSessionMetrics (AudioDataChunk chunk) {
		printCachedKeys();
		printPort();
		// sessionMetrics is sampled only while the direction is neither sendonly nor inactive.
		this.sessionMetrics.onPacket(chunk);
	}

	/**
	 * GEt codec by rtp payload type
	 *
	 * @param pt rtp payload
	 * @return
	 */
	public Codec findCodec(int pt) {
		// The media processor's codec list takes precedence; the session's own list is searched
		// only when there is no processor.
		if (this.mediaProcessor != null) {
			return this.mediaProcessor.findCodec(Integer.valueOf(pt));
		}
		return codecs.getCodecByPt(pt);
	}

	/**
	 * Set audio codec
	 *
	 * @param pt rtp payload type
	 * @return true, codec exists
	 */
	public synchronized boolean setAudioCodecByPt(int pt) {
		// Any codec selection counts as RTP activity for the activity timer, even when the payload
		// type turns out to be unknown.
		this.rtpActive = true;
		if (logger.isDebugEnabled()) {
			logger.debug("setAudioCodec " + pt + " this: " + this + " id " + this.getId());
		}
		// The result is false both for an unknown payload type and for a codec equal to the
		// current streamer codec, because applyCodec skips equal codecs.
		Codec newCodec = findCodec(pt);
		if (newCodec != null) {
			return applyCodec(newCodec);
		} else {
			logger.error("setAudioCodec Can not find codec with payload type '" + pt + "'");
			return false;
		}
	}

	/**
	 * Find and set audio codec by its name
	 *
	 * @param newCodec
	 */
	public synchronized void setAudioCodecByName(Codec newCodec) {
		this.rtpActive = true;
		// The caller's codec object is changed: its payload type is replaced by the local entry's
		// when name and sample rate match. For example, an opus codec arriving with 109 whose name
		// and rate match a local entry at 111 is applied as 111; without a match it keeps its own
		// type.
		Codec supported = this.codecs.getCodecByNameAndRate(newCodec.getName(), newCodec.getSampleRate());
		if (null != supported) {
			newCodec.setPt(supported.getPt());
		}

		// The boolean from applyCodec is dropped here, so callers cannot tell whether a switch
		// happened.
		applyCodec(newCodec);
	}

	private boolean applyCodec(Codec newCodec) {
		// Codec equality decides the outcome. An equal codec leaves both clones, the recorder and
		// all notifications untouched.
		if (null == this.streamerCodec || !this.streamerCodec.equals(newCodec)) {
			switchCodec(newCodec);
                        return true;
		}
                return false;
	}

	private void switchCodec(Codec newCodec) {

		if (logger.isDebugEnabled()) {
			logger.debug("setAudioCodec newCodec=" + newCodec +
						 "\nstreamerCodec=" + streamerCodec +
						 "\nplayerCodec=" + playerCodec +
						 "\nid=" + this.getId());
		}

		//close old streamer codec
		if (streamerCodec != null) {
			streamerCodec.close();
		}
		//clone codec because it be can accessed by different threads
		streamerCodec = newCodec.clone();
		if (streamerConfig != null) {
			// Added only when a streamer config has been stored, for example by ensureAacConfig
			// during an earlier checkCodecs.
			streamerCodec.getFormats().add(new FmtpParams("config", HexUtils.toHexString(streamerConfig)));
		}
		if (bitrate != 0) {
			streamerCodec.setBitrate(bitrate);
		}
		if (null != this.mediaSession.getStream()) {
			this.mediaSession.getStream().setAudioCodec(streamerCodec.getName());
		}
		// The codec name goes to the call's remote codec when this session is the call's SIP media
		// session; otherwise it goes to the local codec.
		SipCallImpl call = this.mediaSession.getSipCall();
		if (call != null) {
			if (this.mediaSession.equals(call.getSipMediaSession())) {
				call.setRemoteAudioCodec(streamerCodec.getName());
			} else {
				call.setLocalAudioCodec(streamerCodec.getName());
			}
		}

		//close old player codec
		if (playerCodec != null) {
			playerCodec.close();
		}
		// The type is null only in the proxy DynamicCodec branch. resolveLocalPayloadType has
		// already made playerCodec the streamer object there, so the cloning below is skipped.
		Integer localAudioCodecPt = resolveLocalPayloadType(newCodec);
		if (localAudioCodecPt != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("setAudioCodec: localAudioCodecPt " + localAudioCodecPt);
			}
			//clone codec because it be can accessed by different threads
			if (null != codecs.getCodecByPt(localAudioCodecPt)) {
				// The local entry is cloned but takes the streamer's channel count. When no local
				// entry has that payload type, the new codec itself is cloned with its own type.
				playerCodec = codecs.getCodecByPt(localAudioCodecPt).clone();
				playerCodec.setChannels(streamerCodec.getChannels());
			} else {
				playerCodec = newCodec.clone();
			}
		}
		if (playerConfig != null) {
			playerCodec.getFormats().add(new FmtpParams("config", HexUtils.toHexString(playerConfig)));
		}

		// The media client is told the player codec's name, not the streamer's.
		mediaClient.notifyAudioCodec(getMediaSession().getId(), playerCodec.getName());

		if (logger.isDebugEnabled()) {
			logger.debug("setAudioCodec playerCodec: " + playerCodec);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("setAudioCodec streamerCodec: " + streamerCodec);
		}

		if (getMediaSession().getRecordable() != null) {
			// An existing recorder only gets the new codec pair; a WavRecorder is created at the
			// first switch that finds a recordable.
			if (isCallRecorderInitialized()) {
				//change player codec and streamer codec for an existing recorder
				this.recorder.changeCodecs(playerCodec, streamerCodec);
			} else {
				// A WCS call with per-user recording off is recorded only on its controlling side;
				// every other recordable session gets a recorder.
				if (getMediaSession().isWCSCall() && !Settings.RECORDING_BY_USER.getValue()) {
					//record only a call initiator
					if (getMediaSession().isControlling()) {
						if (logger.isTraceEnabled()) {
							logger.trace("Record this call only for initiator");
						}
						initRecorder(new WavRecorder(getId(), mediaClient), playerCodec, streamerCodec);
					}
				} else {
					//record in any other case
					initRecorder(new WavRecorder(getId(), mediaClient), playerCodec, streamerCodec);
				}
			}
		}
	}

	/**
	 * Chooses the player's payload type in this order: proxy session, RTMP media, stream, settings
	 * switch, and finally a default of 100. For example, with no proxy, no RTMP, no stream and the
	 * switch off, the result is 100.
	 */
	private Integer resolveLocalPayloadType(Codec newCodec) {
		Integer localAudioCodecPt = null;

		if (proxySession != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("setAudioCodec proxySessionID=" + proxySession.getId() + " codec=" + streamerCodec.getName());
			}
			// A DynamicCodec is shared with the player instead of looked up, and null is returned.
			if (streamerCodec instanceof DynamicCodec) {
				this.playerCodec = this.streamerCodec;
			} else {
				// Name-based mapping: speex, mpeg4-generic, G722 and G729 follow the proxy
				// processor's codec, opus gets 111, PCMA and PCMU keep their own payload type, and
				// any other name gets 100.
				switch (newCodec.getName()) {
					case "speex":
					case "mpeg4-generic":
					case "G722":
					case "G729":
						Codec proxyCodec = null;
						if (proxySession.getMediaProcessor() != null) {
							// Only the first codec of the proxy's processor is considered. If that
							// payload type and its name/rate are both unknown locally, the
							// fallback 100 is used.
							proxyCodec = proxySession.getMediaProcessor().getCodecs().get(0);
						}
						if (null == proxyCodec) {
							localAudioCodecPt = 100;
						} else {
							// A matching payload type wins first, then a translation by name and
							// rate. For example, a proxy codec at 97 that is unknown locally as
							// 97, but whose name and rate match a local entry at 110, yields 110.
							if (codecs.getCodecByPt(proxyCodec.getPt()) != null) {
								localAudioCodecPt = proxyCodec.getPt();
								if (logger.isDebugEnabled()) {
									logger.debug("Using codec from proxy session");
								}
							} else if (codecs.getCodecByNameAndRate(proxyCodec.getName(), proxyCodec.getSampleRate()) != null) {
								localAudioCodecPt = codecs.getCodecByNameAndRate(proxyCodec.getName(), proxyCodec.getSampleRate()).getPt();
								if (logger.isDebugEnabled()) {
									logger.debug("Using codec from proxy session with PT translation from " +
											proxyCodec.getPt() + " to " + localAudioCodecPt);
								}
							} else {
								localAudioCodecPt = 100;
							}
						}
						break;
					case "opus":
						localAudioCodecPt = 111;
						break;
					case "PCMA":
					case "PCMU":
						localAudioCodecPt = newCodec.getPt();
						break;
					default:
						localAudioCodecPt = 100;
				}
			}
		} else if (getMediaSession().isRtmpMedia()) {
			// Uses the codec forced for RTMP, or the current streamer codec when nothing
			// recognised is forced.
			localAudioCodecPt = this.getRtmpCodec().getPt();
		} else if (null != this.getMediaSession().getStream()) {
			// The local codec with the same name and rate is used; otherwise the codec's own
			// payload type is kept.
			Codec localCodec = this.codecs.getCodecByNameAndRate(newCodec.getName(), newCodec.getSampleRate());
			localAudioCodecPt = localCodec != null ? localCodec.getPt() : newCodec.getPt();
		} else if (Settings.USE_ALAW_ULAW_SPEEX_SWITCH.getValue()) {
			final String forceLocalAudioCodec = Settings.FORCE_LOCAL_AUDIO_CODEC.getValue();
			// With no forced codec, payload types 0, 8 and 100 are kept and every other type,
			// including 18, becomes 8. For example, a codec at 9 gives 8.
			if (forceLocalAudioCodec == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("setAudioCodec forceLocalAudioCodec is null");
				}
				int pt = newCodec.getPt();
				switch (pt) {
					case 0:
					case 8:
					case 100:
						localAudioCodecPt = pt;
						break;
					case 18:
						localAudioCodecPt = 8;
						break;
					default:
						localAudioCodecPt = 8;
				}
			} else {
				// Forced "alaw" gives 8 and "ulaw" gives 0; "speex16" and any other string give
				// 100.
				if ("alaw".equals(forceLocalAudioCodec)) {
					localAudioCodecPt = 8;
				} else if ("ulaw".equals(forceLocalAudioCodec)) {
					localAudioCodecPt = 0;
				} else if ("speex16".equals(forceLocalAudioCodec)) {
					localAudioCodecPt = 100;
				} else {
					localAudioCodecPt = 100;
				}
				logger.info("forceLocalAudioCodec {} {}", forceLocalAudioCodec, localAudioCodecPt);
			}
		} else {
			localAudioCodecPt = 100;
		}
		return localAudioCodecPt;
	}

	public Codec getRtmpCodec() {
		// Maps the forced setting to a payload type and returns a clone of the local entry:
		// "mpeg4-generic" gives 102, for example. An unset or unrecognised value returns the
		// streamer codec object itself, which may be null.
		String forceAudioCodec = Settings.FORCE_RTMP_AUDIO_CODEC.getValue();
		Integer localAudioCodecPt = -1;
		if ("alaw".equals(forceAudioCodec)) {
			localAudioCodecPt = 8;
		} else if ("ulaw".equals(forceAudioCodec)) {
			localAudioCodecPt = 0;
		} else if ("speex16".equals(forceAudioCodec)) {
			localAudioCodecPt = 100;
		} else if ("mpeg4-generic".equals(forceAudioCodec)) {
			localAudioCodecPt = 102;
		}

		logger.info("forceRtmpAudioCodec {} {}", forceAudioCodec, localAudioCodecPt);

		if (localAudioCodecPt == -1) {
			return this.getCurrentCodec();
		} else {
			return codecs.getCodecByPt(localAudioCodecPt).clone();
		}
	}

	/**
	 * Initialize audio streamer
	 */
	@Override
	public void initStreamer(boolean stream) {
		// Without a processor, or when it skips media, nothing is built, so send and sendMessage
		// drop their input.
		if (this.mediaProcessor != null && !this.mediaProcessor.isSkipMedia()) {
			super.initStreamer(stream);
			// The sender is created once and registered with the output pacer only at creation.
			if (sender == null) {
				sender = new RtpAudioStreamer(this);
				if (this.getMediaSession().getOutputPacer() != null) {
					this.getMediaSession().getOutputPacer().register(sender);
				}
			}

			// The telephone-event codec is looked up again on every call, from the processor's
			// current codec list.
			TelephoneEvent dtmfCodec = codecs.getTelephoneEventCodec(mediaProcessor.getCodecs());
			sender.setTelephoneEvent(dtmfCodec);
		}
	}
	

	@Override
	public void initSessionAndPlayer(Endpoint rtp, Endpoint rtcp) throws PortAllocationException {
		// The transport is built at most once, and never when its creation is suppressed. Calling
		// initStreamer first lets the existing sender receive the RTP port here.
		if (this.rtpSession == null && !this.isSupressTransportCreation()) {
			this.rtpHandler = new AudioPacketListener(this);
			newRtpSession(rtp, rtcp, this.transformEngine, rtpHandler, rtpHandler, null);
			if (this.sender != null) {
				this.sender.setPort(rtp.getPort());
			}
		}
	}

	@Override
	public List<HeaderExtensionType> getConfiguredExtensions() {
		List<HeaderExtensionType> result = new ArrayList<>(2);
		// The list stays empty unless the setting is on, in which case it holds the MID and RID
		// extensions.
		if (Settings.WEBRTC_SDES_EXTENSIONS.getValue()) {
			result.add(HeaderExtensionType.SDES_MID);
			result.add(HeaderExtensionType.SDES_RID);
		}
		return result;
	}

	/**
	 * Send an RTP packet
	 *
	 * @param packet
	 */
	@Override
	public void send(RtpPacket packet) {
		if (sender != null) {
			// we send the data, so, no need to send first packet
			this.isFirstPacket = false;
			// With a pacer, the packet is queued by its RTP timestamp; otherwise it is sent at
			// once. Without a sender it is dropped.
			if (this.getMediaSession().getOutputPacer() != null) {
				this.getMediaSession().getOutputPacer().schedule(packet.getTimestamp(), packet);
			} else {
				sender.sendPacket(packet);
			}
		}
	}

	/**
	 * Apply statistics settings for this audio session
	 *
	 * @param metricSettings is the map of metric configuration
	 */
	@Override
	public void applyMetricFilter(HashMap<MetricType, AtomicInteger> metricSettings) {
		// The same metric configuration is applied to both statistics objects.
		this.sessionMetrics.applyConfig(metricSettings);
		this.audioMetrics.applyConfig(metricSettings);
	}

	@Override
	public void setSdpState(SdpDirection sdpState) {
		super.setSdpState(sdpState);
		// For example, recvonly keeps sessionMetrics and drops audioMetrics, sendonly does the
		// reverse, inactive drops both and sendrecv samples both.
		if (SdpDirection.sendonly.equals(sdpState) || SdpDirection.inactive.equals(sdpState)) {
			StatSamplerThread.getInstance().removeStatistics(sessionMetrics);
		} else {
			StatSamplerThread.getInstance().addStatistics(sessionMetrics);
		}
		if (SdpDirection.recvonly.equals(sdpState) || SdpDirection.inactive.equals(sdpState)) {
			StatSamplerThread.getInstance().removeStatistics(this.audioMetrics);
		} else {
			StatSamplerThread.getInstance().addStatistics(this.audioMetrics);
		}
	}

	@Override
	public Codec getCurrentCodec() {
		// The streamer clone; null before the first switch and after stopSession.
		return this.streamerCodec;
	}

	/** Same as {@link #getCurrentCodec()}. */
	public Codec getCodec() {
		return getCurrentCodec();
	}

	/** Same as {@link #getCurrentCodec()}. */
	public Codec getActiveCodec() {
		return getCurrentCodec();
	}

	/** Same as {@link #getCurrentCodec()}. */
	public Codec getAudioCodec() {
		return getCurrentCodec();
	}

	/** Same as {@link #setAudioCodecByName(Codec)}. */
	public void setAudioCodec(Codec codec) {
		setAudioCodecByName(codec);
	}

	@Override
	public BaseSdpBuilder newSdpFactory() {
		// A new factory is built on every call, bound to this session and its codec list.
		return new AudioSdpFactory(this, codecs);
	}

	/**
	 * Get common local and remote codec and
	 * set it as current
	 *
	 * @param md SDP media description
	 * @throws MediaException if codecs not found or failed to parse params
	 */
	public void checkCodecs(MediaDescription md, boolean overrideWithClientCodecs) throws MediaException {
		if (logger.isDebugEnabled()) {
			logger.debug("checkCodecs: audioDescription: " + md);
		}
		try {
			String pt;
			// The processor's first codec is used unless the client's codecs should override it or
			// there is no processor. In that case the first format of the SDP media line is used.
			if (mediaProcessor != null && !overrideWithClientCodecs) {
				// get codec from the server codec list
				pt = mediaProcessor.getCodecs().get(0).getPt() + "";
			} else {
				pt = (String) md.getMedia().getMediaFormats(true).get(0);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("checkCodecs pt: " + pt);
			}
			// A parse failure or an empty format list also throws; the catch below turns every
			// such failure into the same MediaException.
			if (Strings.isNullOrEmpty(pt) || 101 == Integer.parseInt(pt)) { //we do not support only telephone-event
				throw new MediaException("No common codecs");
			}

			Codec codec = findCodec(Integer.parseInt(pt));
			// An unknown payload type leaves the codecs unchanged without an error. switchCodec is
			// called directly, without applyCodec's equality check, so an equal codec is still
			// re-cloned and reported.
			if (codec != null) {
				switchCodec(codec);
			}
			// AAC configs are resolved only when a processor exists and either codec is
			// mpeg4-generic.
			if (streamerCodec != null && this.mediaProcessor != null && (streamerCodec.getName().equals(
					"mpeg4-generic") || playerCodec.getName().equals("mpeg4-generic"))) {
				ensureAacConfig();
			}
		} catch (Exception e) {
			//We can't find a compatible codec here
			throw new MediaException("No common codecs");
		}

	}

	/**
	 * Stores AAC configuration bytes for each mpeg4-generic codec. They reach a codec only as an
	 * fmtp parameter at the next switchCodec.
	 */
	private void ensureAacConfig() {
		//get the AAC config from streamer codec
		if (streamerCodec != null && streamerCodec.getName().equals("mpeg4-generic")) {
			byte[] config = null;
			// The proxy's player config is reused only when the proxy's current codec equals this
			// streamer codec.
			if (proxySession != null) {
				Codec proxyCodec = proxySession.getCurrentCodec();
				if (streamerCodec.equals(proxyCodec)) {
					config = ((AudioSession) proxySession).getPlayerConfig();
				}
			}
			if (config == null) {
				// A separate clone is initialised just to read the encoder extradata, leaving the
				// session's codec untouched. On CodecException a warning is logged and the config
				// stays null.
				Codec codec = streamerCodec.clone();
				codec.init();
				try {
					config = codec.getEncoderExtradata();
					codec.close();
				} catch (CodecException e) {
					logger.warn("Failed to get AAC config from streamer codec");
				}
			}
			if (config != null) {
				setStreamerConfig(config);
			} else {
				logger.warn("AAC streamer config not available");
			}
		}

		//get the AAC config from player codec
		if (playerCodec != null && playerCodec.getName().equals("mpeg4-generic")) {
			byte[] config = null;
			// The processor's hex config is looked up by the streamer codec's payload type. If it
			// is missing or empty, the proxy's streamer config and then encoder extradata are
			// tried.
			String playerCodecConfig = mediaProcessor.getConfig(streamerCodec.getPt());
			if (Strings.isNullOrEmpty(playerCodecConfig)) {
				config = getProxyPlayerConfig();
			} else {
				config = HexUtil.fromHex(playerCodecConfig);
			}
			if (config == null) {
				Codec codec = playerCodec.clone();
				codec.init();
				try {
					config = codec.getEncoderExtradata();
					codec.close();
				} catch (CodecException e) {
					logger.warn("Failed to get AAC config from player codec");
				}
			}
			if (config != null) {
				setPlayerConfig(config);
			} else {
				logger.warn("AAC player config not available");
			}
		}
	}

	/*
	 * Gets the proxy session's streamer config when its codec matches the player codec
	 */
	private byte[] getProxyPlayerConfig() {
		// Returns the proxy's streamer config only when the proxy's codec equals the player codec.
		// The proxy is cast to AudioSession, so it must be one whenever the codecs match.
		byte[] config = null;
		if (proxySession != null) {
			Codec proxyCodec = proxySession.getCurrentCodec();
			if (playerCodec.equals(proxyCodec)) {
				config = ((AudioSession) proxySession).getStreamerConfig();
			}
		}
		return config;
	}

	/**
	 * Send message (DTMF)
	 *
	 * @param message
	 */
	public void sendMessage(String message) {
		// DTMF digits are written only once initStreamer has created the sender.
		if (sender != null) {
			sender.writeDtmf(message);
		}
	}

	/** Same as {@link #sendMessage(String)}. */
	public void sendDtmf(String digits) {
		sendMessage(digits);
	}

	public void stopSession() {
		if (logger.isDebugEnabled()) {
			logger.debug("stop id: " + this.getId());
		}
		if (log2.isDebugEnabled()) {
			log2.debug("stop id: " + this.getId());
		}

		// The terminated flag makes later calls only log. A failing step skips the remaining
		// steps, but the port is still released and the session is still marked terminated.
		if (!terminated) {
			try {
				stopRtpActivityDetection();
				if (this.rtpSession != null) {
					// The listener is removed before the RTP session stops.
					this.rtpSession.removeListener((RtpPacketListener) rtpHandler);
					this.rtpSession.stop();
				}
				if (playerCodec != null) {
					// When both fields hold the same object, it is closed only once, through the
					// streamer below.
					if (playerCodec != streamerCodec) {
						playerCodec.close();
					}
					playerCodec = null;
				}
				if (streamerCodec != null) {
					streamerCodec.close();
					streamerCodec = null;
				}
				if (rtpHandler != null) {
					rtpHandler.release();
				}
				if (sender != null) {
					sender.stop();
				}
				if (isCallRecorderInitialized()) {
					this.recorder.stop();
				}
				StatSamplerThread.getInstance().removeStatistics(sessionMetrics, audioMetrics);
			} catch (Exception e) {
				logger.error("Can not stop media session correct " + this.getId(), e);
				log2.error("Can not stop media session correct " + this.getId(), e);
			} finally {
				// Runs whether or not teardown threw.
				MediaSessionImpl.releasePort(localPort);
			}

			terminated = true;
			if (logger.isDebugEnabled()) {
				logger.debug("id " + this.getId() + " has been terminated");
			}
			if (log2.isDebugEnabled()) {
				log2.debug("id " + this.getId() + " has been terminated");
			}
		}
	}

	/**
	 * Derives the local direction from the remote one: remote sendonly gives recvonly (or inactive
	 * if the local side is also sendonly), remote recvonly gives sendonly, and remote inactive
	 * gives inactive. Remote sendrecv gives sendrecv, or sendonly when the local side is inactive.
	 * Hold callbacks fire only when notifyCachedReInvite is true.
	 */
	public void detectSdpState(boolean notifyCachedReInvite) {
		SdpDirection sdpStateA = getSdpState();

		if (logger.isDebugEnabled()) {
			logger.debug("detectSdpState sdpStateA=" + sdpStateA.toString() + " remoteSdpState=" +
					remoteSdpState.toString());
		}

		//verifica per hold
		if (SdpDirection.sendonly.equals(remoteSdpState)) {
			if (SdpDirection.sendonly.equals(sdpStateA)) {
				sdpStateA = SdpDirection.inactive;
			} else {
				sdpStateA = SdpDirection.recvonly;
			}
			if (notifyCachedReInvite) {
				getMediaSession().setHolded(true);
				mediaClient.callbackHold(getId(), true);
			}

		} else if (SdpDirection.recvonly.equals(remoteSdpState)) {
			sdpStateA = SdpDirection.sendonly;
			if (notifyCachedReInvite) {
				getMediaSession().setHolded(true);
				mediaClient.callbackHold(getId(), true);
			}

		} else if (SdpDirection.sendrecv.equals(remoteSdpState)) {
			// Leaving an inactive local state yields sendonly without an unhold callback. Only a
			// local state that is not inactive becomes sendrecv and reports hold false.
			if (SdpDirection.inactive.equals(sdpStateA)) {
				sdpStateA = SdpDirection.sendonly;
			} else {
				sdpStateA = SdpDirection.sendrecv;
				if (notifyCachedReInvite) {
					getMediaSession().setHolded(false);
					mediaClient.callbackHold(getId(), false);
				}
			}
		} else if (SdpDirection.inactive.equals(remoteSdpState)) {
			sdpStateA = SdpDirection.inactive;
			if (notifyCachedReInvite) {
				getMediaSession().setHolded(true);
				mediaClient.callbackHold(getId(), true);
			}
		}
		// setSdpState always runs, even when the remote state matches none of the four, so
		// statistics registration is re-evaluated.
		setSdpState(sdpStateA);
	}


	public Codec getStreamerCodec() {
		return streamerCodec;
	}

	public Codec getPlayerCodec() {
		return playerCodec;
	}


	public AudioPacketListener getRtpHandler() {
		return this.rtpHandler;
	}

	public RtpAudioStreamer getSender() {
		return this.sender;
	}

	public byte[] getPlayerConfig() {
		return playerConfig;
	}

	public void setPlayerConfig(byte[] playerConfig) {
		// Only stored. It is used at the next switchCodec and by a proxy peer's ensureAacConfig
		// through getPlayerConfig.
		this.playerConfig = playerConfig;
		if(logger.isDebugEnabled()) {
			logger.debug("Player config was set");
		}
	}

	public byte[] getStreamerConfig() {
		return streamerConfig;
	}

	public void setStreamerConfig(byte[] streamerConfig) {
		this.streamerConfig = streamerConfig;
		logger.info("Streamer config was set");
	}

	public void startRtpActivityDetection() {
		// A call made while a timer is already scheduled does nothing.
		if (null == this.rtpActivityTimer) {
			final boolean pullDetection =
					Settings.RTMP_PULL_RTP_ACTIVITY_DETECTION.getValue();
			final String name = RtpActivityTimerTask.AUDIO_ACTIVITY_NAME;
			//define media activity detection task
			final RtpActivityTimerTask mediaActivityTask = new RtpActivityTimerTask(name) {

				@Override
				public boolean isEnabled() {
					return getSession().isAudioRtpAcivityEnabled();
				}

				@Override
				public boolean isRtpReceived() {
					return rtpActive;
				}

				@Override
				public void setActivityFlag(boolean isActive) {
					rtpActive = isActive;
				}

				@Override
				public SdpDirection getSdpState() {
					// An RTMP agent with pull detection enabled always reports recvonly; otherwise
					// the live sdpState field is read at each check.
					if (getMediaClient().getMediaConfig().getClientConfig().isRtmpAgent() && pullDetection) {
						return SdpDirection.recvonly;
					} else {
						return sdpState;
					}
				}

				@Override
				public MediaSession getSession() {
					return mediaSession;
				}

				@Override
				public void cancelTimer() {
					stopRtpActivityDetection();
				}
			};
			//start audio media activity detection task
			try {
				long period = getMediaSession().getRtpActivityTimeout();
				// The timeout is used as both the initial delay and the period. On failure the
				// timer stays null, so a later call can try again.
				this.rtpActivityTimer = TaskScheduler.schedule(mediaActivityTask, period, period);
				logger.info("Rtp activity detecting started, port " + this.getLocalPort());
			} catch (Throwable t) {
				logger.warn("Failed to start rtp activity detecting, port " + this.getLocalPort());
			}
		}
	}

	public void setStreamName(String name) {
		// The new name is passed to both statistics objects.
		this.sessionMetrics.setStreamName(name);
		this.audioMetrics.setStreamName(name);
	}

	private void stopRtpActivityDetection() {
		if (null != this.rtpActivityTimer) {
			if (logger.isDebugEnabled()) {
				logger.debug("Stop audio rtpActivityTimer");
			}
			// cancel(true) may interrupt a run in progress. Resetting the field to null lets
			// startRtpActivityDetection schedule a new timer.
			this.rtpActivityTimer.cancel(true);
			this.rtpActivityTimer = null;
		}
	}
	public void registerMetrics () {
		// Both objects are added whatever the current direction; a later setSdpState may remove
		// one of them.
		StatSamplerThread.getInstance().addStatistics(this.sessionMetrics, this.audioMetrics);
	}

	public VideoStatistic getAudioMetrics () {
		return this.audioMetrics;
	}

	public AudioStatistic getSessionMetrics () {
		return sessionMetrics;
	}

	public void setBitrate(int bitrate) {
		// The value is applied only at the next switchCodec.
		this.bitrate = bitrate;
	}
}
