/*
 * Turns media session events for a published stream into status changes on the Stream object. Most
 * failure callbacks set an info text, mark the stream FAILED, store the status through the client
 * and then notify its callback handler, in that order. onSessionEstablished initialises the media
 * client with the session's video profiles, moves the stream to PUBLISHING and may auto start HLS.
 * onNoRtpActivity either retries an RTSP client over interleaved transport or fails the stream
 * under a lock, and shutdown keeps the first recorded file name.
 */
package com.norvanix.media.listener;

import com.norvanix.cdn.profile.IAudioStreamProfile;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.PlayerType;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.CompositeMediaSession;
import com.norvanix.media.session.VideoSession;
import com.norvanix.sdk.client.exception.UnsupportedCodecException;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.hls.HLSStreamManager;
import com.norvanix.server.remote.rtsp.RtspAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standard event listener implementation for publishing streams
 */
public class PublishListener implements MediaSessionListener {
    /**
     * Used both for the static logger and for the per-client logger fetched in the constructor.
     */
    private static final String LOGGER_NAME = "PublishSEListener";
    /**
     * onFFWriterError writes to this static logger as well as to the per-client one.
     */
    private static Logger LOG = LoggerFactory.getLogger(LOGGER_NAME);

    private Logger logger;
    private MediaWCSClient wcsClient;
    private final Stream stream;
    /**
     * Guards the check-then-fail sequence in onNoRtpActivity, so concurrent calls there fail and
     * notify the stream only once.
     */
    private final Object lock = new Object();
    /**
     * Read once at construction; a later change to the setting does not affect this listener.
     */
    private boolean rtpActivityEnabled = Settings.FLASH_RTP_ACTIVITY_ENABLED.getValue();

    public PublishListener(MediaWCSClient wcsClient, Stream stream) {
        this.wcsClient = wcsClient;
        this.stream = stream;
        // The constructor dereferences wcsClient, so passing null throws a NullPointerException
        // here.
        logger = wcsClient.getWCSClient().getLogger(LOGGER_NAME);
    }

    @Override
    public void onSessionCreationProblem(String info) throws SoftphoneCallException {
        logger.info("onRTPSessionCreationProblem");

        stream.setInfo("Failed by error");
        stream.setStatus(StreamStatus.FAILED);
        wcsClient.updateStreamStatus(stream);
        wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
    }

    @Override
    public void onNoRtpActivity(String desc) throws SoftphoneCallException {
        logger.info("onNoRtpActivity " + stream.getMediaProvider() + " " + wcsClient.getClientConfig().isRtmpAgent() + ", no " + desc);
        // For RTSP media the first no-RTP event retries over interleaved transport; if already
        // interleaved, the RTSP client is shut down, and in neither case is the stream status
        // changed here.
        if (wcsClient.getClientConfig().isRtspMedia()) {
            // The cast relies on isRtspMedia meaning the client is an RtspAgent.
            RtspAgent rtspClient = (RtspAgent) wcsClient.getClient();
            if (!rtspClient.isInterleaved()) {
                rtspClient.switchToInterleaved();
            } else {
                rtspClient.shutdown();
            }
        } else {
            // Non-Flash providers always fail; Flash fails only for an RTMP agent or with the RTP
            // activity setting on. Example: provider Flash, not an RTMP agent, setting off, so the
            // event is only logged.
            if (! stream.getMediaProvider().equals("Flash") || wcsClient.getClientConfig().isRtmpAgent() || rtpActivityEnabled) {
                synchronized (lock) {
                    // Skips a stream that is already FAILED, so the failure is not stored or
                    // notified twice.
                    if (stream.getStatus() != StreamStatus.FAILED) {
                        stream.setInfo("Failed by RTP activity");
                        stream.setDescription(desc);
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
        // empty
    }

    @Override
    public void onIceFailed(String info) {
        logger.info("onIceFailed");

        // The ICE failure text is used unchanged as the stream info.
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
    public void onVideoFormat(MediaSession mediaSession, VideoFormat videoFormat) {
        // Stores the player dimensions, whereas SubscribeListener stores the streamer dimensions.
        stream.setWidth(videoFormat.getPlayerWidth());
        stream.setHeight(videoFormat.getPlayerHeight());
    }

    @Override
    public void onSessionEstablished(MediaSession mediaSession) {
        IAudioStreamProfile audioProfiles = null;
        List<IVideoStreamProfile> videoProfiles = null;
        logger.info("onSessionEstablished " + mediaSession.getId());
        try {
            // Video profiles are collected only for sessions that are a CompositeMediaSession; audio
            // profiles are always passed as null, and so are video profiles for other sessions.
            if (mediaSession instanceof CompositeMediaSession) {
                Collection<VideoSession> vSessions = mediaSession.getVideoSessions();
                // Sized to the number of video sessions, holding one profile per session in the
                // collection's iteration order.
                videoProfiles = new ArrayList<>(vSessions.size());
                for (VideoSession session : vSessions) {
                    videoProfiles.add(session.getProfile());
                }
            }
            // The catch below treats UnsupportedCodecException from init as no common codecs: the
            // stream is failed and the method returns before PUBLISHING is set.
            mediaSession.getMediaClient().init(audioProfiles, videoProfiles);
        } catch (UnsupportedCodecException e) {
            logger.error(e.getMessage(), e);

            stream.setInfo("No common codecs");
            stream.setStatus(StreamStatus.FAILED);
        wcsClient.updateStreamStatus(stream);
            wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
            return;
        }

        // Reached only when init succeeded.
        stream.setStatus(StreamStatus.PUBLISHING);
        wcsClient.updateStreamStatus(stream);
        wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);

        // HLS auto start is tried only when the setting is on and the provider is not a VOD player
        // type.
        if (Settings.HLS_AUTO_START.getValue()) {
            // start hls writer for the stream
            if (!PlayerType.isVod(mediaSession.getMediaProvider())) {
                try {
                    // Any Throwable here is only logged as a warning, so an HLS problem does not
                    // change the PUBLISHING status already sent.
                    HLSStreamManager.getInstance().getProvider(stream.getName()).release();
                } catch (Throwable e) {
                    logger.warn("Failed to auto start hls writer for stream " + stream.getName(), e);
                }
            } else {
                logger.info("Can not auto start HLS for VOD stream");
            }
        }
    }

    @Override
    public void onFFWriterError(Exception e, boolean onHLSWriterError) {
        // e may be null and is then not logged; the stream is failed either way, and
        // onHLSWriterError is not consulted.
        if (e != null) {
            logger.error("onFFWriterError", e);
            LOG.error("onFFWriterError", e);
        }
        stream.setInfo("Failed by RTMP writer error");
        stream.setStatus(StreamStatus.FAILED);
        wcsClient.updateStreamStatus(stream);
        wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
    }

    @Override
    public void onSessionShutdown(MediaSession mediaSession) {
        String[] records = mediaSession.getRecordedFiles();
        // Keeps only the first recorded file; a null or empty array sets the record name to null.
        stream.setRecordName((records != null && records.length > 0) ? records[0] : null);
    }

    @Override
    public void onIdleRateThresholdReached(MediaSession mediaSession) {
        // Overrides the empty default, so reaching the idle bitrate threshold fails a published
        // stream.
        stream.setInfo("Failed by idle bitrate");
        stream.setStatus(StreamStatus.FAILED);
        wcsClient.updateStreamStatus(stream);
        wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
    }
}
