/*
 * Records several named streams into one file through a current writer made by
 * IFileOutputWriter.createMultipleWriter in the temporary record directory. Each stream is
 * registered with addStream, which keeps a MultipleRecorderHelper holding its codecs, an optional
 * audio buffer and its keyframe sync time. For streams with video, audio is held in the buffer and
 * released as video frames arrive, and video is written only from the first keyframe on. close
 * schedules a repeating task that waits until writerQueueSize is zero, then clears the buffers,
 * closes and rotates the file and runs an optional hook script. The write and lifecycle methods
 * are synchronized on the recorder, and the scheduled task takes the same lock.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.util.Utils;
import com.norvanix.concurrent.TaskScheduler;
import com.norvanix.util.CommandExecutor;
import com.norvanix.util.ShellEscaper;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic class for creating a recorder to file for one track and multiple tracks
 */
public class MultipleFileRecorder implements OutputTaskWriter {

    private static Logger log = LoggerFactory.getLogger("MultipleTrackMp4Recorder");

    /**
     * Set from outside through updateWriterQueueSize; the close task finishes only once this is
     * zero.
     */
    private int writerQueueSize = 0;
    private IFileOutputWriter currentWriter;
    private FileRecordRotation fileRecordRotation;
    private String currentFilePath;
    /**
     * Kept so the repeating close task can cancel itself after it has run its work once.
     */
    private ScheduledFuture closeFuture;
    private IFileRecordHelper fileRecordHelper;
    private HashMap<String, MultipleRecorderHelper> streamsHelpers = new HashMap<>();

    public MultipleFileRecorder(IFileRecordHelper fileRecorderName) {
        this(fileRecorderName, new FileRecordConfig());
    }

    public MultipleFileRecorder(IFileRecordHelper fileRecorderName, FileRecordConfig fileRecordConfig) {
        this.fileRecordHelper = fileRecorderName;
        // Changes the caller's config object itself, before it is used to start the first record.
        fileRecordConfig.setRotation(null); // disable rotation for multiple recorder
        fileRecordRotation = new FileRecordRotation(fileRecorderName);
        // The constructor starts recording at once, so a writer exists right after construction
        // unless its init failed.
        requestStartNewRecord(fileRecordConfig);
    }

    public synchronized void addStream(String name, Codec videoCodec, Codec audioCodec) {
        if (!streamsHelpers.containsKey(name)) {
            streamsHelpers.put(name, new MultipleRecorderHelper());
        }
        // Resetting the sync time to -1 makes a new or re-added stream wait for a fresh keyframe,
        // and any audio buffered earlier is dropped.
        streamsHelpers.get(name).setKeyFrameSyncTime(-1);
        FileRecordAudioBuffer buffer = streamsHelpers.get(name).getBuffer();
        if (buffer != null) {
            buffer.clear();
        }
        streamsHelpers.get(name).setAudioVideoCodecs(videoCodec, audioCodec);
        // Needs an active recording, because currentWriter is null after close or after a failed
        // init.
        currentWriter.addStream(name);
    }

    public void removeStream(String name) {
        currentWriter.removeStream(name);
    }

    @Override
    public synchronized void writeAudio(AudioWriterTask writerTask) throws WriteException {
        String streamName = writerTask.getStreamName();
        // Audio for a stream that was never added is silently dropped.
        if (!streamsHelpers.containsKey(streamName)) return;
        if (currentWriter == null) {
            // wait for start record
            if (log.isDebugEnabled()) log.debug("Please init recorder for record " + writerTask);
            return;
        }

        // Without a video codec nothing will release buffered audio, so it is written at once.
        // With video, audio is buffered whenever RECORD_AUDIO_BUFFER_MAX_SIZE created a buffer.
        if (streamsHelpers.get(streamName).getVideoCodec() == null) { // audio stream without video because there is no video
            currentWriter.writeAudio(writerTask);
        } else {
            FileRecordAudioBuffer buffer = streamsHelpers.get(streamName).getBuffer();
            if (buffer != null) {
                buffer.add(writerTask);
            } else {
                currentWriter.writeAudio(writerTask);
            }
        }
    }

    @Override
    public synchronized void writeVideo(VideoWriterTask writerTask) throws WriteException {
        if (!streamsHelpers.containsKey(writerTask.getStreamName())) return;
        long timecode = writerTask.getTimeInMS();
        if (currentWriter == null) {
            // wait for start record
            if (log.isDebugEnabled()) log.debug("Please init recorder for record " + writerTask);
            return;
        }

        MultipleRecorderHelper helper = streamsHelpers.get(writerTask.getStreamName());
        FileRecordAudioBuffer buffer = helper.getBuffer();
        // Until a keyframe arrives, non-key frames are discarded, so the stream's video in the
        // file starts on a keyframe.
        if (helper.getKeyFrameSyncTime() == -1) {
            if (!FrameType.videoFrameKey.equals(writerTask.getMediaFrame().getFrameType())) {
                return; // waite for first keyframe
            } else {
                setKeyFrameSyncTimeAndClearBuffer(timecode, helper);
            }
        }
        if (buffer != null) {
            AudioWriterTask task = null;
            // Writes whatever audio tasks buffer.next releases for this video timecode, and does
            // so before the frame itself.
            while ((task = buffer.next(timecode)) != null) {
                currentWriter.writeAudio(task);
            }
        }
        currentWriter.writeVideo(writerTask);
    }

    /**
     * Method for restart or init current record
     * @param fileRecordConfig - recorder settings
     */
    public synchronized void requestStartNewRecord(FileRecordConfig fileRecordConfig) {
        // A null config falls back to defaults, and rotation stays enabled for configs passed this
        // way.
        if (fileRecordConfig == null) {
            fileRecordConfig = new FileRecordConfig();
        }
        // The previous writer is closed and rotated before the new path is built.
        closeCurrentWriter();
        currentFilePath = constructFilePath(fileRecordConfig.getFileTemplate());
        currentWriter = IFileOutputWriter.createMultipleWriter(currentFilePath, fileRecordConfig);
        try {
            // On an init failure the writer is closed and cleared, so later writes are skipped.
            currentWriter.init(false);
        } catch (FFInitException e) {
            log.error("Failed to init writer " + currentFilePath, e);
            closeCurrentWriter();
        }
    }

    private String constructFilePath(final String fileTemplate) {
        //Create tmp record directory if needed and no error
        final File tmpRecordDir = new File(Config.getFullPath(Settings.RECORD_TMP_DIR.getValue()));

        // Creates the temporary record directory with any missing parents before the file path is
        // built inside it.
        tmpRecordDir.mkdirs();

        String filePath = Paths.get(tmpRecordDir.getAbsolutePath(), fileRecordHelper.constructRecordName(fileTemplate, false)).toString();
        return filePath;
    }

    /**
     * The sync time is stored first, and then buffered audio older than the keyframe is removed,
     * so the file's audio starts at the first video frame.
     */
    private void setKeyFrameSyncTimeAndClearBuffer(long timecode, MultipleRecorderHelper helper) {
        FileRecordAudioBuffer buffer = helper.getBuffer();
        helper.setKeyFrameSyncTime(timecode);
        if (buffer != null) {
            buffer.removeAudioBeforeKframe(timecode);
        }
    }

    private void executeRecordHookScript(String filepath) {
        final String scriptName = Settings.ON_MULTIPLE_RECORD_HOOK_SCRIPT.getValue();

        // The hook runs only when ON_MULTIPLE_RECORD_HOOK_SCRIPT is non-empty.
        if (!Strings.isNullOrEmpty(scriptName)) {
            try {
                final String appHome = System.getProperty(Utils.SYSTEM_APP_HOME, null);
                // A name starting with "/" is used as an absolute path; any other name is looked
                // up under the app home's bin directory.
                String scriptFullPath = appHome + "/bin/" + scriptName;
                if (scriptName.startsWith("/")) {
                    scriptFullPath = scriptName;
                }
                // The file path is shell-escaped because it is joined into a single command
                // string.
                final String escapedFilepath = ShellEscaper.escapeShell(filepath);
                CommandExecutor.execute(scriptFullPath + " " + escapedFilepath);
            } catch (IOException e) {
                log.error("Can't execute record hook " + filepath, e);
            }
        }
    }

    public synchronized void stopRecording() {
        close();
    }

    public synchronized void close() {
        // waite for all writings to be saved
        closeFuture = TaskScheduler.schedule(() -> {
            synchronized (this) {
                if (writerQueueSize == 0) {
                    // clear buffers
                    for (MultipleRecorderHelper helper : streamsHelpers.values()) {
                        FileRecordAudioBuffer buffer = helper.getBuffer();
                        if (buffer != null) {
                            buffer.clear();
                        }
                    }
                    closeCurrentWriter();
                    // closeCurrentWriter may have replaced currentFilePath with the rotated path,
                    // so the hook gets the file's final location.
                    executeRecordHookScript(currentFilePath);
                    closeFuture.cancel(true);
                }
            };
        }, 0, Settings.RECORD_CLOSE_SCHEDULING_PERIOD.getValue());
    }

    @Override
    public synchronized boolean isDestroyed() {
        // Destroyed only means no current writer exists; isRecording also checks the writer's own
        // destroyed flag.
        return currentWriter == null;
    }

    private void closeCurrentWriter() {
        if (currentWriter != null) {
            try {
                currentWriter.close();
                // Rotation runs only if the file exists on disk, and its result becomes the
                // current path.
                if (Files.exists(Paths.get(currentWriter.getFilePath()))) {
                    currentFilePath = fileRecordRotation.rotate(currentWriter);
                }
            } catch (Exception e) {
                log.error("Failed to close writer " + currentWriter.getFilePath(), e);
            }
            // The writer is cleared even when closing or rotating throws, so later writes are
            // skipped.
            currentWriter = null;
        }
    }

    /**
     * Get record settings
     * @return recorder settings
     */
    public FileRecordConfig getFileRecordConfig() {
        // When nothing is recording, a fresh default config is returned.
        return currentWriter != null ? currentWriter.getFileRecordConfig() : new FileRecordConfig();
    }

    /**
     * Get current record file name
     * @return current record file name
     */
    public String getCurrentFileName() {
        // Returns the text after the last "/", for example "a.mp4" from "/tmp/rec/a.mp4". A path
        // with no "/" gives lastIndexOf -1 and so returns the whole path.
        return currentFilePath.substring(currentFilePath.lastIndexOf("/") + 1);
    }

    public boolean isRecording() {
        return !(currentWriter == null || currentWriter.isDestroyed());
    }

    @Override
    public void updateWriterQueueSize(int writerQueueSize) {
        this.writerQueueSize = writerQueueSize;
    }

    public void saveStartMediaTime(String streamName) {
        currentWriter.saveStartMediaTime(streamName);
    }

    public void savePauseTimeInMS(long pauseTimeInMS, String streamName) {
        currentWriter.savePauseTimeInMS(pauseTimeInMS, streamName);
    }

    @Override
    public String toString() {
        return "MultipleTrackMp4Recorder{" +
                ", currentFilePath='" + currentFilePath + '\'' +
                '}';
    }

}
