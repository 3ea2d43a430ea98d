/*
 * Records several media sessions into one output through a MultipleFileRecorder: each attached
 * session's audio and video is retimed by its own MultipleWriterTimeHelper and queued as writer
 * tasks on a shared CommonFileRecorderThread. attachStream registers a session with the recorder
 * and a helper. detachStream removes the session and stamps when its pause started, and a later
 * attach turns the elapsed gap into saved pause time. Writes for session ids that are not attached
 * are dropped. Per-session state lives in two maps keyed by media session id, and a helper exists
 * whenever a session entry does, because attachStream creates the helper before storing the entry
 * and clearSessions empties both.
 */
package com.norvanix.media.mp4;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.CommonFileRecorderThread;
import com.norvanix.media.output.ffmpeg.CommonFileRecorderThreadManager;
import com.norvanix.media.output.ffmpeg.IFileRecordHelper;
import com.norvanix.media.output.ffmpeg.MultipleFileRecorder;
import com.norvanix.media.output.ffmpeg.MultipleWriterTimeHelper;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.session.MediaStreamSession;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaOutput;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.test.mock.MockIClient;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.test.mock.MockMediaSession;
import com.norvanix.media.utils.TimestampUnit;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class MultiStreamRecorder implements MediaWriter {
    /**
     * Helpers stay here after detachStream, so a returning session is recognized and its pause can
     * be measured; only clearSessions removes them.
     */
    private final HashMap<String, MultipleWriterTimeHelper> helpers = new HashMap<>();
    private final HashMap<String, SessionEntry> sessions = new HashMap<>();
    /**
     * Guards creation of recorder and writerThread; it is a different monitor from the one the
     * synchronized methods use.
     */
    private final Object lock = new Object();
    private CommonFileRecorderThread writerThread;
    private MultipleFileRecorder recorder;
    /**
     * Wall-clock milliseconds when the last attached session detached, or -1 when no such pause is
     * pending; pausedStreamId names that session.
     */
    private long pauseStartTime = -1;
    private String pausedStreamId;

    private MockMediaSession mockSession;

    /**
     * Builds a MockMediaSession whose stream name and media session id are both the given name,
     * and passes it wrapped in a MediaOutput to startRecorder as the record helper; getId later
     * returns this same name.
     */
    public MultiStreamRecorder(String name) {
        Stream stream = new Stream();
        stream.setName(name);
        stream.setMediaSessionId(name);
        MockMediaClient client = new MockMediaClient(name);
        // the record name template may take the client id
        client.setClientAndSendNotification(new MockIClient(name));
        MockMediaSession session = new MockMediaSession(client);
        session.setStream(stream);
        startRecorder(new MediaOutput(session));
        mockSession = session;
    }

    @Override
    public synchronized void writeAudio(AudioDataChunk chunk, String streamId) {
        if (!sessions.containsKey(streamId)) {
            return;
        }
        MultipleWriterTimeHelper multipleWriterTimeHelper = helpers.get(streamId);
        // Only the sync time (ms, the writer's task time) is rebased through the helper; the timecode is kept.
        AudioDataChunk sentDataChunk = chunk.shift(0, -chunk.sync + multipleWriterTimeHelper.convertAudioTime(chunk.sync));
        AudioWriterTask writerTask = new AudioWriterTask(recorder, sentDataChunk, streamId);
        writerThread.addWriterTask(writerTask);
    }

    @Override
    public synchronized void writeVideo(Codec videoCodec, MediaFrame frame, String streamId) {
        if (!sessions.containsKey(streamId)) {
            return;
        }
        MultipleWriterTimeHelper multipleWriterTimeHelper = helpers.get(streamId);
        // Until a key frame arrives, each non-key frame is dropped and triggers a PLI request, so
        // the recording starts on a key frame; the first key frame clears the flag and is written.
        if (multipleWriterTimeHelper.isKeyFrameNotReceived()) {
            if (!FrameType.videoFrameKey.equals(frame.getFrameType())) {
                sessions.get(streamId).getSession().getVideoSession().sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
                return;
            } else {
                multipleWriterTimeHelper.setKeyFrameNotReceived(false);
            }
        }
        // The rebased timestamp is set on the result of clone(), and setTimestamp is never called
        // on frame itself.
        MediaFrame sendFrame = frame.clone();
        sendFrame.setTimestamp(multipleWriterTimeHelper.convertVideoTime(frame.getTimestamp()));
        VideoWriterTask writerTask = new VideoWriterTask(recorder, videoCodec, sendFrame, streamId);
        writerThread.addWriterTask(writerTask);
    }


    @Override
    public synchronized void attachStream(MediaSession release, SessionListener listener) {
        String mediaSessionId = release.getId();
        // A second attach of an id that is already attached changes nothing, so its stream is not
        // re-added and its helper is not reset.
        if (sessions.containsKey(mediaSessionId)) {
            return;
        }
        MediaStreamSession video = release.getVideoSession();
        // An inactive video direction makes this an audio-only stream; an active video codec other
        // than H264 is rejected before any state changes.
        Codec videoCodec = SdpDirection.inactive.equals(video.getSdpState()) ?
                null
                : video.getCurrentCodec();
        Codec audioCodec = release.getAudioSession().getCurrentCodec();
        if (videoCodec != null && !"H264".equals(videoCodec.getName())) {
            throw new IllegalArgumentsException("Only H264 video-codec supported! Current stream codec - " + videoCodec.getName());
        }

        // A pending pause is charged to the session that left last only when a new session (no
        // helper yet) arrives. A returning session just clears it, because its own pause is
        // charged below. Example: all sessions detach at 10000 ms and a new one attaches at 13000
        // ms, so 3000 ms is saved for pausedStreamId.
        if (pauseStartTime != -1 && !helpers.containsKey(mediaSessionId)) {
            recorder.savePauseTimeInMS(System.currentTimeMillis() - pauseStartTime, pausedStreamId);
            pauseStartTime = -1;
            pausedStreamId = null;
        } else if (pauseStartTime != -1) {
            pauseStartTime = -1;
            pausedStreamId = null;
        }

        if (!helpers.containsKey(mediaSessionId)) {
            helpers.put(mediaSessionId, new MultipleWriterTimeHelper(TimestampUnit.SAMPLES));
        }

        // Deltas are reset on every attach, reattach included, before the recorder registers the
        // stream and its start media time.
        helpers.get(mediaSessionId).resetDeltas();
        recorder.addStream(mediaSessionId, videoCodec, audioCodec);
        recorder.saveStartMediaTime(mediaSessionId);

        // The stamp is set by detachStream. Example: detached at 20000 ms and reattached at 25000
        // ms saves 5000 ms of pause for this session, after which the stamp returns to -1.
        if (helpers.get(mediaSessionId).getSystemPauseStartTimeInMS() != -1) {
            recorder.savePauseTimeInMS(System.currentTimeMillis() - helpers.get(mediaSessionId).getSystemPauseStartTimeInMS(), mediaSessionId);
            helpers.get(mediaSessionId).setSystemPauseStartTimeInMS(-1);
        }

        // An audio-only session has no key frame to wait for, so the gate is opened; with video, a
        // PLI asks the sender for a key frame at once.
        if (videoCodec == null) {
            helpers.get(mediaSessionId).setKeyFrameNotReceived(false);
        } else {
            release.getVideoSession().sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
        }
        // The entry is stored last, and writeAudio and writeVideo accept data for this id only
        // from this point on.
        sessions.put(mediaSessionId, new SessionEntry(release, listener));
    }

    @Override
    public String getPath() {
        return recorder.getCurrentFileName();
    }

    @Override
    public String getId() {
        return mockSession.getStream().getName();
    }

    @Override
    public List<MediaSession> getStreams() {
        return sessions.values().stream().map(SessionEntry::getSession).collect(Collectors.toList());
    }

    @Override
    public synchronized void detachStream(MediaSession mediaSession) {
        String mediaSessionId = mediaSession.getId();

        if (sessions.containsKey(mediaSessionId)) {
            // The listener stored at attach time is removed from the session before the entry is
            // dropped.
            mediaSession.getSessionEventListeners().remove(sessions.get(mediaSessionId).getListener());
            sessions.remove(mediaSessionId);
            recorder.removeStream(mediaSessionId);
            // The helper stays in the map with a pause stamp, so a later attach of the same id
            // counts as a return.
            helpers.get(mediaSessionId).setSystemPauseStartTimeInMS(System.currentTimeMillis());
            // Only the last detach starts the pause that attachStream measures when a new session
            // arrives.
            if (sessions.isEmpty()) {
                pauseStartTime = System.currentTimeMillis();
                pausedStreamId = mediaSessionId;
            }
        }
    }

    /**
     * This also empties helpers, so a later attach of any earlier id is handled as a new session.
     */
    public synchronized void clearSessions() {
        for (SessionEntry session : sessions.values()) {
            MediaSession releasingSession = session.getSession();
            if (releasingSession != null) {
                releasingSession.getSessionEventListeners().remove(session.getListener());
            }
        }
        sessions.clear();
        helpers.clear();
    }

    @Override
    public void stop() {
        clearSessions();
        recorder.close();
    }

    /**
     * Returns the recorder only when this call created it; if one already exists, it returns null
     * and leaves that recorder as it is.
     */
    public MultipleFileRecorder startRecorder(IFileRecordHelper recordHelper) {
        synchronized (lock) {
            if (getRecorder() == null) {
                createRecorder(recordHelper);
                return recorder;
            } else {
                return null;
            }
        }
    }

    public MultipleFileRecorder getRecorder() {
        synchronized (lock) {
            return recorder;
        }
    }

    /**
     * The null check is repeated under the same reentrant lock, and initWriterThread runs only
     * after recorder has been assigned.
     */
    private void createRecorder(IFileRecordHelper recordHelper) {
        synchronized (lock) {
            if (recorder == null) {
                recorder = new MultipleFileRecorder(recordHelper);
                initWriterThread();
            }
        }
    }

    public CommonFileRecorderThread getWriterThread() {
        return writerThread;
    }

    /**
     * Because createRecorder assigns recorder first, removeWriterIfExist also runs for a recorder
     * that was just created, before the writer thread is fetched from
     * CommonFileRecorderThreadManager.
     */
    public void initWriterThread() {
        synchronized (lock) {
            if (recorder != null) {
                CommonFileRecorderThreadManager.removeWriterIfExist(recorder);
            }
            writerThread = CommonFileRecorderThreadManager.get();
        }
    }

}
