/*
 * Bridges call media from the softphone side onto RTMFP and RTMP server streams, and holds
 * per-client configuration, logging, transport and media-session state. The constructors create
 * the per-client log provider, build the callback handler by reflection, optionally create a
 * softphone, and pick a flight recorder. playAudio and playVideo map an SDP tag to a stream name
 * through the callback handler, rebase the sync time against the first usable sync time seen for
 * that tag, and push the packet to both the RTMFP publication registry and the RTMP stream
 * manager. With the video-first setting, audio for a tag is refused until playVideo has marked
 * that tag in videoSent. release sets the released flag first, so getLogger returns the
 * suppression logger from then on, and then tears down the logger state.
 */
package com.norvanix.sdk.client;

import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.sync.TimePair;
import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.sdk.client.exception.WCSClientInitializationException;
import com.norvanix.sdk.flightrecorder.EmptyFlightRecorder;
import com.norvanix.sdk.flightrecorder.FlightRecorder;
import com.norvanix.sdk.flightrecorder.IFlightRecorder;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.CallbackHandler;
import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.sdk.softphone.SoftphoneFactory;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.sdk.softphone.exception.SoftphoneFactoryException;
import com.norvanix.server.client.ICallRecordListener;
import com.norvanix.server.client.IClient;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.SessionDebugListener;
import com.norvanix.server.commons.rmi.operations.exception.RestResponseException;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.client.FlashClient;
import com.norvanix.server.rtmfp.streams.StreamRegistry;
import com.norvanix.server.rtmfp.streams.Publication;
import com.norvanix.server.rtmp.rtmp.message.AudioPacket;
import com.norvanix.server.rtmp.rtmp.message.VideoPacket;
import com.norvanix.server.rtmp.rtmp.server.RtmpStreamManager;
import com.norvanix.server.rtmp.rtmp.server.ServerStream;
import com.norvanix.sip.call.SipCall;
import com.norvanix.util.ThreadDumper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.ClientLogProvider;

public abstract class AbstractWCSClient implements WCSClient {

	private static final Logger logger_ = LoggerFactory.getLogger(AbstractWCSClient.class.getSimpleName());
	/**
	 * Name of this client's own logger: an underscore followed by the full class name.
	 */
	private static final String LOGGER_NAME = "_" + AbstractWCSClient.class.getName();
	/**
	 * Read once when the class loads; it is the key getAccessListIdentifier looks up in the
	 * client's custom config.
	 */
	private static final String CLIENT_ACL_IDENTIFIER_NAME = Settings.CLIENT_ACL_PROPERTY_NAME.getValue();

	private Logger log;
	private ClientLogProvider clientLogProvider;

	/**
	 * getLogger returns this shared logger, instead of a per-client proxy, when the setting sends
	 * dynamic logs to the server log.
	 */
	private final static Logger suppressionToServerLog = LoggerFactory.getLogger("SUPPRESSED_CLIENT_LOGS");
	/**
	 * getLogger returns this logger once the client has been released.
	 */
	private final static Logger suppressionLog = new MockLogger();;

	private final static SilenceProvider SILENCE_PROVIDER = SilenceProvider.getInstance();

	/**
	 * Read once when the class loads; when true, playAudio refuses audio for an SDP tag until
	 * videoSent holds true for it.
	 */
	private final static boolean sendVideoFirst = Settings.RTMP_SEND_VIDEO_FIRST.getValue();
	/**
	 * Keyed by SDP tag; only playVideo sets an entry to true, and a missing entry counts as not
	 * sent.
	 */
	protected Map<String, Boolean> videoSent = new HashMap<>();

	/**
	 * Media sessions keyed by SDP tag; every access goes through the lock object.
	 */
	private Map<String, MediaSession> clientMediaSessions = new HashMap<>();

	protected IClient client;
	/**
	 * getFlashClient returns the first entry; setFlashClient removes disconnected entries before
	 * it appends.
	 */
	protected List<FlashClient> flashClients = new ArrayList<>();

	protected ISoftphone softphone;
	protected ClientConfig clientConfig;
	protected MediaConfig mediaConfig;

	protected SessionDebugListener sessionDebugListener;

	private Connection connection;
	private boolean enableSessionDebug;

	private List<String> mediaProviders = new ArrayList<String>();
	
	private CallbackHandler callbackHandler;

	/**
	 * Copied from a FlashClient in the full constructor; when true, playAudio replaces audio
	 * payloads with silence.
	 */
	private boolean suppressSound;

	private MediaSession wsMediaSession;

	private ICallRecordListener callRecordListener;

	protected StringBuffer logs = new StringBuffer();
	
	// for dumping sip activity to file
	private Process sipDumpProcess;

	/**
	 * While non-null, setLoggerLevel returns without changing anything.
	 */
	private volatile Level forcedLoggerLevel;

	private volatile IClient wsTransport;

	private volatile boolean released = false;

	/**
	 * First usable sync time per SDP tag, which convertTime subtracts to give stream-relative
	 * times.
	 */
	protected Map<String, Long> deltaTimes = new HashMap<String, Long>();
	
	private IFlightRecorder flightRecorder;

	/**
	 * When set, this value takes precedence over any lookup in the custom config.
	 */
	private volatile String accessListIdentifier;

	public static final EmptyFlightRecorder emptyFlightRecorder = new EmptyFlightRecorder();

	/**
	 * Every proxy created by getLogger, keyed by name, so setLoggerLevel can switch them all; it
	 * is null after release.
	 */
	private Map<String, Logger> loggers = new HashMap<>();

	/**
	 * Lighter constructor: it sets no media config, IClient, callback handler or softphone, so
	 * their getters return null until something sets them.
	 */
	protected AbstractWCSClient(ClientConfig clientConfig) {
		this.clientConfig = clientConfig;
		clientLogProvider = new ClientLogProvider(this.clientConfig);
		log = getLogger(LOGGER_NAME);
		initFlightRecorder(this.clientConfig);
	}

	/**
	 * Full constructor; the log provider must exist before getLogger runs, because every proxy is
	 * built on it.
	 */
	protected AbstractWCSClient(ClientConfig clientConfig, MediaConfig mediaConfig, IClient client, String callbackClassName, boolean initializeSoftphone) 
			throws WCSClientInitializationException {
		this.clientConfig = clientConfig;
		this.mediaConfig = mediaConfig;
		this.client = client;

		clientLogProvider = new ClientLogProvider(this.clientConfig);
		log = getLogger(LOGGER_NAME);

		if (client instanceof FlashClient) {
			this.suppressSound = ((FlashClient)client).isSuppressSound();
		}
		
		try {
			// The callback class must have a public constructor taking a WCSClient; any reflective
			// failure is rethrown as an initialization exception.
			Class<?> handlerClass = Class.forName(callbackClassName);
			Constructor<?> c = handlerClass.getConstructor(WCSClient.class);
			callbackHandler = (CallbackHandler)c.newInstance(this);
		} catch (Exception e) {
			throw new WCSClientInitializationException("Failed to initialize callback class", e);
		}

		// initCustomSoftphone catches factory failures itself, so the softphone can stay null here
		// without an exception being thrown.
		if (initializeSoftphone) {
			try {
				initCustomSoftphone();
			} catch (Exception e) {
				throw new WCSClientInitializationException("Failed to initialize softphone", e);
			}
		}

		initCallRecordListener();
		initFlightRecorder(this.clientConfig);
	}

	/**
	 * Chosen once per instance from the setting; when disabled, all instances share the static
	 * empty recorder.
	 */
	private void initFlightRecorder(ClientConfig clientConfig) {
		if (Settings.ENABLE_FLIGHT_RECORDER.getValue()) {
			flightRecorder = new FlightRecorder(clientConfig);
		} else {
			flightRecorder = emptyFlightRecorder;
		}
	}

	@Override
	public IFlightRecorder getFlightRecorder() {
		return flightRecorder;
	}

	@Override
	public synchronized Logger getLogger(String name) {
		if (released) {
			return suppressionLog;
		}
		if (Settings.SUPPRESS_DYNAMIC_LOGS_TO_SERVER_LOG.getValue()) {
			return suppressionToServerLog;
		}
		LoggerProxy loggerProxy = new LoggerProxy(name, clientLogProvider);
		if (clientLogProvider.getLoggerLevel() != null && !Level.OFF.equals(clientLogProvider.getLoggerLevel())) {
			loggerProxy.setLog4jLoggerEnabled(true);
		}
		loggers.put(name, loggerProxy);
		return loggerProxy;
	}

	@Override
	public void setLoggerLevel(Level loggerLevel) {
		if (forcedLoggerLevel != null) {
			return;
		}
		boolean isOn = !Level.OFF.equals(loggerLevel);
		for (Logger logger: loggers.values()) {
			LoggerProxy loggerProxy = (LoggerProxy) logger;
			loggerProxy.setLog4jLoggerEnabled(isOn);
		}
		clientLogProvider.setLoggerLevel(loggerLevel);
	}

	@Override
	public void forceLoggerLevel(Level loggerLevel) {
		// The level is applied before the forced value is stored; in the reverse order,
		// setLoggerLevel would see the forced value and return without applying it.
		this.setLoggerLevel(loggerLevel);
		this.forcedLoggerLevel = loggerLevel;
	}

	@Override
	public void relaxLoggerLevel() {
		// The forced value is cleared first so the following OFF call is not ignored.
		this.forcedLoggerLevel = null;
		this.setLoggerLevel(Level.OFF);
	}

	@Override
	public boolean isLoggerLevelForced() {
		return this.forcedLoggerLevel != null;
	}

	@Override
	public Level getLoggerLevel() {
		return this.clientLogProvider.getLoggerLevel();
	}

	@Override
	public ISoftphone getSoftphone() {
		return softphone;
	}

	@Override
	public IClient getClient() {
		return client;
	}

	@Override
	public void setClientAndSendNotification(IClient client) {
		this.client = client;

		if (softphone != null && client != null && softphone.getCalls() != null) {
			for (SipCall call: softphone.getCalls().getCalls()) {
				if (call.getIncoming()) {
					try {
						getCallbackHandler().setRemoteSDP(call.getId(), getClientMediaSession(call.getId()).getLocalSessionDescription().toString(),
								false, null);
						getCallbackHandler().incomingCall(call);
					} catch (RestResponseException e) {
						log.warn("Can't process incoming call due to RestResponseException with status code " + e.getValue());
						try {
							call.hangup("Failed by request timeout");
						} catch (SoftphoneCallException sce) {
							log.error(sce.getMessage(), sce);
						}
						return;
					}
				}
			}
		}
	}

	@Override
	public synchronized FlashClient getFlashClient() {
		return (flashClients.isEmpty()) ? null : flashClients.get(0);
	}

	@Override
	public synchronized void setFlashClient(FlashClient flashClient) {
		if (!flashClients.isEmpty()) {
			Iterator<FlashClient> iter = flashClients.iterator();
			while (iter.hasNext()) {
				if (!iter.next().isConnected()) {
					iter.remove();
				}
			}
		}

		flashClients.add(flashClient);
	}


	protected void initCustomSoftphone() {
		try {
			log.info("Create custom Softphone instance for " + clientConfig.getLogin());
			softphone = SoftphoneFactory.newCustomSoftphone(this);
		} catch (SoftphoneFactoryException e) {
			log.error("Can not create Softphone", e);
		}
	}

	@Override
	public boolean playAudio(String sdpTag, Codec codec, byte[] data, long timeCode, long syncTime) {
		boolean scheduledRtmfp = false;
		boolean scheduledRtmp = false;

		if (sendVideoFirst && videoHasNotBeenSent(sdpTag)) {
			return false;
		}

		try {
			// An AAC config packet, whose first byte is 0, is passed through so the decoder
			// configuration still reaches the player.
			if (suppressSound && !isAacCodecConfig(codec, data)) {
				data = SILENCE_PROVIDER.get(codec, data, log);

				// Prefixing 0x1 puts a nonzero value where isAacCodecConfig tests for 0x0, so the
				// silenced frame is not taken for a config packet.
				if ("mpeg4-generic".equals(codec.getName())) {
					data = AudioEncoder.prependByte(data, (byte)0x1);
				}
			}

			// This value appears only in the debug line below.
			long timecode = ClockUtils.toMillis(timeCode, codec.getSampleRate());
			// One extra leading byte holds the flags header.
			byte[] audioPacket = new byte[data.length + 1];
			int type;

			// build the flags byte from the codec's audio type
			type = codec.getSwfBitsAudioType();
			// A type of -1 is only logged; the packet is still built with it.
			if (type == -1) {
				log.info("Unknown swfBitsAudioType for codec: " + codec.getName());
			}
			// Type 0x0A always gets the fixed header byte 0xAF.
			if (type == 0x0A) {
				audioPacket[0] = (byte) 0xAF;
			}
			else {
				// The type goes in the high nibble and bit 1 is set; for example, type 2 gives
				// (2<<4)+2 = 0x22.
				byte flags = (byte) ((type << 4) + (1 << 1));
				audioPacket[0] = flags;
			}

			// copy buffer data after the flags byte
			System.arraycopy(data, 0, audioPacket, 1, data.length);
			String streamName = callbackHandler.getCallbackStreamName(sdpTag);
			// The time is relative to the first sync time for this tag and is truncated to int.
			int streamTime = (int)convertTime(sdpTag, syncTime);

			if (log.isDebugEnabled()) {
				log.debug("AbstractFlashClient.playAudio(): data:" + audioPacket.length + " timecode: " + timecode + " syncTime: " + syncTime + " calculatedTime " + streamTime + " streamname: " + streamName + " codec:" + codec.getName());
			}
			// send audio packet to rmfps
			if(streamTime<0) streamTime = 0; //fix for negative streamTime

			// A missing publication is created, and an existing one that is not published is
			// started; the push result sets scheduledRtmfp.
			Publication pub = StreamRegistry.getInstance().getPublication(streamName);
			if (pub == null) {
				// register stream in rtmfp
				pub = StreamRegistry.getInstance().publish(streamName, null);
			} else if (!pub.isPublished()) {
				pub.start(null, 0, null);
			}
			scheduledRtmfp = pub.pushAudioPacket(streamTime, new PacketBuffer(audioPacket, audioPacket.length));

			// send audio packet to rmtp
			ServerStream stream = RtmpStreamManager.getInstance().getStream(streamName);
			if (stream != null) {
				// RTMP gets the packet only if a stream already exists; no stream is created here.
				scheduledRtmp = stream.pushAudioPacket(new AudioPacket(streamTime, audioPacket, audioPacket.length));
			}
		}
		catch (Exception e) {
			log.error("Can not add audio data", e);
			return false;
		}
		return scheduledRtmfp || scheduledRtmp;
	}

	/**
	 * An absent entry counts as video not yet sent.
	 */
	private boolean videoHasNotBeenSent(String sdpTag) {
		Boolean videoHasBeenSent = videoSent.get(sdpTag);

		if (videoHasBeenSent == null) {
			videoHasBeenSent = false;
		}

		return !videoHasBeenSent;
	}

	private boolean isAacCodecConfig(Codec codec, byte[] data) {
		// An empty array makes data[0] throw, and playAudio's catch turns that into a false
		// result.
		return "mpeg4-generic".equals(codec.getName()) && data[0] == 0x0;
	}

	@Override
	public void lostAudioPacket(int currentSequence) {
	}

	@Override
	public void playVideo(String sdpTag, Codec codec, byte[] data, boolean customKeyFrame, long timeCode, Integer IDR_N, long syncTime) {
		try {
			String streamName = getCallbackHandler().getCallbackStreamName(sdpTag);
			// A syncTime of -1 (not yet synchronized) is logged; it never becomes the base.
			if(syncTime == -1) {
				log.error("Synctime -1");
			}
			// A -1 received before the base is set gives 0; a -1 received after the base is set
			// gives a negative value, which is clamped below.
			int streamTime = (int)convertTime(sdpTag, syncTime);
			if (log.isDebugEnabled()) {
				log.debug("AbstractFlashClient.playVideo(): data:" + data.length + " timecode: " + timeCode + " syncTime: " + syncTime + " calculatedTime " + streamTime + " streamname: " +
						streamName + " codec:" + codec.getName());
			}
			//fix for negative streamTime
			if(streamTime < 0) {
				streamTime = 0;
			}

			// send video packet to rmfps
			Publication pub = StreamRegistry.getInstance().getPublication(streamName);
			// A missing publication is created, and an existing unpublished one is started, as in
			// playAudio.
			if (pub == null) {
				// register stream in rtmfp
				pub = StreamRegistry.getInstance().publish(streamName, null);
			} else if (!pub.isPublished()) {
				pub.start(null, 0, null);
			}
			pub.pushVideoPacket(streamTime, new PacketBuffer(data, data.length));

			// send video packet to rmtp
			ServerStream stream = RtmpStreamManager.getInstance().getStream(streamName);
			if (stream != null) {
				VideoPacket videoPacket = new VideoPacket(streamTime, data, data.length);
				stream.pushVideoPacket(videoPacket);

				// Only packets that reach an existing RTMP stream with 1 in the high nibble of the
				// first byte mark the tag, so RTMFP-only delivery never releases audio held back
				// by the video-first setting.
				if((videoPacket.getData()[0] & 0xf0) ==  0x10){
					videoSent.put(sdpTag, true);
				}
			}
		}
		catch (Exception e) {
			log.error("Can not add video data", e);
		}
	}

	private long convertTime(String streamName, long syncTime) {
		// Both callers pass the SDP tag here, so audio and video for one tag share a base. For
		// example, a base of 5000 and a later syncTime of 5040 give 40.
		if (deltaTimes.get(streamName) == null) {
			// The -1 is not stored, so the next real sync time becomes the base.
			if (syncTime == -1) return 0; // no sync time yet: not the base, sent at the start
			deltaTimes.put(streamName, syncTime);
		}
		return (syncTime - deltaTimes.get(streamName));
	}

	@Override
	public void onVideoOrientation(String sdpTag, int orientation) {
		// Orientation is forwarded only to an existing RTMP stream.
		String streamName = getCallbackHandler().getCallbackStreamName(sdpTag);

		ServerStream stream = RtmpStreamManager.getInstance().getStream(streamName);
		if (stream != null) {
			stream.onVideoOrientation(orientation);
		}
	}

	@Override
	public void playVideo(String sdpTag, RtpPacket packet, IVideoStreamProfile profile) {
	}

	@Override
	public void playVideo(AbstractDepacketizer depacketizer) {
	}

	@Override
	public MediaSession getClientMediaSession(String sdpTag) {
		MediaSession mediaSession = null;
		// lock is declared at the end of the class, but field initializers run before any
		// constructor body, so it is set before any call.
		synchronized (lock) {
			mediaSession = clientMediaSessions.get(sdpTag);
		}
		return mediaSession;
	}

	@Override
	public void addClientMediaSession(String sdpTag, MediaSession mediaSession) {
		synchronized (lock) {
			clientMediaSessions.put(sdpTag, mediaSession);
		}
	}

	@Override
	public MediaSession removeClientMediaSession(String sdpTag) {
		MediaSession mediaSession = null;
		synchronized (lock) {
			mediaSession = clientMediaSessions.remove(sdpTag);
		}
		return mediaSession;
	}

	@Override
	public ClientConfig getClientConfig() {
		return clientConfig;
	}

	@Override
	public WCSClient getWCSClient() {
		return this;
	}

	@Override
	public MediaConfig getMediaConfig() {
		return mediaConfig;
	}

	@Override
	public void callbackHold(String sdpTag, Boolean isHold) {
		callbackHandler.callbackHold(sdpTag, isHold);
	}

	@Override
	public void notifyAudioCodec(String sdpTag, String codecName) {
		callbackHandler.notifyAudioCodec(sdpTag, codecName);
	}

	@Override
	public void notifyVideoFormat(VideoFormat format, String sdpTag) {
		callbackHandler.notifyVideoFormat(format, sdpTag);
	}

	@Override
	public void notifyRecordComplete(RecordReport report) {
		// The optional settings-configured listener is told before the callback handler.
		if(callRecordListener != null) {
			callRecordListener.onRecordReport(report);
		}
		callbackHandler.notifyRecordComplete(report);
	}

	@Override
	public void notifyControlPacket(RtcpPacket packet) {
		if (log.isDebugEnabled()) {
			log.debug("notifyControlPacket called, do nothing");
		}
	}

	@Override
	public void notifyAudioTime(TimePair audioTime) {
	}

	@Override
	public void notifyVideoTime(TimePair videoTime) {
	}

	@SuppressWarnings("rawtypes")
	private void initCallRecordListener() {
		String className;
		try {
			className = Settings.CALL_RECORD_LISTENER.getValue();
			if(className == null) {
				return;
			}
			Class listenerClass = Class.forName(className);
			callRecordListener = (ICallRecordListener) listenerClass.newInstance();
		} catch (Exception e) {
			log.error("Can't init ICallRecordListener! ", e);
		}
	}

	public StringBuffer getLogs() {
		return logs;
	}

	public void appendLogs (String line) {
		logs.append(line);
	}

	@Override
	public void release() {
		// The flag is set first so getLogger hands out the suppression logger from this point on.
		released = true;
		if (log.isDebugEnabled()) {
			log.debug("Release client");
		}

		if (sipDumpProcess != null) {
			ThreadDumper.destroyDumpProcess(sipDumpProcess);
			sipDumpProcess = null;
		}

		clientLogProvider.releaseLogger();
		// After this, setLoggerLevel and getLogger have no map to use, so logging calls on the
		// client must stop.
		loggers = null; //we should avoid call logger methods after this

		if (wsTransport != null) {
			wsTransport.disconnect(1000, "");
		}
	}

	@Override
	public synchronized boolean isReleased() {
		return released;
	}

	public void setReleased(boolean released) {
		this.released = released;
	}
	
	// for dumping sip activity to file
	@Override
	public void setSipDumpProcess(Process process) {
		sipDumpProcess = process;
	}

	protected String getUser() {
		ClientConfig cc = getClientConfig();
		// When there is no config, a fixed placeholder text is returned instead of login@domain.
		return (cc == null)? "client with wrong user config" : cc.getLogin() + "@" + cc.getDomain();
	}

	@Override
	public List<String> getMediaProviders() {
		return mediaProviders;
	}

	@Override
	public void setMediaProviders(List<String> mediaProviders) {
		this.mediaProviders = mediaProviders;
	}

	@Override
	public CallbackHandler getCallbackHandler() {
		return callbackHandler;
	}

	@Override
	public IClient getWSTransport() {
		return wsTransport;
	}

	@Override
	public void setWSTransport(IClient wsTransport) {
		this.wsTransport = wsTransport;
	}

	@Override
	public boolean isApiVersion2() {
		// The whole version string must match: one digit, any single character, one or more digits
		// from 1 to 9, any character, then digits. So "2.1.5" matches but "2.0.5" does not, and a
		// null version gives false.
		String clientVersion = getClientConfig().getClientVersion();
		if(clientVersion != null) {
			return clientVersion.matches("([0-9]).([1-9]+).([0-9]+)");
		}
		return false;
	}

	@Override
	public boolean isSessionDebugEnabled() {
		return enableSessionDebug;
	}
	
	@Override
	public void setSessionDebug (boolean enabled) {
		this.enableSessionDebug = enabled;
	}

	@Override
	public SessionDebugListener getSessionDebugListener() {
		return this.sessionDebugListener;
	}

	@Override
	public void setSessionDebugListener(SessionDebugListener listener) {
		this.sessionDebugListener = listener;		
	}

	@Override
	public boolean isUsed() {
		return false;
	}

	@Override
	public MediaSession getWsMediaSession() {
		return wsMediaSession;
	}

	@Override
	public void setWsMediaSession(MediaSession wsMediaSession) {
		this.wsMediaSession = wsMediaSession;
	}

	@Override
	public Connection getConnection() {
		if (connection == null) {
			connection = new Connection();

			// sip and webrtc
			connection.setSipRegisterRequired(clientConfig.isRegRequired());
			connection.setSipLogin(clientConfig.getLogin());
			connection.setSipAuthenticationName(clientConfig.getAuthenticationName());
			connection.setSipPassword(clientConfig.getPassword());
			connection.setSipVisibleName(clientConfig.getVisibleName());
			connection.setSipDomain(clientConfig.getDomain());
			connection.setSipOutboundProxy(clientConfig.getOutboundProxy());
			connection.setSipPort(clientConfig.getPort());
			connection.setSipContactParams(clientConfig.getContactParams());

			connection.setWidth(mediaConfig.getWidth());
			connection.setHeight(mediaConfig.getHeight());
			connection.setSupportedResolutions(mediaConfig.getSupportedResolutions());

			connection.setUseDTLS(mediaConfig.isUseDTLS());
			// ws in tunnel mode
			connection.setUseWsTunnel(clientConfig.isWsTunnel());
			connection.setUseWsTunnelPacketization2(clientConfig.isWsTunnelPacketization2());
			connection.setMsePacketizationVersion(clientConfig.getMsePacketizationVersion());
			connection.setUseBase64BinaryEncoding(clientConfig.isUseBase64BinaryEncoding());

			// all
			connection.setMediaProviders(mediaProviders);
			connection.setAuthToken(clientConfig.getAuthToken());
			connection.setClientVersion(clientConfig.getClientVersion());
			connection.setClientOSVersion(clientConfig.getClientOSVersion());
			connection.setClientBrowserVersion(clientConfig.getClientBrowserVersion());
			connection.setCustomMap(clientConfig.getCustomConfig());

			// The finished connection is handed to the IClient only on this first build.
			this.client.injectRestContext(connection);
		}
		return connection;
	}

	@Override
	public void setAccessListIdentifier(String identifier) {
		this.accessListIdentifier = identifier;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getAccessListIdentifier() {
		if (accessListIdentifier != null) {
			return accessListIdentifier;
		}
		if (CLIENT_ACL_IDENTIFIER_NAME == null) {
			return null;
		}
		if (this.getClientConfig() == null) {
			return null;
		}
		if (this.getClientConfig().getCustomConfig() == null) {
			return null;
		}
		Map<String, Object> customConfigMap = this.getClientConfig().getCustomConfig();
		if (customConfigMap != null) {
			Object identifierValue = customConfigMap.get(CLIENT_ACL_IDENTIFIER_NAME);
			if (identifierValue != null) {
				return (String) identifierValue;
			} else {
				Object customValue = customConfigMap.get("custom");
				if (customValue != null) {
					identifierValue = ((Map<String, Object>)customValue).get(CLIENT_ACL_IDENTIFIER_NAME);
					if (identifierValue != null) {
						return (String) identifierValue;
					} else {
						return null;
					}
				} else {
					return null;
				}
			}
		}
		return null;
	}

	@Override
	public boolean addMediaSession(MediaSession mediaSession) {
		return false;
	}

	@Override
	public void removeMediaSession(MediaSession mediaSession) {
	}

	@Override
	public void stopInternal() {
	}

	@Override
	public void setMediaSession(MediaSession mediaSession) {
	}

	@Override
	public void setH264CodecExtraData(byte[] codecExtraData, RtpVideoConfig config) {
	}

	@Override
	public String getFlashStreamName(String sdpTag) {
		// Uses the same tag-to-stream mapping as the play methods.
		return getCallbackHandler().getCallbackStreamName(sdpTag);
	}

	/**
	 * Guards clientMediaSessions only; other maps such as videoSent and deltaTimes are not covered
	 * by it.
	 */
	private final Object lock = new Object();
}
