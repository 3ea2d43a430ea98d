/*
 * Adds an ICE agent to the media session. preInitialize builds the agent, and setRemoteSDP gives
 * it its controlling role. addMediaStreams attaches an ICE stream carrying the remote ufrag,
 * password and candidates to the audio or video session, or drops that stream when the media is
 * skipped. The agent's state changes drive the session through IceStateListener: COMPLETED runs
 * initialize to start players and streamers, FAILED notifies session listeners, and RUNNING starts
 * a timeout thread. The agent stays null until preInitialize runs, and the stream, SDP and stop
 * methods call into it.
 */
package com.norvanix.media.session;

import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.ice.IceAgent;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.rtp.recorder.RecordNameProvider;
import com.norvanix.media.error2.MediaException;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.sdp.IceCandidateField;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.sdp.SdpMediaInfo;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.sip.SipUserAgent;

import gov.nist.javax.sdp.fields.AttributeField;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import javax.sdp.SdpException;

import org.ice4j.Transport;
import org.ice4j.ice.Agent;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.IceProcessingState;
import org.ice4j.ice.NominationStrategy;

@Deprecated
public class IceMediaSession extends MediaSessionImpl {
	/**
	 * Set once by initAgent; every ICE operation in this class goes through it.
	 */
	private Agent agent;
	
	@Override
	public Agent getAgent() {
		return agent;
	}

	protected IceMediaSession(String sessionId) {
		super(sessionId);	
	}
	
	@Override
	public void preInitialize(MediaClient mediaClient, String stream, boolean inbound, boolean receiveBefore, SipUserAgent sipUserAgent, Codecs supportedCodecs, RecordNameProvider recordNameProvider, boolean cdnConnection, boolean mediaFlag, boolean loudnessNorm, List<VideoStreamProfile> videoStreamProfiles) throws Exception {
		super.preInitialize(mediaClient, stream, inbound, receiveBefore, sipUserAgent, supportedCodecs, recordNameProvider, cdnConnection, mediaFlag, loudnessNorm, videoStreamProfiles);
		// The agent is built only after the base session has finished its own set-up.
		initAgent();
	}

	@Override
	public int getActiveMediaComponentsValue() {
		// Always 0 here. Components are instead created per stream in getOrCreateStream, which
		// ignores its componentsValue argument.
		return 0;
	}

	@Override
	public List<Codec> setRemoteSDP(String sdpDescription, boolean iceControlling, boolean sdpFlag) throws ParseException,
			SdpException, MediaException, IOException, PortAllocationException {
		// The agent gets its role before the base class parses the SDP.
		setControlling(iceControlling);
		return super.setRemoteSDP(sdpDescription, iceControlling, sdpFlag);
	}
	
	private void initAgent() {
		// Colons in the session id become dashes in the agent's id, so "a:b" becomes "a-b".
		String sessionId = this.sessionId.replaceAll(":", "-");
		agent = new IceAgent(sessionId, mediaClient);
		agent.setNominationStrategy(NominationStrategy.NOMINATE_FIRST_VALID);
		agent.addStateChangeListener(new IceStateListener());
		// Consent freshness is switched on only when the setting is true; otherwise the agent
		// keeps its own default.
		if (Settings.ICE_CONSENT_FRESHNESS.getValue()) {
			agent.setPerformConsentFreshness(true);
		}
	}
	
	@Override
	public IceMediaStream getOrCreateStream(String mediaType, boolean rtcpMux, int componentsValue) throws IOException {
		// The transport is worked out on every call, even when an existing stream is returned and
		// the transport goes unused.
		Transport transport = selectTransport();

		if (sessionLogger.isDebugEnabled()) {
			sessionLogger.debug("getOrCreateStream mediaType: " + mediaType + " rtcpMux: " + rtcpMux);
		}
		IceMediaStream stream = null;
		if (isAudioType(mediaType)) {
			stream = agent.getStream("audio");
			if (sessionLogger.isDebugEnabled()) {
				sessionLogger.debug("getOrCreateStream stream: " + stream);
			}
			if (stream == null) {
				stream = agent.createMediaStream("audio");
				// The same local port is passed three times, pinning the RTP component to exactly
				// that port. Without rtcp-mux, a second component takes the next port, so 5000
				// gives 5000 and 5001.
				agent.createComponent(stream, transport, audioSession.getLocalPort(), audioSession.getLocalPort(), audioSession.getLocalPort());
				if (!rtcpMux) {
					agent.createComponent(stream, transport, getAudioSession().getLocalPort() + 1, getAudioSession().getLocalPort() + 1, getAudioSession().getLocalPort() + 1);
				}
			}
		} else if (isVideoType(mediaType)) {
			stream = agent.getStream("video");
			
			if (stream == null) {
				stream = agent.createMediaStream("video");
				agent.createComponent(stream, transport, videoSession.getLocalPort(), videoSession.getLocalPort(), videoSession.getLocalPort());
				if (!rtcpMux) {
					agent.createComponent(stream, transport, videoSession.getLocalPort() + 1, videoSession.getLocalPort() + 1, videoSession.getLocalPort() + 1);
				}
			}
		}
		// Null when mediaType is neither audio nor video.
		return stream;
	}
	
	@Override
	protected void addMediaStreams(List<Codec> supportedCodecs, String mediaType, SdpMediaInfo mediaInfo) throws ParseException, SdpException, IOException {
		super.addMediaStreams(supportedCodecs, mediaType, mediaInfo);
		MediaStreamSession session = null;
		if (isAudioType(mediaType)) {
			session = getAudioSession();
		}
		// This is not an else-if, so if both checks matched, the video session would win.
		if (isVideoType(mediaType)) {
			session = getVideoSession();
		}
		if (!mediaInfo.isSkipMedia() && session != null) {
			IceMediaStream stream = getOrCreateIceMediaStream2(mediaType, mediaInfo);
			session.setIceMediaStream(stream);
			addCandidates(mediaInfo, stream);
		} else {
			// Looks the stream up by the raw mediaType. This matches the "audio" and "video" names
			// used in getOrCreateStream only when mediaType is exactly one of them.
			IceMediaStream stream = agent.getStream(mediaType);
			if (stream != null) {
				agent.removeStream(stream);
			}
		}
	}
	
	private void addCandidates(SdpMediaInfo mediaInfo, IceMediaStream stream) {
		for (AttributeField field : mediaInfo.getCandidates()) {
			// Each SDP candidate attribute is parsed and added to the stream as a remote
			// candidate.
			IceCandidateField.parseCandidate(field, stream);
		}
	}
	
	private IceMediaStream getOrCreateIceMediaStream2(String mediaType, SdpMediaInfo mediaInfo) throws IOException {
		if (sessionLogger.isDebugEnabled()) {
			sessionLogger.debug("getOrCreateIceMediaStream mediaType: " + mediaType + " mediaProcessor: " + mediaInfo);
		}
		// Only reached for audio or video types, so a stream is always returned here. The -1
		// component count is ignored.
		IceMediaStream iceMediaStream = getOrCreateStream(mediaType, mediaInfo.isRtcpMux(), -1);
		
		// The remote credentials are replaced every time an SDP for this media type is applied.
		iceMediaStream.setRemoteUfrag(mediaInfo.getAttribute("ice-ufrag"));
		iceMediaStream.setRemotePassword(mediaInfo.getAttribute("ice-pwd"));
		return iceMediaStream;
	}
	
	private void setControlling(boolean iceControlling) {
		agent.setControlling(iceControlling);
	}
	
	
	protected void handleSecondSdp() throws PortAllocationException, IOException {
		if (!isTerminated()) {
			if (sessionLogger.isDebugEnabled()) {
				sessionLogger.debug("onSecondSdpReceived start connectivity establishment");
			}
			// Connectivity starts only while the session is still live; handleFirstSdp below
			// follows the same rule.
			startConnectivity();
		}
	}
	
	protected void handleFirstSdp() throws PortAllocationException, IOException {
		if (!isTerminated()) {
			startConnectivity();
		}
	}
	
	@Override
	public void onSecondSdpReceived() {
		// Starts the ICE checks directly, without the terminated check that handleSecondSdp makes.
		agent.startConnectivityEstablishment();
	}
	
	@Override
	protected synchronized boolean initialize() throws PortAllocationException, IOException {
		if (!isTerminated()) {
			sessionLogger.info("Init RtcMediaSession " + sessionId);
			if (audioSession != null ) {
				sessionLogger.info("init audioSession " + audioSession.getId());
				audioSession.initSessionAndPlayer(true);
				audioSession.initStreamer(controlling);	
			}
			if (videoSession != null && !SdpDirection.inactive.equals(videoSession.getSdpState())) {
				sessionLogger.info("init videoSession " + videoSession.getId());
				videoSession.initSessionAndPlayer(true);
				videoSession.initStreamer(controlling);
			}
			super.initialize();
		}
		return false;
	}
	
	private Transport selectTransport() {
		Transport transport = Transport.UDP;
		if (Settings.ICE_TCP_TRANSPORT.getValue()) {
			transport = Transport.TCP;
		}
		if (getStream() != null) {
			try {
				// A transport set on the stream overrides the setting. If parsing fails, the UDP
				// or TCP choice from the setting stays and the error is logged only at debug
				// level.
				transport = Transport.parse(getStream().getTransport().toLowerCase());
				if (sessionLogger.isDebugEnabled()) {
					sessionLogger.debug("Using configured transport " + transport);
				}
			} catch (Exception e) {
				if (sessionLogger.isDebugEnabled()) {
					sessionLogger.debug("Can't parse transport", e);
				}
			}
		}
		return transport;
	}

	@Override
	public void stop() {
		if (sessionLogger.isDebugEnabled()) {
			sessionLogger.debug("closeIceAgent");
		}
		// The base session stops first, and only then is the agent freed.
		super.stop();
		agent.free();
	}

	/**
	 * Reacts to agent state changes. COMPLETED starts the media. FAILED
	 * notifies the listeners. RUNNING arms a timeout.
	 */
	public final class IceStateListener implements PropertyChangeListener {
		/**
		 * The pending ICE timeout, or null when none is armed or it has been cancelled.
		 */
		private Thread timeoutThread;

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			final Object state = evt.getNewValue();
			sessionLogger.info("propertyChange Agent for id = " + IceMediaSession.this.getId() + " entered the " + state + " state.");
			if (state == IceProcessingState.COMPLETED) {
				// The timeout is cancelled before initialize runs so that a slow start cannot also
				// trigger an ICE-timeout report.
				interruptTimeout();
				try {
					IceMediaSession.this.initialize();
				} catch (IOException e) {
					sessionLogger.warn("Can not initialize session, message: " + e.getMessage());
					interruptTimeout();
					IceMediaSession.this.stop();
				} catch (Exception e) {
					sessionLogger.error(e.getMessage(), e);
				}
			} else if (state == IceProcessingState.FAILED) {
				interruptTimeout();

				try {
					for (SessionListener listener : getSessionEventListeners()) {
						// Inside this branch the state is always FAILED, so listeners always get
						// "Failed by ICE error".
						listener.onIceFailed(state == IceProcessingState.FAILED ? "Failed by ICE error" : "Failed by ICE keep alive");
					}
				} catch (Exception e) {
					sessionLogger.error(e.getMessage(), e);
				}
			} else if (state == IceProcessingState.RUNNING) {
				startTimeout(state);
			}
		}
		
		private void interruptTimeout() {
			if (timeoutThread != null) {
				timeoutThread.interrupt();
				timeoutThread = null;
			}
		}
		
		private void startTimeout(Object state) {
			final int timeoutSeconds = Settings.ICE_TIMEOUT.getValue();
			timeoutThread = new Thread("IceTimeoutThread - " + sessionId) {
				@Override
				public void run() {
					try {
						// The setting is in seconds, so 30 becomes a 30000 ms sleep. An interrupt
						// from interruptTimeout ends the thread here without notifying listeners.
						sleep(timeoutSeconds * 1000);
						// state is the captured RUNNING value, so this test always passes; only an
						// interrupt during the sleep prevents the report.
						if (state == IceProcessingState.RUNNING) {
							try {
								for (SessionListener listener : getSessionEventListeners()) {
									listener.onIceFailed("Failed by ICE timeout");
								}
							} catch (Exception e) {
								sessionLogger.error(e.getMessage(), e);
							}
						}
					} catch (InterruptedException e) {
						LOG.info("Ice timeout thread interrupted");
					}
				}
			};
			timeoutThread.start();
		}
	}

}
