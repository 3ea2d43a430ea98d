/*
 * Records one stream into a series of files by passing audio and video tasks to a current file
 * writer, and swaps in a prepared next writer when a new record is requested.
 * requestStartNewRecord builds the next writer. With video it asks the helper for a key frame and
 * defers the swap until writeVideo sees one; audio-only recordings swap at once through reInit and
 * init. When the audio buffer is enabled, audio tasks are queued and written just before each
 * video frame up to that frame's time. close polls on a scheduler until the reported writer queue
 * size is zero, then closes both writers. Each file that closes without error is named by the
 * rotation logic, added to recordedFiles and passed to an optional hook script.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.concurrent.TaskScheduler;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.utils.TimestampOffset;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.util.Utils;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileRecorder implements OutputTaskWriter {


    private static Logger log = LoggerFactory.getLogger("FileFFOutputWriter");

    private static final long START_FROM = 1_000;

    private final boolean recordH264ToTs;

    /**
     * A single offset mapper shared by every writer this recorder creates, so successive files
     * keep mapping timestamps through the same instance.
     */
    private final TimestampOffset tsShifter = new TimestampOffset(START_FROM);

    private FileRecordRotation fileRecordRotation;
    private IFileRecordHelper  fileRecordHelper;
    /**
     * True from a record request with video until the next key frame arrives. While it is set,
     * init only repeats the key frame request and rotation checks are skipped.
     */
    private boolean waitKeyFrameForNewRecord = false;
    /**
     * The last queue size reported through updateWriterQueueSize; the close task waits for it to
     * reach zero.
     */
    private int                writerQueueSize = 0;

    private Codec audioCodec;
    private VideoConfig videoConfig;


    /**
     * Receives all media, while nextWriter is the prepared writer waiting to replace it;
     * isDestroyed is true only when both are null.
     */
    private IFileOutputWriter currentWriter;
    private IFileOutputWriter nextWriter;

    private List<String> recordedFiles = new LinkedList<>();

    private String currentFilePath;

    /**
     * Null unless video is configured and the buffer size setting is at least 1. When present,
     * every audio task goes through it.
     */
    private FileRecordAudioBuffer buffer;
    /**
     * Zero means not yet set, so the first video frame written sets it. Without a buffer it stays
     * zero.
     */
    private long keyFrameSyncTime = 0;

    private ScheduledFuture closeFuture;

    /**
     * A process-wide count of open file writers: init increments it when it installs a writer, and
     * closeCurrentWriter decrements it.
     */
    public static AtomicInteger recordStreamsCount = new AtomicInteger();


    public FileRecorder(IFileRecordHelper helper, Codec audioCodec, Codec videoCodec) {
        this(helper, audioCodec, videoCodec, new FileRecordConfig());
    }

    /**
     * A non-null video codec decides both whether audio is buffered and whether new records wait
     * for key frames. The final requestStartNewRecord prepares the first writer, so audio-only
     * input opens its first file during construction.
     */
    public FileRecorder(IFileRecordHelper helper, Codec audioCodec, Codec videoCodec,
                        FileRecordConfig recordConfig) {
        this.recordH264ToTs = Settings.RECORD_H264_TO_TS.getValue();
        this.fileRecordHelper = helper;
        this.audioCodec = audioCodec;
        if (videoCodec != null) {
            videoConfig = new VideoConfig(videoCodec);
        }
        fileRecordRotation = new FileRecordRotation(fileRecordHelper);
        int maxAudioBufferSize = Settings.RECORD_AUDIO_BUFFER_MAX_SIZE.getValue();
        if (maxAudioBufferSize >= 1 && videoConfig != null) {
            buffer = new FileRecordAudioBuffer(maxAudioBufferSize);
        }
        requestStartNewRecord(recordConfig);
    }


    public synchronized void init() throws FFInitException {
        init(false);
    }

    /**
     * Promotes nextWriter to currentWriter. It does nothing when no writer is pending, and while a
     * key frame is awaited it only requests another. Otherwise it closes the old writer, rebuilds
     * the path from the new writer's own template, opens the new writer and clears the pending
     * state.
     */
    public synchronized void init(boolean audioOnly) throws FFInitException {
        if (nextWriter == null) {
            return;
        }
        if (waitKeyFrameForNewRecord) {
            fileRecordHelper.requestKeyFrame();
            return;
        }
        if (currentWriter != null) {
            closeCurrentWriter();
        }

        currentWriter = nextWriter;
        FileRecordConfig newFileConfig = currentWriter.getFileRecordConfig();

        currentFilePath = constructFilePath(newFileConfig.getFileTemplate());
        currentWriter.updateFilePath(currentFilePath);
        currentWriter.init(audioOnly);

        nextWriter = null;
        waitKeyFrameForNewRecord = false;

        recordStreamsCount.incrementAndGet();
    }


    @Override
    public synchronized void writeAudio(AudioWriterTask task) throws WriteException {
        // Tasks that arrive before init has installed a writer are dropped, with only a debug log.
        if (currentWriter == null) {
            if (log.isDebugEnabled())
                log.debug("Please init recorder for record " + task);
            return;
        }
        // With a buffer, audio is only queued here. writeVideo writes it out and does the rotation
        // check.
        if (buffer != null) {
            buffer.add(task);
        } else {
            currentWriter.writeAudio(task);
            if (!waitKeyFrameForNewRecord && fileRecordRotation.needRotation(currentWriter)) {
                requestStartNewRecord(currentWriter.getFileRecordConfig());
            }
        }

    }

    @Override
    public synchronized void writeVideo(VideoWriterTask task) throws WriteException {
        long videoTimecode = task.getTimeInMS();
        // Runs before the null-writer test so that a pending record can start on this key frame,
        // and the frame is then written into the new file.
        startNewRecordOnKeyFrame(task);
        if (currentWriter == null) {
            if (log.isDebugEnabled())
                log.debug("Please init recorder for record " + task);
            return;
        }
        if (keyFrameSyncTime == 0) {
            setKeyFrameSyncTimeAndClearBuffer(videoTimecode);
        }

        // flush buffered audio up to the current video timecode
        if (buffer != null) {
            AudioWriterTask a = null;
            while ((a = buffer.next(videoTimecode)) != null) {
                currentWriter.writeAudio(a);
            }
        }
        currentWriter.writeVideo(task);
        // Checked after the write, so the frame that triggers rotation still lands in the old file
        // and the new one starts at the next key frame.
        if (!waitKeyFrameForNewRecord && fileRecordRotation.needRotation(currentWriter)) {
            requestStartNewRecord(currentWriter.getFileRecordConfig());
        }
    }

    /**
     * Only a frame whose header is FrameType.videoFrameKey ends the wait. The flag must be cleared
     * before reInit, because otherwise init would just request another key frame and return.
     */
    private void startNewRecordOnKeyFrame(VideoWriterTask task) {
        if (waitKeyFrameForNewRecord && FrameType.videoFrameKey.equals(task.getFrame().getHeader())) {
            setKeyFrameSyncTimeAndClearBuffer(task.getTimeInMS());
            waitKeyFrameForNewRecord = false;
            reInit();
        }
    }

    /**
     * A null config falls back to a default FileRecordConfig, and createWriter picks the writer
     * type from the built path's extension. From here on currentFilePath names the upcoming file,
     * while the current writer keeps writing to its own path until the swap.
     */
    public synchronized void requestStartNewRecord(FileRecordConfig config) {
        if (config == null) {
            config = new FileRecordConfig();
        }
        this.currentFilePath = constructFilePath(config.getFileTemplate());
        fileRecordRotation.addRotationIndex(config.getFileTemplate());
        nextWriter = IFileOutputWriter.createWriter(currentFilePath, audioCodec, videoConfig, config, tsShifter);
        if (videoConfig != null) {
            fileRecordHelper.requestKeyFrame();
            waitKeyFrameForNewRecord = true;
        } else {
            reInit();
        }
    }

    /**
     * Does nothing without a buffer. Otherwise it records the key frame time and drops queued
     * audio that is older than it, so the new file does not begin with audio from before its first
     * frame.
     */
    private void setKeyFrameSyncTimeAndClearBuffer(long currentKeyFrameSyncTime) {
        if (buffer != null) {
            this.keyFrameSyncTime = currentKeyFrameSyncTime;
            buffer.removeAudioBeforeKframe(keyFrameSyncTime);
        }
    }

    /**
     * Closes first, so a failed init leaves no current writer. The checked FFInitException becomes
     * an unchecked WriteException because this method declares no exceptions.
     */
    public synchronized void reInit() {
        closeCurrentWriter();
        try {
            init();
        } catch (FFInitException e) {
            throw new WriteException("Can not init");
        }
    }

    public synchronized void stopRecording() {
        close();
    }

    /**
     * Returns at once; the scheduled task repeats every RECORD_CLOSE_SCHEDULING_PERIOD and cancels
     * itself after closing both writers. getRecordedFiles waits on closeFuture.
     */
    public synchronized void close() {
        // retried periodically until the writer queue is drained
        closeFuture = TaskScheduler.schedule(() -> {
            // Locking the recorder keeps the close step from interleaving with writes or a writer
            // swap.
            synchronized (this) {
                if (writerQueueSize == 0) {
                    if (buffer != null) {
                        buffer.clear();
                    }
                    closeCurrentWriter();
                    closeNextWriter();
                    closeFuture.cancel(true);
                }
            }
        }, 0L, Settings.RECORD_CLOSE_SCHEDULING_PERIOD.getValue());
    }

    /**
     * Closes the writers as close does, then exits the process (offline tools).
     */
    public synchronized void closeWithShutdownService() {
        closeFuture = TaskScheduler.schedule(() -> {
            synchronized (this) {
                if (writerQueueSize == 0) {
                    if (buffer != null) {
                        buffer.clear();
                    }
                    closeCurrentWriter();
                    closeNextWriter();
                    closeFuture.cancel(true);
                    System.exit(0);
                }
            }
        }, 0L, Settings.RECORD_CLOSE_SCHEDULING_PERIOD.getValue());
    }

    @Override
    public synchronized boolean isDestroyed() {
        return currentWriter == null && nextWriter == null;
    }

    /**
     * If closing fails, the error is logged but the count is still decremented and the writer
     * dropped, so a failed close never leaves a stale current writer. The name returned by rotate
     * is the one recorded and handed to the hook.
     */
    private void closeCurrentWriter() {
        if (currentWriter != null) {
            try {
                currentWriter.close();
                String fileName = fileRecordRotation.rotate(currentWriter);
                recordedFiles.add(fileName);
                executeRecordHookScript(fileName);
            } catch (Exception e) {
                log.error("Failed to close writer " + currentWriter.getFilePath(), e);
            }
            recordStreamsCount.decrementAndGet();
            currentWriter = null;
        }
    }

    /**
     * A hook name that starts with "/" is used as an absolute path. Any other name is resolved
     * under the bin directory of the application home property, e.g. home /opt/app and name
     * onrec.sh give /opt/app/bin/onrec.sh. The script gets the stream name and the file name and
     * is started without being waited on.
     */
    private void executeRecordHookScript(String fileName) {
        String hookScriptName = Settings.ON_RECORD_HOOK_SCRIPT.getValue();
        if (!Strings.isNullOrEmpty(hookScriptName)) {
            try {
                String homePath = System.getProperty(Utils.SYSTEM_APP_HOME, null);
                String hookScriptPath = homePath + "/bin/" + hookScriptName;

                if (hookScriptName.startsWith("/")) {
                    hookScriptPath = hookScriptName;
                }
                new ProcessBuilder(hookScriptPath, fileRecordHelper.getStream().getName(), fileName)
                        .inheritIO()
                        .start();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    private void closeNextWriter() {
        if (nextWriter != null) {
            nextWriter.close();
            nextWriter = null;
        }
    }

    /**
     * Creates the record directory when it is missing, then joins its absolute path with the name
     * the helper builds from the template.
     */
    private String constructFilePath(String fileTemplate) {
        File dir = new File(Config.getFullPath(Settings.RECORD_DIR.getValue()));
        dir.mkdirs();
        String fileName = fileRecordHelper.constructRecordName(fileTemplate, recordH264ToTs);
        Path path = Paths.get(dir.getAbsolutePath(), fileName);
        return path.toString();
    }

    /**
     * Blocks for up to RECORD_STOP_TIMEOUT seconds on the close task. After a successful close the
     * task cancels itself, so get throws CancellationException; that is only logged, and the list
     * is returned either way.
     */
    public List<String> getRecordedFiles() {
        try {
            closeFuture.get(Settings.RECORD_STOP_TIMEOUT.getValue(), TimeUnit.SECONDS);
        } catch (Exception e) {
            log.warn("Exception while closing writer: " + e.getMessage());
        }
        return recordedFiles;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public FileRecordConfig getFileRecordConfig() {
        return currentWriter != null ? currentWriter.getFileRecordConfig() : new FileRecordConfig();
    }

    /**
     * Returns the text after the last "/", or the whole path when it has none.
     */
    public String getCurrentFileName() {
        return currentFilePath.substring(currentFilePath.lastIndexOf("/") + 1);
    }

    public boolean isRecording() {
        return currentWriter != null && !currentWriter.isDestroyed();
    }

    @Override
    public void updateWriterQueueSize(int writerQueueSize) {
        this.writerQueueSize = writerQueueSize;
    }


    @Override
    public String toString() {
        return "FileRecorder{" +
                "audioCodec=" + audioCodec +
                ", videoConfig=" + videoConfig +
                ", currentFilePath='" + currentFilePath + '\'' +
                '}';
    }
}
