/*
 * Maps media session events for a subscribed stream onto the Stream status, and also receives
 * bandwidth estimator warnings. Failure callbacks follow one pattern: set info, mark FAILED, store
 * the status through the client, then notify the callback handler. onSessionEstablished checks the
 * access list, attaches the session to the media client, reports PLAYING or FAILED and throws
 * SessionFailureException on failure so the caller can abort. Proxy stream events are copied,
 * tagged with this stream's media session id and forwarded.
 */
package com.norvanix.media.listener;

import com.norvanix.media.listeners.SessionFailureException;
import com.norvanix.network.bandwidth.estimator.EstimatorListener;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.error.MediaException;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.CdnService;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.handler.wcs4.media.MediaHandlerUtils;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import org.slf4j.Logger;

/**
 * Standard event listener implementation for subscribing streams
 */
public class SubscribeListener implements MediaSessionListener, EstimatorListener {
    private static final String LOGGER_NAME = "SubscribeSEListener";

    private Logger logger;
    private MediaWCSClient wcsClient;
    /**
     * The established session is added to this client, and its current session id goes into the
     * SessionFailureException.
     */
    private MediaClient mediaClient;
    private Stream stream;

    public SubscribeListener(MediaWCSClient wcsClient, Stream stream, MediaClient mediaClient) {
        this.wcsClient = wcsClient;
        this.stream = stream;
        this.mediaClient = mediaClient;
        logger = wcsClient.getWCSClient().getLogger(LOGGER_NAME);
    }

    @Override
    public void onSessionCreationProblem(String info) throws SoftphoneCallException {
        logger.debug("onRTPSessionCreationProblem");

        stream.setInfo("Failed by error");
        stream.setStatus(StreamStatus.FAILED);
        wcsClient.updateStreamStatus(stream);
        wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
    }

    @Override
    public void onNoRtpActivity(String desc) throws SoftphoneCallException {
        // Unlike PublishListener there is no RTSP or Flash branch and no lock: each call fails,
        // stores and notifies the stream, whatever its current status.
        logger.info("onNoRtpActivity " + stream.getMediaProvider() + " " + wcsClient.getClientConfig().isRtmpAgent() + ", no " + desc);
        stream.setInfo("Failed by RTP activity");
        stream.setDescription(desc);
        stream.setStatus(StreamStatus.FAILED);
        wcsClient.updateStreamStatus(stream);
        wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
    }

    @Override
    public void onProxyStreamEvent(StreamEvent event) {
        // Cloned so the media session id is set on a copy rather than on the incoming event.
        StreamEvent streamEvent = event.clone();
        streamEvent.setMediaSessionId(stream.getMediaSessionId());
        wcsClient.getCallbackHandler().notifyStreamEvent(streamEvent);
    }

    @Override
    public void onProxyClosed() {
        logger.debug("onProxyClosed");

        // A closed proxy is reported as the publisher having stopped, with status FAILED.
        stream.setInfo("Stopped by publisher stop");
        stream.setStatus(StreamStatus.FAILED);
        wcsClient.updateStreamStatus(stream);
        wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
    }

    @Override
    public void onIceFailed(String info) {
        logger.debug("onIceFailed");

        stream.setInfo(info);
        stream.setStatus(StreamStatus.FAILED);
        wcsClient.updateStreamStatus(stream);
        wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
    }

    @Override
    public void onDtlsAlert(short alertLevel, short alertDescription, String info, Throwable cause) {
        logger.debug("onDtlsAlert");

        stream.setInfo("Failed by DTLS error");
        stream.setStatus(StreamStatus.FAILED);
        wcsClient.updateStreamStatus(stream);
        wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
    }

    @Override
    public void onWrongFingerprint(String expected, String received) {
        logger.debug("onWrongFingerprint");

        stream.setInfo("Failed by DTLS fingerprint error");
        stream.setStatus(StreamStatus.FAILED);
        wcsClient.updateStreamStatus(stream);
        wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
    }

    @Override
    public void onVideoFormat(MediaSession mediaSession, VideoFormat videoSession) {
        // Stores the streamer dimensions, whereas PublishListener stores the player dimensions.
        stream.setWidth(videoSession.getStreamerWidth());
        stream.setHeight(videoSession.getStreamerHeight());
    }

    @Override
    public void onSessionEstablished(MediaSession mediaSession) throws SessionFailureException {
        logger.debug("onSessionEstablished");

        try {
            // The access check uses the identifier of the session's own client, not wcsClient; on
            // denial the helper reports the failure and the method returns without storing status
            // here or throwing.
            if (!CdnService.getInstance().isAllowedToPlay(stream.getName(),
                    mediaSession.getMediaClient().getWCSClient().getAccessListIdentifier())) {
                MediaHandlerUtils.subscriptionFailedByACL((MediaWCSClient) mediaSession.getMediaClient().getWCSClient(), stream);
                return;
            }

            // If addMediaSession returns false the stream fails; that status is still stored and
            // notified below before the exception is thrown.
            if (mediaClient.addMediaSession(mediaSession)) {
                stream.setStatus(StreamStatus.PLAYING);
            } else {
                stream.setInfo("Failed to add stream to proxy");
                stream.setStatus(StreamStatus.FAILED);
            }
        } catch (MediaException e) {
            // A MediaException from either call above is reported as transcoding being required
            // but disabled.
            logger.info("Transcoding required but disabled in settings", e.getMessage());
            stream.setInfo("Transcoding required, but disabled");
            stream.setStatus(StreamStatus.FAILED);
        }
        wcsClient.updateStreamStatus(stream);
        wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
        // Throws only after notification, so listeners see FAILED first; the id comes from
        // mediaClient.getMediaSession(), not from the mediaSession argument.
        if (stream.getStatus().equals(StreamStatus.FAILED)) {
            throw new SessionFailureException(mediaClient.getMediaSession().getId());
        }
    }

    @Override
    public void onFFWriterError(Exception e, boolean onHLSWriterError) {
        // Only HLS writer errors fail a subscribed stream; other writer errors are ignored.
        if (onHLSWriterError) {
            stream.setInfo("Failed by HLS writer error");
            stream.setStatus(StreamStatus.FAILED);
            wcsClient.updateStreamStatus(stream);
            wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
        }
    }

    @Override
    public void onSessionShutdown(MediaSession mediaSession) {

    }

    @Override
    public void onNotEnoughBandwidth(long required, long available) {
        stream.setInfo(required + "/" + available);
        stream.setStatus(StreamStatus.NOT_ENOUGH_BANDWIDTH);
        wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
    }

}
