/*
 * Manages the media side of one SIP call: it takes even local RTP ports from a static pool shared
 * by every instance, opens an audio RTP session and, when video is enabled, a video one, each with
 * a player attached as packet listener, and opens an MSRP session if the call carries a message
 * stream. initByRemoteSdp must run after construction: it parses the peer's SDP, points the RTP
 * sessions at the remote address and ports, picks the audio codec through setAudioCodec and builds
 * the video configuration. createLocalSdp offers the remote codecs remembered from that step. stop
 * closes sessions, codecs and transcoders and puts the ports back into the pool, once per
 * instance.
 */
package com.norvanix.media;

import com.norvanix.media.codec.CodecNull;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.ICodec;
import com.norvanix.media.exception.NoCommonAudioCodecsException;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.h264.H264Profile;
import com.norvanix.media.rtp.CallRecorder;
import com.norvanix.media.rtp.RtpAudioPlayer;
import com.norvanix.media.rtp.RtpAudioStreamer;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.rtp.RtpVideoPlayer;
import com.norvanix.media.rtp.RtpVideoStreamer;
import com.norvanix.media.sdp.SdpCreator;
import com.norvanix.media.sdp.SdpProcessor;
import com.norvanix.media.transcoder.audio.AudioTranscoder;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.exception.PortsBusyException;
import com.norvanix.sip.call.SipCall;

import gov.nist.javax.sdp.SessionDescriptionImpl;
import gov.nist.javax.sdp.parser.SDPAnnounceParser;
import gov.nist.jrtp.RtpManager;
import gov.nist.jrtp.RtpSession;

import java.net.URI;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

import msrp.MSRPSessionListener;
import msrp.Session;
import msrp.SimpleMSRPSessionListener;

public class MediaSession {
	private Config config;
	private final String hostAddress;
	/**
	 * -1 marks a port not yet taken from the pool; the video port stays -1 when video is disabled,
	 * and freeMediaPort ignores non-positive values.
	 */
	private int localAudioPort = -1, localVideoPort = -1;
	private SessionDescription localSdp;
	private RtpManager rtpManager;
	private RtpSession rtpAudioSession, rtpVideoSession;
	private Session msrpSession;
	/**
	 * Replaced by null in stop once the MSRP session is torn down.
	 */
	MSRPSessionListener msrpSessionListener = new SimpleMSRPSessionListener();
	private RtpAudioStreamer rtpAudioStreamer;
	private RtpVideoStreamer rtpVideoStreamer;
	private RtpAudioPlayer rtpAudioPlayer;
	private RtpVideoPlayer rtpVideoPlayer;
	private CallRecorder callRecorder;

	private SipCall sipCall;
	/**
	 * Null until initByRemoteSdp finishes; it then holds the remote audio codecs followed by the
	 * video codecs, and createLocalSdp passes it on.
	 */
	private List<ICodec> remoteCodecs = null;
	private SdpProcessor sessionDescriptionProcessor;

	private ICodec currentRemoteAudioCodec;
	private ICodec localCodec;
	private AudioTranscoder rtpAudioPlayerTranscoder;
	private AudioTranscoder rtpAudioStreamerTranscoder;

	/**
	 * The remote directions start as sendrecv and are replaced by what the remote SDP declares;
	 * the message direction stays null until a remote SDP is parsed.
	 */
	public SdpState sdpStateAudioRemote = SdpState.sendrecv;
	public SdpState sdpStateVideoRemote = SdpState.sendrecv;
	public SdpState sdpStateMessageRemote = null;

	private boolean initialized = false;
	/**
	 * Set only at the end of stop, so a second stop call just logs and releases nothing twice.
	 */
	private volatile boolean terminated = false;

	/**
	 * Pool of free even local ports, filled by the static block; getMediaPort takes from the head
	 * and freeMediaPort appends to the tail, both inside a lock on the list.
	 */
	private static List<Integer> mediaPorts = Collections.synchronizedList(new ArrayList());

	/**
	 * Takes the ports first, then opens the RTP sessions on them; if any step throws, stop returns
	 * whatever ports were taken to the pool before the exception is rethrown.
	 */
	public MediaSession(String hostAddress, SipCall sipCall) throws Exception {
		this.config = Config.getInstance();
		this.sipCall = sipCall;
		this.hostAddress = hostAddress;

		rtpManager = new RtpManager(this.hostAddress);

		try {
			initMediaPorts();
			Logger.logger.info(4, "MediaSession() audioPort: " + localAudioPort + " videoPort: " + localVideoPort);
			initRtpAudioSession();
			initRtpVideoSession();

			// An MSRP session is opened only when the call has a message-stream state.
			if(sipCall.getSdpStateMessage() != null) {
				msrpSession = new Session(this, null);
				msrpSession.addMSRPSessionListener(msrpSessionListener);
			}
		} catch (Exception e) {
			stop();
			throw e;
		}
	}

	/**
	 * Switches the audio codec when the peer changes payload type; it does nothing before a codec
	 * has been chosen or when the type matches the current one, and an unknown payload type is
	 * only logged.
	 */
	public void setCodec(int payloadType) {
		if (currentRemoteAudioCodec == null) { return; }
		if (payloadType != currentRemoteAudioCodec.getPt()) {
			ICodec codec = Codecs.getInstance().findCodecByPayloadType(payloadType);
			if (codec != null) {
				setAudioCodec(codec);
			} else {
				Logger.logger.error("Can not change codec to "+payloadType);
			}
		}
	}

	/**
	 * Requires initByRemoteSdp to have set the SDP processor, which is read at the end. The
	 * previous remote and local codecs are closed first, and the argument is cloned so that only
	 * the clone is initialized and kept.
	 */
	public synchronized void setAudioCodec(ICodec codec) {
		Logger.logger.info(4, "MediaSession.setAudioCodec " + codec.getName() + " currentRemoteAudioCodec=" + currentRemoteAudioCodec);
		if(currentRemoteAudioCodec != null) {
			currentRemoteAudioCodec.close();
		}
		if(localCodec != null) {
			localCodec.close();
		}
		currentRemoteAudioCodec = codec.clone();
		currentRemoteAudioCodec.init();

		Logger.logger.info("L1: " + currentRemoteAudioCodec + " " + localCodec);

		int payloadTypeJavaPlayer, payloadTypeRemote;
		// Chooses the payload type on the RTMP-client side. With the switch property on and a
		// client player version of at least 110, remote types 0, 8, 18 and 100 map to 8 and any
		// other maps to 100; otherwise it is always 100. Example: remote 18 with version 110 gives
		// 8, remote 3 gives 100.
		if (config.propertyUseAlawUlawSpeexSwitch()) {
			payloadTypeRemote = codec.getPt();
			if (getSipCall().getSipUserAgent().getRtmpClient().getRtmpClientConfig().getMajorMinorPlayerVersion() >= 110) {
				switch (payloadTypeRemote) {
				case 0:
				case 18:
				case 100:
				case 8:
					payloadTypeJavaPlayer = 8;
					break;
				default:
					payloadTypeJavaPlayer = 100;
				}
			} else {
				payloadTypeJavaPlayer = 100;
			}
		} else {
			payloadTypeJavaPlayer = 100;
		}

		// The registry must hold a codec for payload type 8 or 100; the clone is initialized so it
		// can be closed independently on the next change.
		localCodec = Codecs.getInstance().findCodecByPayloadType(payloadTypeJavaPlayer).clone();
		localCodec.init();
		// The client is told the chosen local codec name only when the switch property is on,
		// matching the case where the type can differ from 100.
		if (config.propertyUseAlawUlawSpeexSwitch()) getSipCall().getRtmpClient().notifyAudioCodec(localCodec.getName());
		Logger.logger.info("Initialized LOCAL_CODEC_PT: " + localCodec.getName());

		// Both transcoders are created once and then reused; every later codec change only calls
		// setCodec on them, so getters keep returning the same instances until stop sets them to
		// null.
		if (rtpAudioPlayerTranscoder == null) {
			rtpAudioPlayerTranscoder = new AudioTranscoder(localCodec, currentRemoteAudioCodec);
			Logger.logger.info(4, "MediaSession create inTranscoder " + rtpAudioPlayerTranscoder.hashCode());
		}

		if (rtpAudioStreamerTranscoder == null) {
			rtpAudioStreamerTranscoder = new AudioTranscoder(localCodec, currentRemoteAudioCodec);
			Logger.logger.info(4, "MediaSession create outTranscoder " + rtpAudioStreamerTranscoder.hashCode());
		}

		rtpAudioPlayerTranscoder.setCodec(localCodec, currentRemoteAudioCodec);
		Logger.logger.info(4, "inTranscoder.setCodec " + codec.getName());

		rtpAudioStreamerTranscoder.setCodec(localCodec, currentRemoteAudioCodec);
		Logger.logger.info(4, "outTranscoder.setCodec " + codec.getName());

		// Outgoing RTP packets carry the payload type of the negotiated remote codec.
		rtpAudioStreamer.setPayloadType(currentRemoteAudioCodec.getPt());

		// The player accepts every payload type offered in the remote SDP except 101, so a
		// mid-call switch to another offered codec is not dropped.
		List<ICodec> codecs = getSessionDescriptionProcessor().getAudioCodecs();
		Set<Integer> payloadTypes = new HashSet();
		for (ICodec audioCodec : codecs) {
			// 101 is the telephone-event payload type
			if (101 == audioCodec.getPt()) {
				Logger.logger.info("TELEPHONE_EVENT excluded");
				continue;
			}
			payloadTypes.add(audioCodec.getPt());
		}
		rtpAudioPlayer.setSupportedPayloads(payloadTypes);
	}

	/**
	 * Only unassigned ports are taken. If the audio port is taken and the video port then throws
	 * PortsBusyException, the constructor's stop returns the audio port.
	 */
	private void initMediaPorts() throws PortsBusyException {
		if(localAudioPort == -1) {
			localAudioPort = getMediaPort();
		}
		if(Config.VIDEO_ENABLED && localVideoPort == -1) {
			localVideoPort = getMediaPort();
		}
	}

	/**
	 * The player is registered as listener before receiving starts, so incoming packets reach it
	 * from the first one; any failure is logged and rethrown unchecked.
	 */
	private void initRtpAudioSession() {
		try {
			rtpAudioPlayer = new RtpAudioPlayer(this);
			rtpAudioStreamer = new RtpAudioStreamer(this);
			if(rtpAudioSession == null) {
				rtpAudioSession = rtpManager.createRtpSession(localAudioPort);
				rtpAudioSession.addRtpListener(rtpAudioPlayer);
				rtpAudioSession.receiveRTPPackets();
			}
		} catch(Exception e) {
			Logger.logger.error(e);
			throw new RuntimeException(e);
		}
	}

	private void initRtpVideoSession() {
		try {
			if(Config.VIDEO_ENABLED) {
				rtpVideoPlayer = new RtpVideoPlayer(sipCall.getRtmpClient(), this);
				if(rtpVideoSession == null) {
					rtpVideoSession = rtpManager.createRtpSession(localVideoPort);
					rtpVideoSession.addRtpListener(rtpVideoPlayer);
					rtpVideoSession.receiveRTPPackets();
				}
			}
		} catch(Exception e) {
			Logger.logger.error(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * When ignoreRemoteCodecs is true, null goes to SdpCreator instead of the remembered remote
	 * codecs. A failure is only logged, and the last successful SDP, or null if none, is returned.
	 */
	public SessionDescription createLocalSdp(Boolean ignoreRemoteCodecs, SdpState sdpStateAudio, SdpState sdpStateVideo, SdpState sdpStateMessage) {
		Logger.logger.info(4, "MediaSession.createLocalSDP() audioPort: " + localAudioPort
				+ " videoPort: " + localVideoPort + " sdpStateA: " + sdpStateAudio + " sdpStateV: " + sdpStateVideo + " remoteCodecs is null: " + (remoteCodecs == null));
		try {
			SdpCreator creator = new SdpCreator(this);
			if (ignoreRemoteCodecs) {
				localSdp = creator.create(null, sdpStateAudio, sdpStateVideo, sdpStateMessage);
			} else {
				localSdp = creator.create(remoteCodecs, sdpStateAudio, sdpStateVideo, sdpStateMessage);
			}
		} catch(Exception e) {
			Logger.logger.error(e);
		}
		return localSdp;
	}

	/**
	 * Parses the remote SDP and wires both directions of the media to it. The address comes from
	 * the session-level connection line and is used for audio and video alike. An audio CodecNull
	 * result leaves the current audio codec unchanged; an unknown video codec name throws before
	 * initialized is set and before remoteCodecs is replaced.
	 */
	public List<ICodec> initByRemoteSdp(String remoteSdpBody, Boolean preferLocal) throws ParseException, UnknownHostException, SdpException, NoCommonAudioCodecsException, Exception {
		Logger.logger.info(4, "MediaSession.initByRemoteSdp() remoteSdpBody:\n" + remoteSdpBody);
		SessionDescriptionImpl sessionDescription = new SDPAnnounceParser(remoteSdpBody).parse();
		sessionDescriptionProcessor = new SdpProcessor(sessionDescription);
		sessionDescriptionProcessor.process();
		// The MSRP path is extended with the peer's message path only when this side opened an
		// MSRP session.
		if (msrpSession != null) {
			URI uri = new URI(sessionDescriptionProcessor.getRemoteMessagePath());
			msrpSession.addToPath(uri);
		}
		sdpStateAudioRemote = sessionDescriptionProcessor.getSdpStateAudioRemote();
		sdpStateVideoRemote = sessionDescriptionProcessor.getSdpStateVideoRemote();
		sdpStateMessageRemote = sessionDescriptionProcessor.getSdpStateMessageRemote();
		Logger.logger.info(4, "sessionDescription.getConnection() " + sessionDescription.getConnection());
		String address = sessionDescription.getConnection().getAddress();
		Logger.logger.info(4, "Remote media host: " + address);
		int audioPort = sessionDescriptionProcessor.getAudioPort();
		Logger.logger.info(4, "Remote audio port: " + audioPort);

		rtpAudioSession.setRemoteIpAddress(address);
		Logger.logger.info(4, "Remote host address: " + address);
		rtpAudioSession.setRemoteRtpRecvPort(audioPort);

		List<ICodec> codecs = sessionDescriptionProcessor.getAudioCodecs();
		if (codecs != null) {
			Logger.logger.info(4, "Parsed remote audio codecs: " + codecs.size());
		}

		// The telephone-event codec taken from the remote list is what sendRFC2833DTMF later sends
		// with.
		ICodec rfc2833DtmfCodec = Codecs.getInstance().getTelephoneEventCodec(codecs);
		rtpAudioStreamer.setTelephoneEvent(rfc2833DtmfCodec);

		ICodec priorityAudioCodec = Codecs.getInstance().getPriorityCodec(codecs, preferLocal);
		if (!(priorityAudioCodec instanceof CodecNull)) {
			Logger.logger.info(4, "MediaSession.init() create rtpAudioStreamer with priority codec: " + priorityAudioCodec);
			setAudioCodec(priorityAudioCodec);
		}

		if (Config.VIDEO_ENABLED) {
			int videoPort = sessionDescriptionProcessor.getVideoPort();
			rtpVideoSession.setRemoteIpAddress(address);
			rtpVideoSession.setRemoteRtpRecvPort(videoPort);

			List<ICodec> videoCodecs = sessionDescriptionProcessor.getVideoCodecs();
			ICodec priorityVideoCodec = Codecs.getInstance().getPriorityCodec(videoCodecs, preferLocal);
			// The chosen video codec is cloned and initialized before the CodecNull check, so a
			// null codec goes through clone and init as well.
			priorityVideoCodec = priorityVideoCodec.clone();
			priorityVideoCodec.init();

			if (!(priorityVideoCodec instanceof CodecNull)) {
				Logger.logger.info(4, "MediaSession.init() create rtpVideoStreamer with priority codec: "
						+ priorityVideoCodec.getName() + " " + priorityVideoCodec.getPt() + " " + priorityVideoCodec.getSampleRate());
				final RtpVideoConfig videoConfig = new RtpVideoConfig(priorityVideoCodec, rtpVideoSession, this);
				// For H264 the resolution starts from the RTMP client's width and height, and the
				// profile-level-id from the remote fmtp lines is adjusted for that resolution.
				// When the adjusted level is 10, both directions drop to 176x144.
				if ("H264".equals(priorityVideoCodec.getName())) {
					final List<FmtpParams> videoCodecFormats = priorityVideoCodec.getFormats();
					VideoResolution currentResolution = new VideoResolution(sipCall.getRtmpClient().getRtmpClientConfig().getWidth(), sipCall.getRtmpClient().getRtmpClientConfig().getHeight());
					String supportedProfileLevelId = FmtpParams.getProfileLevelId(videoCodecFormats);
					H264Profile profile = new H264Profile(supportedProfileLevelId);
					Logger.logger.info("MediaSession profile: " + profile);
					profile.changeLevel(currentResolution, 15);
					Logger.logger.info("MediaSession profile changed: " + profile);
					if (profile.getLevel() == 10) {
						currentResolution = new VideoResolution(176, 144);
						videoConfig.setPlayerVideoResolution(currentResolution);
						videoConfig.setStreamerVideoResolution(currentResolution);
					} else {
						videoConfig.setPlayerVideoResolution(currentResolution);
						videoConfig.setStreamerVideoResolution(currentResolution);
					}
					List<VideoResolution> supportedResolutions = new ArrayList();
					// A parse failure is only logged and leaves the list empty; then contains is
					// false and the loop finds nothing, so the streamer resolution stays as chosen
					// above.
					try {
						supportedResolutions = VideoResolution.parseList(sipCall.getRtmpClient().getRtmpClientConfig().getSupportedResolutions());
					} catch (Exception e) {
						Logger.logger.error(e);
					}
					// fall back to the first supported resolution that fits into the current one
					if (!supportedResolutions.contains(videoConfig.getStreamerVideoResolution())) {
						for (VideoResolution resolution : supportedResolutions) {
							if ((resolution.getWidth() <= videoConfig.getStreamerVideoResolution().getWidth())
									&& (resolution.getHeight() <= videoConfig.getStreamerVideoResolution().getHeight())) {
								videoConfig.setStreamerVideoResolution(resolution);
								break;
							}
						}
					}
					videoConfig.setProfile(profile);
					// A forced profile-level property overrides the adjusted profile and resets
					// both resolutions to the client's size, discarding the fallback chosen above.
					if (config.propertyForceProfileLevel() != null) {
						profile = new H264Profile(config.propertyForceProfileLevel());
						videoConfig.setProfile(profile);
						currentResolution = new VideoResolution(sipCall.getRtmpClient().getRtmpClientConfig().getWidth(), sipCall.getRtmpClient().getRtmpClientConfig().getHeight());
						videoConfig.setStreamerVideoResolution(currentResolution);
						videoConfig.setPlayerVideoResolution(currentResolution);
					}
					// Only the streamer resolution is reported for H264; null leaves the call's
					// player size as it was.
					setVideoResolutions(null, videoConfig.getStreamerVideoResolution());
					videoConfig.setPacketizationMode(FmtpParams.getPacketizationMode(videoCodecFormats));
				} else if ("H263".equals(priorityVideoCodec.getName())) {
					// true asks for the format of the outgoing (streamer) side and false for the
					// incoming (player) side; when no common format exists, each side falls back
					// to QCIF with value 1.
					FmtpParams outFormat = sessionDescriptionProcessor.getCommonFormat(priorityVideoCodec, true);
					FmtpParams inFormat = sessionDescriptionProcessor.getCommonFormat(priorityVideoCodec, false);
					if (outFormat == null) {
						outFormat = new FmtpParams("QCIF", "1");
					}
					videoConfig.setStreamerVideoResolution(new VideoResolution(outFormat.getWidth(), outFormat.getHeight()));
					if (inFormat == null) {
						inFormat = new FmtpParams("QCIF", "1");
					}
					videoConfig.setPlayerVideoResolution(new VideoResolution(inFormat.getWidth(), inFormat.getHeight()));
					setVideoResolutions(videoConfig.getPlayerVideoResolution(), videoConfig.getStreamerVideoResolution());
				} else if ("FLV".equals(priorityVideoCodec.getName())) {
					videoConfig.setStreamerVideoResolution(new VideoResolution(sipCall.getRtmpClient().getRtmpClientConfig().getWidth(), sipCall.getRtmpClient().getRtmpClientConfig().getHeight()));
					videoConfig.setPlayerVideoResolution(new VideoResolution(sipCall.getRtmpClient().getRtmpClientConfig().getWidth(), sipCall.getRtmpClient().getRtmpClientConfig().getHeight()));
					setVideoResolutions(videoConfig.getPlayerVideoResolution(), videoConfig.getStreamerVideoResolution());
				} else {
					throw new Exception("Unknown priorityVideoCodec: " + priorityVideoCodec);
				}

				Logger.logger.info("***** VIDEO_CONFIG *****\n" + videoConfig);
				// The video streamer exists only from here on; until then writeVideo drops frames.
				rtpVideoStreamer = new RtpVideoStreamer(videoConfig);
				rtpVideoPlayer.initTranscoder(videoConfig);
			} else {
				Logger.logger.info(4, "Priority video codec is NULL");
			}
		}

		initialized = true;

		// Rebuilt on every call, so a re-INVITE replaces the codec list used by createLocalSdp.
		remoteCodecs = new ArrayList<ICodec>();
		remoteCodecs.addAll(sessionDescriptionProcessor.getAudioCodecs());
		remoteCodecs.addAll(sessionDescriptionProcessor.getVideoCodecs());

		return remoteCodecs;
	}

	/**
	 * A null argument leaves that side's size on the call untouched, but the client is notified
	 * either way; any failure is logged, not thrown.
	 */
	public void setVideoResolutions(VideoResolution playerVideoResolution, VideoResolution streamerVideoResolution) {
		Logger.logger.info("setVideoResolutions: playerVideoResolution=" + playerVideoResolution + " streamerVideoResolution=" + streamerVideoResolution);
		try {
			if (playerVideoResolution != null) {
				sipCall.setPlayerVideoWidth(playerVideoResolution.getWidth());
				sipCall.setPlayerVideoHeight(playerVideoResolution.getHeight());
			}
			if (streamerVideoResolution != null) {
				sipCall.setStreamerVideoWidth(streamerVideoResolution.getWidth());
				sipCall.setStreamerVideoHeight(streamerVideoResolution.getHeight());
			}
			sipCall.getRtmpClient().notifyVideoFormat(sipCall);
		} catch (Exception e) {
			Logger.logger.error("Can not notifyVideoFormat", e);
		}
	}

	/**
	 * A recorder is created and initialized only when the record property is set; otherwise
	 * getCallRecorder returns null.
	 */
	public void initRecorder() {
		if(Config.getInstance().getProperty("record") != null) {
			callRecorder = new CallRecorder(sipCall);
			callRecorder.init();
		}
	}

	/**
	 * Sends with the telephone-event codec set by initByRemoteSdp.
	 */
	public void sendRFC2833DTMF(String char1) {
		rtpAudioStreamer.writeDTMF(char1);
	}

	/**
	 * The listener is removed and the receiver stopped before shutDown, so the player gets no
	 * packets while it is being stopped. The port goes back to the pool in finally, even when a
	 * step throws.
	 */
	private void stopAudio() {
		try {
			if(rtpAudioSession != null) {
				Logger.logger.info(4, "MediaSession stopAudio " + localAudioPort);
				rtpAudioSession.removeRtpListener(rtpAudioPlayer);
				rtpAudioSession.stopRtpPacketReceiver();
				rtpAudioSession.shutDown();
			}
			if(currentRemoteAudioCodec != null) {
				currentRemoteAudioCodec.close();
				currentRemoteAudioCodec = null;
			}
			if (rtpAudioPlayerTranscoder != null) {
				rtpAudioPlayerTranscoder.close();
				rtpAudioPlayerTranscoder = null;
			}
			if (rtpAudioStreamerTranscoder != null) {
				rtpAudioStreamerTranscoder.close();
				rtpAudioStreamerTranscoder = null;
			}

			if (rtpAudioPlayer != null) {
				rtpAudioPlayer.stop();
			}
			if (rtpAudioStreamer != null) {
				rtpAudioStreamer.stop();
			}
			if (callRecorder != null) {
				callRecorder.stop();
			}
		} catch (Exception e) {
			Logger.logger.error(e);
		} finally {
			freeMediaPort(localAudioPort);
		}
	}

	/**
	 * Does nothing when video is disabled, which also keeps the unassigned -1 video port away from
	 * the pool.
	 */
	private void stopVideo() {
		if (Config.VIDEO_ENABLED) {
			try {
				if (rtpVideoStreamer != null) {
					Logger.logger.info(4, "rtpVideoStreamer.stop()");
					rtpVideoStreamer.stop();
				}
				if (rtpVideoPlayer != null) {
					Logger.logger.info(4, "rtmpVideoStreamer.stop()");
					rtpVideoPlayer.stop();
				}
				if (rtpVideoSession != null) {
					Logger.logger.info(4, "rtpVideoSession.shutdown()");
					rtpVideoSession.removeRtpListener(rtpVideoPlayer);
					rtpVideoSession.stopRtpPacketReceiver();
					rtpVideoSession.shutDown();
				}
			} catch (Exception e) {
				Logger.logger.error(e);
			} finally {
				freeMediaPort(localVideoPort);
			}
		}
	}

	/**
	 * Called by the constructor on failure as well as at call end; terminated is set only after
	 * both media sides and MSRP are released.
	 */
	public void stop() {
		Logger.logger.info(4, "MediaSession.stop()");
		if(!terminated) {
			stopAudio();
			stopVideo();
			if(this.msrpSession != null) {
				this.msrpSession.tearDown();
				this.msrpSession = null;
				this.msrpSessionListener = null;
			}
			terminated = true;
			Logger.logger.info(4, "MediaSession has been terminated");
		} else {
			Logger.logger.info(4, "MediaSession: " + localAudioPort + ", " + localVideoPort + " already terminated");
		}
	}

	static {
		int mediaPortFrom = Integer.parseInt(Config.getInstance().getProperty("media_port_from"));
		int mediaPortTo = Integer.parseInt(Config.getInstance().getProperty("media_port_to"));
		if (mediaPortFrom % 2 != 0) {
			mediaPortFrom += 1;
		}
		for (int i = mediaPortFrom; i <= mediaPortTo; i+=2) {
			mediaPorts.add(i);
		}
	}

	/**
	 * Hands out the head of the pool; an empty pool makes remove(0) throw
	 * IndexOutOfBoundsException, which becomes PortsBusyException.
	 */
	private static int getMediaPort() throws PortsBusyException {
		int result;
		synchronized(mediaPorts) {
			try {
				result = mediaPorts.remove(0);
			} catch(IndexOutOfBoundsException e) {
				throw new PortsBusyException("All local media ports is busy");
			}
			Logger.logger.info(4, "MediaSession.getMediaPort() my port: "+result);
			Logger.logger.info(4, "Current media ports: " + mediaPorts.size());
		}
		return result;
	}

	/**
	 * Skips non-positive ports and ports already present, so releasing the same port twice does
	 * not duplicate it; returned ports go to the tail and are reused after the older free ones.
	 */
	private static void freeMediaPort(int port) {
		synchronized(mediaPorts) {
			if (port > 0 && !mediaPorts.contains(port)) {
				mediaPorts.add(port);
			}
			Logger.logger.info(4, "MediaSession.freeMediaPort() my port: "+port);
			Logger.logger.info(4, "Current media ports: " + mediaPorts.size());
		}
	}

	/**
	 * The streamer is created in the constructor, so this works from construction on; the codec
	 * and payload type come from setAudioCodec.
	 */
	public void writeAudio(byte[] audioBuffer, int len, long timestamp) {
		rtpAudioStreamer.write(audioBuffer, timestamp);
	}

	/**
	 * Frames are dropped while no video streamer exists: video disabled, no common video codec, or
	 * remote SDP not yet processed.
	 */
	public void writeVideo(byte[] videoBuffer, int len, long timestamp) {
		if(rtpVideoStreamer == null) {
			return;
		}
		rtpVideoStreamer.write(videoBuffer, timestamp);
	}

	/**
	 * True only after initByRemoteSdp has run to the end without throwing.
	 */
	public boolean isInitialized() {
		return initialized;
	}

	public SipCall getSipCall() {
		return sipCall;
	}

	public CallRecorder getCallRecorder() {
		return callRecorder;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public int getLocalAudioPort() {
		return localAudioPort;
	}

	public int getLocalVideoPort() {
		return localVideoPort;
	}

	public SdpProcessor getSessionDescriptionProcessor() {
		return sessionDescriptionProcessor;
	}

	public ICodec getCurrentRemoteAudioCodec() {
		return currentRemoteAudioCodec;
	}

	public RtpSession getRtpAudioSession() {
		return rtpAudioSession;
	}

	public Session getMsrpSession() {
		return msrpSession;
	}

	/**
	 * Null before the first setAudioCodec and again after stop.
	 */
	public AudioTranscoder getRtpAudioPlayerTranscoder() {
		return rtpAudioPlayerTranscoder;
	}

	public AudioTranscoder getRtpAudioStreamerTranscoder() {
		return rtpAudioStreamerTranscoder;
	}
}
