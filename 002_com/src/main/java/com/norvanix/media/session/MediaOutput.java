/*
 * Builds recording file names for one media session by filling placeholders with data from the
 * session's stream, client and codecs, then adding a container extension chosen from the video
 * codec. constructRecordName fills the session-derived tokens and appends the extension.
 * postFileNameProcess fills the time and duration tokens, whose values the caller passes in. Every
 * lookup goes through the session given to the constructor, and requestKeyFrame uses that same
 * session to ask the sender for a fresh key frame.
 */
package com.norvanix.media.session;

import com.norvanix.media.output.ffmpeg.IFileRecordHelper;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.utils.FileNameUtils;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills in record file name template fields with data from the associated MediaSession:
 * {streamName}
 * {sessionId}
 * {mediaSessionId}
 * {login}
 * {audioCodec}
 * {videoCodec}
 * {duration} - file duration, mp4/ts only
 * {startTime} - file creation time in unix seconds
 * {endTime} - start time plus elapsed time, in unix seconds
 * {startTimeMillis} - file creation time in unix milliseconds
 * {endTimeMillis} - end time in unix milliseconds
 */
public class MediaOutput implements IFileRecordHelper {

    private final static Logger LOG = LoggerFactory.getLogger("FileRecordHelper");
    private final static String END_TIME_TOKEN = "{endTime}";
    private final static String DURATION_TOKEN = "{duration}";
    private final static String STREAM_NAME_TOKEN = "{streamName}";
    private final static String START_TIME_TOKEN = "{startTime}";
    private final static String SESSION_ID_TOKEN = "{sessionId}";
    private final static String MEDIA_SESSION_ID_TOKEN = "{mediaSessionId}";
    private final static String LOGIN_TOKEN = "{login}";
    private final static String AUDIO_CODEC_TOKEN = "{audioCodec}";
    private final static String VIDEO_CODEC_TOKEN = "{videoCodec}";
    private final static String START_TIME_MILLIS_TOKEN = "{startTimeMillis}";
    private final static String END_TIME_MILLIS_TOKEN = "{endTimeMillis}";

    /**
     * Set once in the constructor and read again on every call, so names reflect the session's
     * state at the moment of the call.
     */
    private MediaSession session;

    public MediaOutput(MediaSession session) {
        this.session = session;
    }

    @Override
    public Stream getStream() {
        return session.getStream();
    }

    /*
     * Apply post-processing to file name template string
     */
    @Override
    public String postFileNameProcess(String recordName, String TEMPLATE_FILE_NAME, long startTime, long currentTime, long recordDuration, long startTimeMillis, long endTimeMillis) {
        // {endTime} is startTime plus currentTime: startTime 1700 with currentTime 30 gives 1730.
        // The millisecond tokens use startTimeMillis and endTimeMillis exactly as given.
        String postProcessed = TEMPLATE_FILE_NAME
                .replace(START_TIME_TOKEN, String.valueOf(startTime))
                .replace(END_TIME_TOKEN, String.valueOf(startTime + currentTime))
                .replace(START_TIME_MILLIS_TOKEN, String.valueOf(startTimeMillis))
                .replace(END_TIME_MILLIS_TOKEN, String.valueOf(endTimeMillis));
        // {duration} is replaced only when recordName ends in .mp4 or .ts. For any other name,
        // such as a .webm or .flv file, the literal token stays in the result.
        if (postProcessed.contains(DURATION_TOKEN)) {
            if (recordName.endsWith(".mp4") || recordName.endsWith(".ts")) {
                postProcessed = postProcessed.replace(DURATION_TOKEN, String.valueOf(recordDuration));
            }
        }
        return postProcessed;
    }

    @Override
    public String constructRecordName(String template, boolean isTsContainer) {
        Stream stream = session.getStream();
        MediaClient mediaClient = session.getMediaClient();
        AudioSession audioSession = session.getAudioSession();
        VideoSession videoSession = session.getVideoSession();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Null check stream: " + (stream == null) + " mediaClient: " + (mediaClient == null) + " audioSession: " + (audioSession == null) + " videoSession: " + (videoSession == null));
        }
        // Starting empty lets the single check below catch both a null or empty template and a
        // template whose substitutions produce an empty string.
        String recordName = "";
        if (!Strings.isNullOrEmpty(template)) {
            String streamName = stream.getName();
            String sessionId = mediaClient.getWCSClient().getClient().getClientId();
            String mediaSessionId = stream.getMediaSessionId();
            String login = mediaClient.getMediaConfig().getClientConfig().getLogin();
            // The codec name falls back to the literal text "null" when it cannot be read. Any
            // exception from the lookup, including one caused by a missing audio or video session,
            // is logged at debug level and swallowed.
            String audioCodec = "null";
            try {
                audioCodec = audioSession.getCurrentCodec().getName();
            } catch (Exception e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Can't get audio codec", e);
                }
            }
            String videoCodec = "null";
            try {
                videoCodec = videoSession.getCurrentCodec().getName();
            } catch (Exception e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Can't get video codec", e);
                }
            }
            recordName = template.replace(STREAM_NAME_TOKEN, streamName)
                    .replace(SESSION_ID_TOKEN, sessionId)
                    .replace(MEDIA_SESSION_ID_TOKEN, mediaSessionId)
                    .replace(LOGIN_TOKEN, login)
                    .replace(AUDIO_CODEC_TOKEN, audioCodec)
                    .replace(VIDEO_CODEC_TOKEN, videoCodec);
        }
        // Fallback name: session id abc and login bob give stream-abc-bob, and the extension is
        // added afterwards.
        if (recordName.equals("")) {
            recordName = "stream-" + session.getId() + "-" + session.getMediaClient().getMediaConfig().getClientConfig().getLogin();
        }

        String extension = extension(isTsContainer);
        // The extension is appended before sanitizing, so the complete file name passes through
        // FileNameUtils.sanitize.
        return FileNameUtils.sanitize(recordName + extension);
    }

    /**
     * VP8 gives .webm and FLV gives .flv. H264 gives .mp4, or .ts when isTsContainer is set. Any
     * other codec name, including the "null" used when there is no video, goes to the default
     * branch.
     */
    private String extension(boolean isTsContainer) {
        String extension;
        String codecName = null;
        VideoSession videoSession = session.getVideoSession();
        // A missing or inactive video session becomes the name "null", so the switch reaches the
        // default branch without reading a current codec.
        if (videoSession == null || SdpDirection.inactive.equals(videoSession.getSdpState())) {
            codecName = "null";
        } else {
            codecName = videoSession.getCurrentCodec().getName();
        }
        switch (codecName) {
            case "VP8": {
                extension = ".webm";
            }
            break;
            case "FLV": {
                extension = ".flv";
            }
            break;
            case "H264": {
                extension = ".mp4";
                if (isTsContainer) {
                    extension = ".ts";
                }
            }
            break;
            // The default starts at .flv. It becomes .mp4 when the USE_MP4_H264_AAC setting is on
            // and the first common codec is H264, or .webm when that first codec is VP8.
            // isTsContainer is not consulted in this branch.
            default: {
                extension = ".flv";
                if (Settings.USE_MP4_H264_AAC.getValue() && videoSession != null &&
                        videoSession.getCommonCodecList() != null &&
                        "H264".equals(videoSession.getCommonCodecList().get(0).getName())) {
                    extension = ".mp4";
                }
                if (videoSession != null && videoSession.getCommonCodecList() != null && "VP8".equals(videoSession.getCommonCodecList().get(0).getName())) {
                    extension = ".webm";
                }
            }
        }
        return extension;
    }

    /**
     * Requests a key frame from the sender with a Picture Loss Indication.
     */
    @Override
    public void requestKeyFrame() {
        session.getVideoSession().sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
    }
}
