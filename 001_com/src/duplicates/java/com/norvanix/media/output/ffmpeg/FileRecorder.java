/*
 * Records one stream's audio and optional video into a series of files, switching to a new file on
 * rotation or on request. Each switch first builds a pending writer in requestStartNewRecord. With
 * video, the pending writer becomes current only on the next key frame seen in writeVideo.
 * Audio-only records switch at once through reInit and init. When video is present and the audio
 * buffer setting is at least one, audio is held in a buffer and written just ahead of each video
 * frame. Closing a writer rotates its file, remembers the final path and runs an optional hook
 * script.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.concurrent.TaskScheduler;
import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.utils.RelativeTimestamp;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.util.Utils;
import com.norvanix.util.CommandExecutor;
import com.norvanix.util.ShellEscaper;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Add audio and video codecs to encoding container ( e.g mp4 )
 */
public class FileRecorder implements OutputTaskWriter {

    private static Logger log = LoggerFactory.getLogger("FileRecorder");

    /**
     * Start value for tsShifter; that one shifter instance is passed to every writer this recorder
     * creates, so its state is shared across successive files.
     */
    private static final long START_FROM = 1000;

    /**
     * Read once per recorder and passed to the helper when naming each file, so a changed setting
     * only affects recorders created afterwards.
     */
    private final boolean recordH264ToTs = Settings.RECORD_H264_TO_TS.getValue();

    private final RelativeTimestamp tsShifter = new RelativeTimestamp(START_FROM);
    /**
     * for rotating records
     */
    private FileRecordRotation fileRecordRotation;

    private IFileRecordHelper fileRecordHelper;

    /**
     * True while a pending writer waits for a video key frame; it makes init return without
     * switching and stops rotation checks from requesting yet another record meanwhile.
     */
    private boolean waitKeyFrameForNewRecord = false;

    /**
     * Set from outside through updateWriterQueueSize; the close task only closes the writers once
     * it reads zero here.
     */
    private int writerQueueSize = 0;
    /**
     * Audio codec
     */
    private AudioCodec audioCodec;
    /**
     * Video config
     */
    private VideoConfig videoConfig;
    /**
     * Now writing to this file
     */
    private IFileOutputWriter currentWriter;
    /**
     * Will write to this file on next key frame and the close current writer,
     * worked only if recorded data has video
     */
    private IFileOutputWriter nextWriter;

    /**
     * Final paths returned by rotation for each closed writer, in closing order; getRecordedFiles
     * returns this list itself.
     */
    private List<String> recordedFiles = new LinkedList<>();
    /**
     * Current constructed file name
     */
    private String currentFilePath;

    /**
     * only used when video is also present in the record
     */
    private FileRecordAudioBuffer buffer;
    /**
     * used to sync audio packets with first video frame.
     */
    private long keyFrameSyncTime = 0;

    /**
     * Handle of the close task; the task cancels it once the writers are closed, and
     * getRecordedFiles waits on it.
     */
    private ScheduledFuture closeFuture;

    /**
     * Process-wide count of open writers: incremented when init promotes a writer, decremented
     * when closeCurrentWriter drops one.
     */
    public static AtomicInteger recordStreamsCount = new AtomicInteger();

    public FileRecorder(IFileRecordHelper helper, AudioCodec audioCodec, AudioCodec videoCodec) {
        this(helper, audioCodec, videoCodec, new FileRecordConfig());
    }

    /**
     * Audio buffering is set up only with video, because buffered audio is drained only by
     * writeVideo. The constructor ends by requesting the first record, so without video the first
     * file is already open when it returns, while with video it waits for a key frame; an
     * unwritable record directory makes construction fail with WriteException.
     */
    public FileRecorder(IFileRecordHelper fileRecordHelper, AudioCodec audioCodec, AudioCodec videoCodec, FileRecordConfig fileRecordConfig) {
        this.fileRecordHelper = fileRecordHelper;
        this.audioCodec = audioCodec;

        if (videoCodec != null) {
            videoConfig = new VideoConfig(videoCodec);
        }

        fileRecordRotation = new FileRecordRotation(fileRecordHelper);

        int audioFrameDelaySize = Settings.RECORD_AUDIO_BUFFER_MAX_SIZE.getValue();
        if (audioFrameDelaySize >= 1 && videoConfig != null) {
            buffer = new FileRecordAudioBuffer(audioFrameDelaySize);
        }

        requestStartNewRecord(fileRecordConfig);
    }

    public synchronized void init() throws FFInitException {
        init(false);
    }

    /**
     * Returns at once when nothing is pending, and while a key frame is awaited it only asks for
     * another one. The path is rebuilt from the template after the previous writer has been closed
     * and rotated, and the writer gets that final path before it opens its output.
     */
    public synchronized void init(boolean playerOnlyAudio) throws FFInitException {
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
        // init files from templates after close of previous
        currentFilePath = constructFilePath(currentWriter.getFileRecordConfig().getFileTemplate());
        // set file finally
        currentWriter.updateFilePath(currentFilePath);
        currentWriter.init(playerOnlyAudio);
        nextWriter = null;
        waitKeyFrameForNewRecord = false;
        recordStreamsCount.incrementAndGet();
    }

    @Override
    public synchronized void writeAudio(AudioWriterTask writerTask) throws WriteException {
        if (currentWriter == null) {

            if (log.isDebugEnabled()) {
                log.debug("Please init recorder for record " + writerTask);
            }
            return;
        }

        // With a buffer, audio is only queued here and writeVideo writes it out, so audio is not
        // written until video frames arrive.
        if (buffer != null) {
            buffer.add(writerTask);
        } else {
            currentWriter.writeAudio(writerTask);

            // The wait flag keeps a second pending writer from being requested while one already
            // awaits a key frame.
            if (!waitKeyFrameForNewRecord && fileRecordRotation.needRotation(currentWriter)) {
                requestStartNewRecord(currentWriter.getFileRecordConfig());
            }
        }
    }

    @Override
    public synchronized void writeVideo(VideoWriterTask writerTask) throws WriteException {
        long videoFrameTimestamp = writerTask.getTimeInMS();

        // Runs before the null check so the key frame that completes a pending switch can also
        // open the first file when none is current, and that frame is then written into the new
        // file.
        startNewRecordOnKeyFrame(writerTask);

        if (currentWriter == null) {

            if (log.isDebugEnabled()) {
                log.debug("Please init recorder for record " + writerTask);
            }
            return;
        }

        // Set only when a buffer exists; without one, setKeyFrameSyncTimeAndClearBuffer leaves it
        // at zero and this call does nothing on every frame.
        if (keyFrameSyncTime == 0L) {
            setKeyFrameSyncTimeAndClearBuffer(videoFrameTimestamp);
        }

        if (buffer != null) {
            AudioWriterTask audioWriterTask = null;

            // Writes every audio task the buffer releases for this video timestamp before the
            // frame itself, so audio and video stay interleaved in file order.
            while ((audioWriterTask = buffer.next(videoFrameTimestamp)) != null) {
                currentWriter.writeAudio(audioWriterTask);
            }
        }

        currentWriter.writeVideo(writerTask);

        if (!waitKeyFrameForNewRecord && fileRecordRotation.needRotation(currentWriter)) {
            requestStartNewRecord(currentWriter.getFileRecordConfig());
        }
    }

    private void startNewRecordOnKeyFrame(VideoWriterTask writerTask) {
        // Only a key frame starts a new file, so each new file begins on a key frame. The flag is
        // cleared before reInit because init returns early while it is set.
        if (waitKeyFrameForNewRecord && FrameType.videoFrameKey.equals(writerTask.getFrame().getFrameType())) {
            setKeyFrameSyncTimeAndClearBuffer(writerTask.getTimeInMS());
            waitKeyFrameForNewRecord = false;
            reInit();
        }
    }

    /**
     * Builds the next writer from the config, using a default config when null, and creates its
     * directory, throwing WriteException if the parent is still not writable. With video, the
     * switch is deferred to the next key frame; without, it happens immediately through reInit,
     * where init recomputes the path from the template.
     */
    public synchronized void requestStartNewRecord(FileRecordConfig fileRecordConfig) {
        if (fileRecordConfig == null) {
            fileRecordConfig = new FileRecordConfig();
        }

        currentFilePath = constructFilePath(fileRecordConfig.getFileTemplate());

        fileRecordRotation.addRotationIndex(fileRecordConfig.getFileTemplate());

        nextWriter = IFileOutputWriter.createWriter(currentFilePath, audioCodec, videoConfig, fileRecordConfig, tsShifter);
        // create directories if that not yet exists
        File parent = new File(currentFilePath).getParentFile();
        //noinspection ResultOfMethodCallIgnored
        parent.mkdirs();

        if (!parent.canWrite()) {
            throw new WriteException(new FileNotFoundException(currentFilePath));
        }
        /**
         * Request key frame for video writer
         */
        if (videoConfig != null) {
            fileRecordHelper.requestKeyFrame();

            waitKeyFrameForNewRecord = true;
        } else {
            reInit();
        }
    }

    @Override
    public List<String> getStreamsNames() {
        return Collections.singletonList(fileRecordHelper.getStream().getName());
    }

    /**
     * Drops buffered audio older than the key frame time, so a new file does not begin with audio
     * ahead of its first video frame; it does nothing without a buffer.
     */
    private void setKeyFrameSyncTimeAndClearBuffer(long videoFrameTimestamp) {

        if (buffer != null) {
            keyFrameSyncTime = videoFrameTimestamp;

            buffer.removeAudioBeforeKframe(keyFrameSyncTime);
        }
    }

    /**
     * Closes the current writer, then runs init, wrapping FFInitException in WriteException so it
     * can propagate through the write methods.
     */
    public synchronized void reInit() {
        closeCurrentWriter();

        try {
            init();
        } catch (FFInitException e) {
            throw new WriteException(e);
        }
    }

    public synchronized void stopRecording() {
        close();
    }

    /**
     * Returns immediately; the scheduled task checks writerQueueSize each period and, once it
     * reads zero, clears the buffer (dropping audio not yet written), closes both writers,
     * unregisters from the thread manager and cancels itself.
     */
    public synchronized void close() {
        closeFuture = TaskScheduler.schedule(() -> {
            synchronized (FileRecorder.this) {
                if (writerQueueSize == 0) {
                    if (buffer != null) {
                        buffer.clear();
                    }
                    closeCurrentWriter();
                    closeNextWriter();

                    CommonFileRecorderThreadManager.getInstance().removeWriterIfExist(this);

                    closeFuture.cancel(true);
                }
            }
        }, 0, Settings.RECORD_CLOSE_SCHEDULING_PERIOD.getValue());
    }

    /**
     * Closes the writers, then shuts down the scheduler and exits the process
     */
    public synchronized void closeWithShutdownService() {
        // Same drain-then-close cycle as close, without unregistering from the thread manager;
        // after cancelling, it shuts down the shared scheduler executor and exits the JVM with
        // status 0.
        closeFuture = TaskScheduler.schedule(() -> {
            synchronized (FileRecorder.this) {
                if (writerQueueSize == 0) {
                    if (buffer != null) {
                        buffer.clear();
                    }
                    closeCurrentWriter();
                    closeNextWriter();

                    closeFuture.cancel(true);

                    TaskScheduler.executor.shutdown();
                    System.exit(0);
                }
            }
        }, 0, Settings.RECORD_CLOSE_SCHEDULING_PERIOD.getValue());
    }

    @Override
    public synchronized boolean isDestroyed() {
        // True only once both writers are gone; with video, a pending writer keeps this false even
        // before any file is open.
        return currentWriter == null && nextWriter == null;
    }

    /**
     * Close, rotation and hook failures are logged rather than thrown, and the counter is still
     * decremented and the writer cleared, so a failed close does not leave a stale current writer.
     */
    private void closeCurrentWriter() {
        if (currentWriter != null) {
            try {
                currentWriter.close();
                String rotatedFilePath = fileRecordRotation.rotate(currentWriter);
                recordedFiles.add(rotatedFilePath);
                executeRecordHookScript(rotatedFilePath);
            } catch (Exception e) {
                log.error("Failed to close writer " + currentWriter.getFilePath(), e);
            }
            recordStreamsCount.decrementAndGet();
            currentWriter = null;
        }
    }

    /**
     * A script name starting with a slash is used as an absolute path; otherwise it is taken from
     * the bin directory under the app home. Stream and file names are shell-escaped because the
     * command is run as a single string.
     */
    private void executeRecordHookScript(String fileName) {
        String scriptName = Settings.ON_RECORD_HOOK_SCRIPT.getValue();
        if (!Strings.isNullOrEmpty(scriptName)) {
            try {
                String appHome = System.getProperty(Utils.SYSTEM_APP_HOME, null);
                String scriptPath = appHome + "/bin/" + scriptName;
                if (scriptName.startsWith("/")) {
                    scriptPath = scriptName;
                }
                String streamName = ShellEscaper.escapeShell(fileRecordHelper.getStream().getName());
                String recordName = ShellEscaper.escapeShell(fileName);
                CommandExecutor.execute(scriptPath + " " + streamName + " " + recordName);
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
     * Builds the path of a record file inside the temporary record directory
     * @param constructedFileName file template, maybe null
     * @return full path of the record file
     */
    private String constructFilePath(String constructedFileName) {
        // Creates the temporary directory on every call; the helper chooses the file name from the
        // template and the TS flag.
        File folder = new File(Config.getFullPath(Settings.RECORD_TMP_DIR.getValue()));
        folder.mkdirs();
        String fileName = fileRecordHelper.constructRecordName(constructedFileName, recordH264ToTs);

        return Paths.get(folder.getAbsolutePath(), fileName).toString();
    }

    public List<String> getRecordedFiles() {
        try {
            // closeFuture is cancelled when closing finishes, so the CancellationException branch
            // is the expected outcome; a timeout or other error is only logged and the list is
            // returned as collected so far.
            closeFuture.get(Settings.RECORD_STOP_TIMEOUT.getValue(), TimeUnit.SECONDS);

        } catch (CancellationException e) {
            if (log.isDebugEnabled()) {
                log.debug("CloseFuture is canceled, writer closed");
            }
        } catch (Exception e) {
            log.warn("Exception while closing writer: ", e);
        }

        return recordedFiles;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public FileRecordConfig getFileRecordConfig() {
        // Falls back to a new default config when no writer is current, for example before the
        // first key frame.
        return currentWriter != null ? currentWriter.getFileRecordConfig() : new FileRecordConfig();
    }

    public String getCurrentFileName() {
        // Takes the text after the last slash; with no slash, lastIndexOf gives -1, so the whole
        // path is returned.
        return currentFilePath.substring(currentFilePath.lastIndexOf("/")+1);
    }

    public boolean isRecording() {
        return currentWriter != null && !currentWriter.isDestroyed();
    }

    @Override
    public void updateWriterQueueSize(int size) {
        this.writerQueueSize = size;
    }

    @Override
    public String toString() {
        return "FileRecorder" +
                "{audioCodec=" + audioCodec +
                ", videoConfig=" + videoConfig +
                ", currentFilePath='" + currentFilePath +
                '\'' +
                '}';
    }
}
