/*
 * Runs a dedicated thread that turns queued audio and video tasks into low-latency HLS output:
 * MPEG-TS segment files plus a playlist file that is rewritten after each segment. Producers call
 * addWriterTask, and run polls the time-ordered queue and feeds each task to the segmenter. When
 * the segmenter yields a partial or complete segment, its id is shifted by mockWriter's offset, it
 * is shaped and checked for gaps, and it is muxed through the TS writer that init builds. init
 * must run before any segment is written, since it creates that writer with one source per
 * configured track. When the loop ends, the thread closes the writer and then either deletes the
 * output directory or writes a final playlist.
 */
package com.norvanix.media.output.hls.ll.writer;

import com.norvanix.media.output.ffmpeg.AudioConfig;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.output.ffmpeg.WriterTask;
import com.norvanix.media.output.hls.IOSSegmentShaper;
import com.norvanix.media.output.hls.ll.playlist.Playlist;
import com.norvanix.media.output.hls.ll.segment.ISegment;
import com.norvanix.media.output.hls.ll.segment.PartialSegment;
import com.norvanix.media.output.hls.ll.segmenter.LLSegmenter;
import com.norvanix.media.output.mpegts.Source;
import com.norvanix.media.output.mpegts.Writer;
import com.norvanix.media.utils.RelativeTimestamp;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaLLHLSOutputWriter extends Thread implements IFFHLSOutputWriter {
    private static final String LOGGER_NAME = JavaLLHLSOutputWriter.class.getSimpleName();
    private static final String TS_EXTENSION = ".ts";
    private Logger log;
    private static final Logger mainLog = LoggerFactory.getLogger(LOGGER_NAME);

    /**
     * Capacity 50 is only the initial size, because the queue grows. poll returns the earliest
     * task queued so far even when tasks arrive out of order.
     */
    private Queue<WriterTask> queue = new PriorityBlockingQueue<WriterTask>(50, new Comparator<WriterTask>() {
        @Override
        public int compare(WriterTask o1, WriterTask o2) {
            return new Long(o1.getTimeInMS()).compareTo(o2.getTimeInMS());
        }
    });

    /**
     * Serialises start and shutdown so the thread is started at most once.
     */
    private final Object lock = new Object();
    private boolean stop = false;
    private boolean started = false;
    /**
     * used for MPEG remuxing
     */
    private RelativeTimestamp tsShifter = new RelativeTimestamp(1000);
    private final String filename;
    private final String stream;
    private MediaClient client;
    private AudioConfig audioConfig;
    private VideoConfig videoConfig;
    private FFOutputWriterListener listener;
    private Writer writer;
    /**
     * Stay -1 until init assigns ids, and a track that is absent from the config keeps -1.
     */
    private short audioSourceId = -1;
    private short videoSourceId = -1;

    /**
     * Read once from settings, and the same values go to both the playlist and the segmenter.
     */
    private long targetDurationMs = Settings.HLS_TIME_MIN.getValue();
    private long partialTargetDurationMs = Settings.HLS_PARTIAL_TIME_MIN.getValue();
    private final Playlist playlist;
    private final LLSegmenter segmenter;
    private final List<Source> sources = new ArrayList<Source>();
    private MockLLHLSOutputWriter mockWriter;
    private IOSSegmentShaper segmentShaper;

    /**
     * When on, the bytes of each written segment are kept under the segment's name for
     * getRawSegment and dropped when the playlist evicts that segment.
     */
    private final boolean STORE_SEGMENTS_IN_MEMORY = Settings.HLS_STORE_SEGMENT_IN_MEMORY.getValue();
    private Map<String, byte[]> rawSegments = new ConcurrentHashMap<>();

    /**
     * stream is the text after the last '/', so "hls/cam1" gives "cam1", and a name without '/' is
     * used whole. The rawSegments map is shared with mockWriter.
     */
    public JavaLLHLSOutputWriter(MediaClient client, String fileName, String stream, AudioConfig audioConfig, VideoConfig videoConfig, FFOutputWriterListener listener) {
        this.log = client.getWCSClient().getLogger(LOGGER_NAME);
        if (Settings.HLS_ENABLE_SESSION_DEBUG.getValue()) {
            //session debug, raise logger level to DEBUG
            client.getWCSClient().setLoggerLevel(Level.DEBUG);
        }
        this.client = client;
        this.filename = fileName;
        this.stream = fileName.substring(fileName.lastIndexOf("/") + 1);
        this.audioConfig = audioConfig;
        this.videoConfig = videoConfig;
        this.listener = listener;
        this.playlist = new Playlist(targetDurationMs, partialTargetDurationMs, stream);
        this.mockWriter = new MockLLHLSOutputWriter(fileName, playlist, listener, videoConfig, rawSegments);
        this.segmenter = new LLSegmenter(targetDurationMs, partialTargetDurationMs, log, fileName);
        segmentShaper = new IOSSegmentShaper(client);
    }

    /**
     * Video, if configured, gets source id 0, and audio gets the next free id, which is 0 or 1.
     * The writer is built over exactly these sources, so a config change made after init does not
     * change them.
     */
    @Override
    public void init() {
        short sourceId = 0;
        if (videoConfig != null) {
            Source videoSource = new Source(sourceId, (byte) 0b00011011);
            sources.add(videoSource);
            this.videoSourceId = sourceId;
            sourceId++;
        }

        if (audioConfig != null) {
            Source audioSource = new Source(sourceId, (byte) 0b0001111, audioConfig.getExtradata());
            sources.add(audioSource);
            this.audioSourceId = sourceId;
        }
        writer = new Writer(sources);

        log.info("Created writer, filename " + filename + " stream " + stream);
        mainLog.info("Created writer, filename " + filename + " stream " + stream);
    }

    /**
     * Hands the new session logger to the segmenter as well, so both log to the same session.
     */
    @Override
    public void setMediaClient(MediaClient client) {
        this.client = client;
        this.log = client.getWCSClient().getLogger(LOGGER_NAME);
        segmenter.setLogger(log);
    }

    /**
     * The task time is mapped through tsShifter before muxing, and -1 is passed as the last
     * argument. Errors are logged and swallowed, so one bad frame does not abort the segment, and
     * the hex dump appears only at debug level.
     */
    public void writeAudio(AudioWriterTask task) {
        try {
            writer.input(audioSourceId, task.getData(), tsShifter.mapTimestamp(task.getTimeInMS()), -1);
        } catch (Exception e) {
            log.error("Exception while writing audio to TS segment", e);
            if (log.isDebugEnabled()) {
                log.debug(HexUtil.toHex(task.getData()));
            }
        }
    }

    /**
     * The third argument is the mapped time plus the frame's composition offset, and the fourth is
     * the mapped time alone. For example, a mapped 5000 with offset 40 gives 5040 and 5000.
     */
    private void writeVideo(VideoWriterTask video) {
        try {
            long duration = tsShifter.mapTimestamp(video.getTimeInMS());
            writer.input(videoSourceId, video.getFrame().getData(true), duration + video.getFrame().getCompositionTimeOffset(), duration);
        } catch (Exception e) {
            log.error("Exception while writing video to TS segment", e);
            if (log.isDebugEnabled()) {
                log.debug(HexUtil.toHex(video.getFrame().getData(true)));
            }
        }
    }

    /**
     * retrieve partial segment from latest created
     *
     * @param offset difference between segments received on the server and sent to iOS
     *               example, server sends segment with ID 5, offset is 2 and ID that should be used for iOS subscriber is 7
     * @return true if a partial segment was written
     */
    private boolean nextPartialSegment(int offset, boolean continous) {
        // The id shift below applies even if the segment is then dropped for a gap.
        ISegment segment = segmenter.getPartialSegment();

        if (segment != null) {
            segment.setId(segment.getId() + offset);

            if (segment.isIndependent()) {
                //iOS only requires independent segments to be shaped
                segmentShaper.shape(segment);
            }

            // run passes true when its previous step wrote no partial segment, so the first
            // partial after a break is flagged non-continuous.
            if (continous) {
                segment.setContinuous(false);
            }

            // A gapped partial segment is not written, and false makes run treat the next step as
            // following a break.
            if (segment.isHasGap()) {
                return false;
            }

            // Partial file names use getIdWithParent, with the same optional random suffix as
            // parent segments.
            String filename = this.filename + segment.getIdWithParent();

            if (Settings.HLS_SEGMENT_NAME_SUFFIX_RANDOMIZER_ENABLED.getValue()) {
                filename += UUID.randomUUID().toString().replace("-", "");
            }

            filename += TS_EXTENSION;

            segment.setFilename(filename);

            writeSegment(segment);

            return true;
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Partial segment is not available");
            }
        }
        return false;
    }

    /**
     * Starts a fresh TS output, replays the segment's tasks in list order, optionally keeps a copy
     * of the bytes before flush, and flushes to the segment's file. Even when writing fails with
     * an IOException, the segment is still added to the playlist and the playlist file is
     * refreshed. Any segment the playlist evicts also loses its in-memory copy.
     */
    private void writeSegment(ISegment segment) {
        try {
            writer.writeTS();
            List<WriterTask> data = segment.getData();
            for (WriterTask task : data) {
                if (task instanceof AudioWriterTask) {
                    writeAudio((AudioWriterTask) task);
                } else {
                    writeVideo((VideoWriterTask) task);
                }
            }
            if (STORE_SEGMENTS_IN_MEMORY) {
                rawSegments.put(segment.getName(), writer.getData());
            }
            writer.flush(segment.getFilename());

            if (log.isDebugEnabled()) {
                log.debug("Wrote new segment " + segment);
            }
        } catch (IOException e) {
            log.error("Failed to write segment", e);
            mainLog.error("Failed to write segment", e);
        }
        ISegment removed;
        if (segment instanceof PartialSegment) {
            removed = playlist.addPartialSegment(segment);
        } else {
            removed = playlist.addCompleteSegment(segment);
        }
        if (STORE_SEGMENTS_IN_MEMORY && removed != null) {
            rawSegments.remove(removed.getName());
        }

        try {
            refreshPlaylist();
        } catch (IOException e) {
            log.error("Failed to update playlist ", e);
            mainLog.error("Failed to update playlist ", e);
        }
    }


    /**
     * check whether at least one complete segment is created
     *
     * @param offset difference between segments received on the server and sent to iOS subscriber
     *               example, server sends segment with ID 5, offset is 2 and ID that should be used for iOS subscriber is 7
     * @return true if a complete segment was written
     */
    private boolean nextCompleteSegment(int offset) {
        // Unlike partials, every complete segment is shaped, not only independent ones.
        ISegment segment = segmenter.getCompleteSegment();
        if (segment != null) {
            segment.setId(segment.getId() + offset);
            //test correct boundary
            segmentShaper.shape(segment);
            checkSegmentReadyToShow(segment);
            // A gapped complete segment is neither written nor added to the playlist.
            if (segment.isHasGap()) {
                return false;
            }
            writeSegment(segment);
            return true;
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Complete segment is not available");
            }
        }
        return false;
    }

    /**
     * mark segment as having a gap if video is expected but the segment has no video
     * or doesn't start with a key frame
     */
    private void checkSegmentReadyToShow(ISegment segment) {
        // Runs only when video is configured, so audio-only output is never flagged here.
        if (videoConfig != null) {
            if (!segment.isHasVideo()) {
                log.warn("Complete segment " + segment + " doesn't contain video, should be skipped");
                segment.setHasGap(true);
            }

            if (!segment.isStartedWithKeyFrame()) {
                //non independent packet may be corrupted, skip
                log.warn("Skip first segment, started with non I-frame");
                segment.setHasGap(true);
            }
        }
    }

    /**
     * Overwrites the file at filename, which is also the prefix of every segment file name. When
     * the playlist yields null, the file is left as it was.
     */
    private void refreshPlaylist() throws IOException {
        final String text = playlist.write();
        if (mainLog.isDebugEnabled()) {
            mainLog.debug("Refresh playlist: \n" + text);
        }
        if (text != null) {
            File file = new File(this.filename);
            FileOutputStream fos = new FileOutputStream(file, false);
            fos.write(text.getBytes(StandardCharsets.UTF_8));
            fos.close();
        }
    }

    /**
     * Opens the file without CREATE, so a missing playlist file makes the open fail, and that
     * failure is logged.
     */
    private void writeFinalPlaylist() {
        String text = playlist.writeWithTrailingEnd();
        try {
            if (text != null) {
                try (OutputStream fos = Files.newOutputStream(Paths.get(filename), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    fos.write(text.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            log.error("Failed to write final playlist", e);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void run() {
        setName("LL-HLS-" + stream);

        // true when the last partial segment was written
        boolean partial = false;
        while (!stop) {
            try {
                WriterTask task = queue.poll();

                if (task != null) {
                    if (segmenter.add(task)) {
                        //partial segment ready
                        partial = nextPartialSegment(mockWriter.getOffset(), !partial);
                    } else {
                        if (!partial) {
                            mockWriter.provideSegment();
                        } else {
                            // The result is ignored, so partial stays true after a complete
                            // segment.
                            nextCompleteSegment(mockWriter.getOffset());
                        }
                    }
                } else {
                    if (!partial) {
                        mockWriter.provideSegment();
                    }
                    sleep();
                }
            } catch (InterruptedException e) {
                log.info("JavaLLHLSOutputWriterThread interrupted");
                mainLog.error("JavaLLHLSOutputWriterThread interrupted", e);
                listener.writeFailed(new WriteException("Interrupted!"));
                break;
            } catch (WriteException e) {
                log.error(e.getMessage(), e);
                mainLog.error(e.getMessage(), e);
                listener.writeFailed(e);
                break;
            } catch (Exception e) {
                log.error("Exception ", e);
                mainLog.error("Exception ", e);
            }
        }
        // Set here as well, so addWriterTask rejects tasks after the loop ends through an error.
        stop = true;

        //close writer
        try {
            if (writer != null) {
                writer.closeWriter();
            }
        } catch (IOException e) {
            log.error("Failed to close hls writer " + filename, e);
            mainLog.error("Failed to close hls writer " + filename, e);
        }
        queue.clear();
        rawSegments.clear();
        if (!Settings.HLS_DISABLE_CLEANUP.getValue()) {
            try {
                // The directory is everything before the last '/', so "/var/hls/cam1/index"
                // removes "/var/hls/cam1" with all its files.
                String dir = filename.substring(0, filename.lastIndexOf("/"));
                if (log.isDebugEnabled()) {
                    log.debug("Removing hls directory " + dir);
                }
                FileUtils.deleteDirectory(new File(dir));
            } catch (IOException e) {
                log.error("Failed to remove files in directory");
            }
        } else {
            // write last playlist on close
            writeFinalPlaylist();
        }
    }

    private void sleep() throws InterruptedException {
        Thread.sleep(5);
    }

    /**
     * Only raises the flag, and run sees it on its next iteration, then does the cleanup on its
     * own thread.
     */
    @Override
    public void shutdown() {
        synchronized (lock) {
            if (!stop) {
                stop = true;
            }
        }
    }

    /**
     * The guard turns a second call into a no-op instead of the exception Thread.start throws when
     * called twice.
     */
    @Override
    public void start() {
        synchronized (lock) {
            if (!started) {
                started = true;
                super.start();
            }
        }
    }

    @Override
    public void setConfig(AudioConfig aConf, VideoConfig vConf, FFOutputWriterListener listener) {
        this.audioConfig = aConf;
        this.videoConfig = vConf;
        this.listener = listener;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isNativeReady() {
        return isStarted();
    }

    @Override
    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    /**
     * After stop, tasks are logged and dropped, and otherwise they are queued without a bound.
     */
    @Override
    public void addWriterTask(WriterTask task) {
        if (stop) {
            mainLog.info("Attempt to add writer task to stopped HLS " + stream + " writer!");
            return;
        }
        queue.add(task);
        if (mainLog.isTraceEnabled()) {
            mainLog.trace("HLS writer " + stream + " queue size " + queue.size());
        }
    }

    /**
     * Returns null when in-memory storage is off or the segment is unknown or already evicted.
     */
    @Override
    public byte[] getRawSegment(String segmentName) {
        return rawSegments.get(segmentName);
    }
}
