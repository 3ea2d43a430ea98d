/*
 * Reacts to media-session events for a published stream by changing the shared Stream object and
 * reporting it through the client. Nearly every failure callback follows the same steps: set an
 * info text, mark the stream FAILED, store it with updateStreamStatus, then send
 * notifyStreamStatusEvent. A successful session start first initialises the session's media client
 * and only then marks the stream PUBLISHING, which may also touch the HLS writer. When RTSP media
 * stops sending RTP, the transport changes instead of the stream failing.
 */
package com.norvanix.media.listeners;

import com.norvanix.sdk.client.exception.UnsupportedCodecException;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.util.ArrayList;

import com.norvanix.media.PlayerType;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.session.CompositeMediaSession;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.VideoSession;
import com.norvanix.server.hls.HLSStreamManager;
import com.norvanix.server.remote.rtsp.RtspAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishStreamListener implements SessionListener {
	
	private static final String LOGGER_NAME = "PublishSEListener";
	/**
	 * Class-wide logger, used only by onFFWriterError alongside the per-client log.
	 */
	private static Logger CLASS_LOG = LoggerFactory.getLogger(LOGGER_NAME);

	/**
	 * Per-client logger, taken from the client in the constructor.
	 */
	private Logger log;
	
	private final Stream stream;	
	private MediaWCSClient wcsClient;
	/**
	 * Read once when the listener is built, so later changes to the setting do not affect an
	 * existing listener.
	 */
	private boolean rtpActivityEnabled = Settings.FLASH_RTP_ACTIVITY_ENABLED.getValue();
	/**
	 * Guards only the check-then-set in onNoRtpActivity, so two concurrent no-RTP reports produce
	 * a single FAILED update and notification.
	 */
	private final Object lock = new Object();
	
	public PublishStreamListener(MediaWCSClient wcsClient, Stream stream) {
		this.wcsClient = wcsClient;
		this.stream = stream;
		this.log = wcsClient.getWCSClient().getLogger(LOGGER_NAME);
	}

	@Override
	public void onSessionCreationProblem(String originalMessage) throws SoftphoneCallException {
		log.info("onRTPSessionCreationProblem");
		stream.setInfo("Failed by error");
		stream.setStatus(StreamStatus.FAILED);
		wcsClient.updateStreamStatus(stream);
		wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
	}

	@Override
	public void onNoRtpActivity(String payloadName) throws SoftphoneCallException {
		// Logs the provider and the RTMP-agent flag because the branch below depends on both.
		log.info("onNoRtpActivity " + stream.getMediaProvider() + " " + wcsClient.getClientConfig().isRtmpAgent() + ", no " + payloadName);
		if (wcsClient.getClientConfig().isRtspMedia()) {
			// RTSP: fall back to interleaved transport first, shut down if already interleaved
			RtspAgent client = (RtspAgent) wcsClient.getClient();
			// The first report switches to interleaved transport and a second one shuts the client
			// down; the stream status is never changed on this branch.
			if (!client.isInterleaved())
				client.switchToInterleaved();
			else
				client.shutdown();
		} else {
			// True only for a provider named exactly "Flash" on a client config that is not an
			// RTMP agent.
			boolean flashRtmpAgent = stream.getMediaProvider().equals("Flash") && !wcsClient.getClientConfig().isRtmpAgent();
			// Example: a "Flash" provider, not an RTMP agent, with the setting false, is left
			// untouched; any other provider fails regardless of the setting.
			if (!flashRtmpAgent || rtpActivityEnabled) {
				synchronized (lock) {
					// Skips streams that are already FAILED, so repeated reports do not re-notify.
					if (stream.getStatus() != StreamStatus.FAILED) {
						stream.setInfo("Failed by RTP activity");
						stream.setDescription(payloadName);
						stream.setStatus(StreamStatus.FAILED);
						wcsClient.updateStreamStatus(stream);
						wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
					}
				}
			}
		}
	}

	@Override
	public void onProxyClosed() {
	}
	
	@Override
	public void onIceFailed(String error) {
		log.info("onIceFailed");
		stream.setInfo(error);
		stream.setStatus(StreamStatus.FAILED);
		wcsClient.updateStreamStatus(stream);
		wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);		
	}
	
	@Override
	public void onDtlsAlert(short alertLevel, short alertDescription, String alertDesc, Throwable cause) {
		log.debug("onDtlsAlert");
		stream.setInfo("Failed by DTLS error");
		stream.setStatus(StreamStatus.FAILED);
		wcsClient.updateStreamStatus(stream);
		wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);		
	}
	
	@Override
	public void onWrongFingerprint(String expected, String actual) {
		log.debug("onWrongFingerprint");
		stream.setInfo("Failed by DTLS fingerprint error");
		stream.setStatus(StreamStatus.FAILED);
		wcsClient.updateStreamStatus(stream);
		wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);		
	}
	
	@Override
	public void onVideoFormat(MediaSession mediaSession, VideoFormat videoFormat) {
		// Uses the player dimensions, whereas the subscribe listener uses the streamer dimensions.
		stream.setWidth(videoFormat.getPlayerWidth());
		stream.setHeight(videoFormat.getPlayerHeight());
	}

	@Override
	public void onSessionEstablished(MediaSession mediaSession) {
		log.info("onSessionEstablished " + mediaSession.getId());
		
		try {
			// Init media client for MediaSession
			ArrayList videoProfiles = null;
			// Only composite sessions get a profile list, with one entry per video session in
			// iteration order; other sessions pass null.
			if (mediaSession instanceof CompositeMediaSession) {
				videoProfiles = new ArrayList<>(mediaSession.getVideoSessions().size());
				for (VideoSession session : mediaSession.getVideoSessions()) {
					videoProfiles.add(session.getProfile());
				}
			}
			mediaSession.getMediaClient().init(null, videoProfiles);
		} catch (UnsupportedCodecException e) {
			log.error(e.getMessage(), e);
			stream.setInfo("No common codecs");
			stream.setStatus(StreamStatus.FAILED);
			wcsClient.updateStreamStatus(stream);
			wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);			
			// Returning here means PUBLISHING is never sent and the HLS step is skipped.
			return;
		}

		stream.setStatus(StreamStatus.PUBLISHING);
		wcsClient.updateStreamStatus(stream);
		wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
		
		// HLS is touched only when the auto-start setting is on and the provider is not VOD; any
		// Throwable is logged, so the PUBLISHING status already sent stands.
		if (Settings.HLS_AUTO_START.getValue()) {
			if (!PlayerType.isVod(mediaSession.getMediaProvider())) {
				try {
					HLSStreamManager.getInstance().getProvider(stream.getName()).release();
				} catch (Throwable e) {
					log.warn("Failed to auto start hls writer for stream " + stream.getName(), e);
				}
			}
			else {
				log.info("Can not auto start HLS for VOD stream");				
			}
		}		
	}

	@Override
	public void onFFWriterError(Exception e, boolean hls) {
		// The exception may be null and is logged only when present; the stream fails either way,
		// and the hls flag is ignored.
		if (e != null) {
			log.error("onFFWriterError", e);
			CLASS_LOG.error("onFFWriterError", e);
		}
		stream.setInfo("Failed by RTMP writer error");
		stream.setStatus(StreamStatus.FAILED);
		wcsClient.updateStreamStatus(stream);
		wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
	}

	@Override
	public void onSessionShutdown(MediaSession mediaSession) {
		String[] recordedFiles = mediaSession.getRecordedFiles();
		// Keeps only the first recorded file name, or null when the session recorded none.
		stream.setRecordName(recordedFiles != null && recordedFiles.length > 0 ? recordedFiles[0] : null);
	}

	@Override
	public void onIdleRateThresholdReached(MediaSession mediaSession) {
		// Same failure path as the other callbacks, triggered by the idle bitrate check.
		stream.setInfo("Failed by idle bitrate");
		stream.setStatus(StreamStatus.FAILED);
		wcsClient.updateStreamStatus(stream);
		wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
	}
}
