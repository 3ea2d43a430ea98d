/*
 * Runs a per-stream thread that takes audio and video tasks in timestamp order and groups them
 * into segments through the segmenter. Each accepted segment is written as an MPEG-TS file next to
 * the playlist, and the playlist file is then rewritten. Until the first real segment is produced,
 * the loop asks the preloader writer for placeholder segments. The preloader's id counter is added
 * to real segment ids, so numbering continues past the placeholders. init must run before start
 * because it creates the TS writer. When the loop ends, the writer is closed and either the stream
 * directory is deleted or a final playlist is written.
 */
package com.norvanix.media.output.hls;

import com.norvanix.media.output.ffmpeg.AudioConfig;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.output.ffmpeg.WriterTask;
import com.norvanix.media.output.hls.playlist.Playlist;
import com.norvanix.media.output.mpegts.Source;
import com.norvanix.media.output.mpegts.Writer;
import com.norvanix.media.utils.TimestampOffset;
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

/**
 * Class for producing MPEG-TS segments
 */
public class JavaHLSOutputWriter extends Thread implements IFFHLSOutputWriter {

	// logger name shared by all HLS streams
	private static final String LOGGER_NAME = "JavaHLSOutputWriter";
	// main log instance
	private static final Logger mainLog = LoggerFactory.getLogger(LOGGER_NAME);
	private Logger log;
	private static final String TS_EXTENSION = ".ts";

	/**
	 * poll returns the task with the smallest time in ms, so tasks that are added out of order
	 * still reach the segmenter in time order. The 50 is only an initial capacity; the queue grows
	 * without bound.
	 */
	private Queue<WriterTask> queue = new PriorityBlockingQueue<>(50, new Comparator<WriterTask>() {
		@Override public int compare(WriterTask o1, WriterTask o2) {
			return new Long(o1.getTimeInMS()).compareTo(o2.getTimeInMS());
		}
	});

	private final Object lock = new Object();

	/**
	 * Set by shutdown or at the end of run; checked on each loop pass and by addWriterTask to
	 * reject new tasks.
	 */
	private boolean stop = false;
	private boolean started = false;

    /**
     * Every audio and video timestamp passes through this one shifter before reaching the TS
     * writer, so both tracks share the same mapping.
     */
    private TimestampOffset tsShifter = new TimestampOffset(1000L);

	private final String filename;
	private final String stream;
	private MediaClient client;
	private AudioConfig audioConfig;
	private VideoConfig videoConfig;
	private FFOutputWriterListener listener;
	private Writer writer;
	/**
	 * Stays -1 until init assigns it; for a video-only stream this id is never set.
	 */
	private short audioSourceId = -1;
	private short videoSourceId = -1;
	private long targetDurationMs = Settings.HLS_TIME_MIN.getValue();
	private final Playlist playlist;
	private final Segmenter segmenter;
	private final List<Source> sources = new ArrayList();
	private MockHLSOutputWriter mockWriter;
	private IOSSegmentShaper segmentShaper;

	private final boolean STORE_SEGMENTS_IN_MEMORY = Settings.HLS_STORE_SEGMENT_IN_MEMORY.getValue();
	/**
	 * Keyed by segment name and shared with the preloader writer; entries are removed when the
	 * playlist evicts their segment.
	 */
	private Map<String, byte[]> rawSegments = new ConcurrentHashMap<>();

	public JavaHLSOutputWriter(MediaClient client, String filename, String basePath, AudioConfig audioConfig, VideoConfig videoConfig, FFOutputWriterListener listener) {
		// init client logger
		log = client.getWCSClient().getLogger(LOGGER_NAME);
		if (Settings.HLS_ENABLE_SESSION_DEBUG.getValue()) {
			client.getWCSClient().setLoggerLevel(Level.DEBUG);
		}
		this.client = client;
		this.filename = filename;
		// Takes the text after the last '/'; with no '/', lastIndexOf gives -1 and the whole
		// filename is used.
		this.stream = filename.substring(filename.lastIndexOf("/")+1);
		this.audioConfig = audioConfig;
		this.videoConfig = videoConfig;
		this.listener = listener;
		playlist = new Playlist(targetDurationMs);
		// Shares the playlist, listener and segment map with the preloader. videoConfig must be
		// non-null here because the preloader reads its width and height.
		mockWriter = new MockHLSOutputWriter(filename, playlist, listener, videoConfig, rawSegments);
		segmenter = new Segmenter(targetDurationMs, log);
		segmentShaper = new IOSSegmentShaper(client);
	}

	@Override
	public void init() {
		// Ids follow configuration order: video-only gives video 0; audio-only gives audio 0; both
		// give video 0 and audio 1.
		short sourceId = 0;
		if (videoConfig != null) {
			sources.add(new Source(sourceId, (byte) 0x1b));
			videoSourceId = sourceId;
			sourceId++;
		}
		if (audioConfig != null) {
			sources.add(new Source(sourceId, (byte) 0x0f, audioConfig.getExtradata()));
			audioSourceId = sourceId;
		}

		writer = new Writer(sources);
		log.info("Created writer, filename " + filename + " stream " + stream);
		mainLog.info("Created writer, filename " + filename + " stream " + stream);
	}

	@Override
	public void setMediaClient(MediaClient client) {
		this.client = client;
		// switch to the new client's logger
		log = client.getWCSClient().getLogger(LOGGER_NAME);
		// The segmenter is switched too, so its messages follow the new client's log.
		segmenter.setLogger(log);
	}

	public void writeAudio(AudioWriterTask writerTask) {
		try {
			// Failures are logged and swallowed, so one bad frame does not abort the segment; the
			// payload is hex-dumped only at debug level.
			writer.input(audioSourceId, writerTask.getData(), tsShifter.mapTimestamp(writerTask.getTimeInMS()), -1);
		} catch (Exception e) {
			log.error("Exception while writing audio to TS segment", e);
			if (log.isDebugEnabled()) {
				log.debug(HexUtil.toHex(writerTask.getData()));
			}
		}
	}

	private void writeVideo(VideoWriterTask writerTask) {
		try {
			long cts = tsShifter.mapTimestamp(writerTask.getTimeInMS());
			// The third argument gets the shifted time plus the composition offset, the fourth the
			// shifted time alone; a shifted 2000 with offset 40 gives 2040 and 2000.
			writer.input(videoSourceId, writerTask.getFrame().getData(true), cts + writerTask.getFrame().getCompositionTimeOffset(), cts);
		} catch (Exception e) {
			log.error("Exception while writing video to TS segment", e);
			if (log.isDebugEnabled()) {
				log.debug(HexUtil.toHex(writerTask.getFrame().getData(true)));
			}
		}
	}

	/**
	 * Returns true only when a complete segment passes the checks and is added to the playlist.
	 * isContinuous is true when the previous pass produced no real segment, which marks this
	 * segment as not continuous. An IOException while writing is logged and the segment is still
	 * added.
	 */
	private boolean nextSegment(int segmentIdOffset, boolean isContinuous) {
		Segment completeSegment = segmenter.getCompleteSegment();
		if (completeSegment != null) {
			// Moves segmenter ids past the placeholders already issued; an offset of 6 turns id 2
			// into 8.
			completeSegment.setId(completeSegment.getId() + segmentIdOffset);
			// process with shaper
			segmentShaper.shape(completeSegment);
			// check if continuity is changed
			if (isContinuous) {
				completeSegment.setContinuous(false);
			}
			// Check the segment for possible skipping
			checkSegmentReadyToShow(completeSegment);

			if (!completeSegment.isHasGap()) {
				// The file path is the playlist path plus the id, then an optional 32-hex-digit
				// random suffix (UUID without dashes), then ".ts".
				String name = filename + completeSegment.getId();
				if (Settings.HLS_SEGMENT_NAME_SUFFIX_RANDOMIZER_ENABLED.getValue()) {
					name += UUID.randomUUID().toString().replace("-", "");
				}
				name += TS_EXTENSION;
				try {
					writer.writeTS();
					for (WriterTask writerTask : completeSegment.getData()) {
						if (writerTask instanceof AudioWriterTask) {
							writeAudio((AudioWriterTask) writerTask);
						} else {
							writeVideo((VideoWriterTask) writerTask);
						}
					}
					completeSegment.setFilename(name);

					if (STORE_SEGMENTS_IN_MEMORY) {
						// The bytes are captured before flush(name) writes the segment out.
						rawSegments.put(completeSegment.getName(), writer.getData());
					}
					writer.flush(name);
					if (log.isDebugEnabled()) {
						log.debug("Wrote new segment " + completeSegment);
					}
				} catch (IOException e) {
					log.error("Failed to write segment", e);
				}

				// addSegment returns the segment evicted from the playlist, if any; dropping its
				// bytes keeps the map in step with the playlist.
				Segment removed = playlist.addSegment(completeSegment);
				if (STORE_SEGMENTS_IN_MEMORY && removed != null) {
					rawSegments.remove(removed.getName());
				}
				try {
					refreshPlaylist();
				} catch (IOException e) {
					log.error("Failed to update playlist ", e);
				}
				return true;
			}
		} else {
			log.warn("Complete segment is not available");
		}
		return false;
	}

	/**
	 * Applies only when video is configured; marking a gap makes nextSegment skip writing and
	 * return false. Audio-only segments are never skipped here.
	 */
	private void checkSegmentReadyToShow(Segment segment) {
		if (videoConfig != null) {

			// Skip the segments which don't contain video
			if (!segment.isHasVideo()) {
				log.warn("Complete segment " + segment + " doesn't contain video, should be skipped");
				segment.setHasGap(true);
			}
			// Skip the first segment, if it was started not with I-frame
			if (!segment.isStartedWithKeyFrame()) {
				log.warn("Skip first segment, started with non I-frame");
				segment.setHasGap(true);
			}
		}
	}

	private void refreshPlaylist() throws IOException {
		// write playlist text to the playlist file
		String data = playlist.write();
		if (mainLog.isDebugEnabled()) {
			mainLog.debug("Refresh playlist: \n" + data);
		}
		// The whole file is replaced on each refresh; a null result from the playlist leaves the
		// file untouched.
		if (data != null) {
			File file = new File(filename);
			FileOutputStream fos = new FileOutputStream(file, false);
			fos.write(data.getBytes(StandardCharsets.UTF_8));
			fos.close();
		}
	}

	private void writeFinalPlaylist() {
		String data = playlist.writeWithTrailingEnd();
		if (data != null) {
			// With WRITE and TRUNCATE_EXISTING but no CREATE, opening fails if the playlist file
			// does not exist; the failure is only logged.
			try (OutputStream fos = Files.newOutputStream(Paths.get(filename), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
				fos.write(data.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				log.error("Failed to write final playlist", e);
			}
		}
	}

	public Playlist getPlaylist() {
		return this.playlist;
	}

	@Override
	public void run() {
		this.setName("HLS-" + stream);
		boolean processedNewSegment = false;

		// poll does not block; when the queue is empty, the loop sleeps 5 ms. processedNewSegment
		// takes the result of every nextSegment call, so a skipped gap segment sets it back to
		// false and the preloader resumes.
		while (!stop) {
			try {
				WriterTask writerTask = queue.poll();

				if (writerTask != null) {
					// add returning true means a segment is complete and can be written.
					if (segmenter.add(writerTask)) {
						processedNewSegment = nextSegment(mockWriter.getOffset(), !processedNewSegment);
					} else {
						if (!processedNewSegment) {
							mockWriter.provideSegment();
						}
					}
				} else {
					if (!processedNewSegment) {
						mockWriter.provideSegment();
					}
					sleep();
				}
			} catch (InterruptedException e) {
				// unexpectedly finish writer
				log.info("JavaHLSOutputWriterThread interrupted");
				mainLog.error("JavaHLSOutputWriterThread interrupted", e);
				listener.writeFailed(new WriteException("Interrupted!"));
				// An interrupt or a WriteException ends the loop after the listener is told; any
				// other exception is logged and the loop continues.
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

		// Set again here so that addWriterTask rejects tasks even when the loop ended through an
		// exception.
		stop = true;
		try {
			if (writer != null) {
				writer.closeWriter();
			}
		} catch (IOException e) {
			log.error("Failed to close hls writer " + filename, e);
			mainLog.error("Failed to close hls writer " + filename, e);
		}
		// Tasks still queued at shutdown are discarded, not written.
		queue.clear();
		rawSegments.clear();
		// Remove all files in the directory
		if (!Settings.HLS_DISABLE_CLEANUP.getValue()) {
			try {
				// Deletes the playlist's parent directory, which holds both the playlist and its
				// segment files.
				String dir = filename.substring(0, filename.lastIndexOf("/"));
				if (log.isDebugEnabled()) {
					log.debug("Removing hls directory " + dir);
				}
				FileUtils.deleteDirectory(new File(dir));
			} catch (IOException e) {
				log.error("Failed to remove files in directory");
			}
		} else {
			writeFinalPlaylist();
		}
	}

	private void sleep() throws InterruptedException {
		Thread.sleep(5);
	}

	@Override
	public void shutdown() {
		// Only raises the flag; run finishes its current pass and then does the cleanup.
		synchronized (lock) {
			if (!stop) {
				stop = true;
			}
		}
	}

	@Override
	public void start() {
		synchronized (lock) {
			// Guarding with started keeps a second call from reaching Thread.start, which throws
			// for a thread that was already started.
			if (!started) {
				started = true;
				super.start();
			}
		}
	}

	@Override
	public void setConfig(AudioConfig audioConfig, VideoConfig videoConfig, FFOutputWriterListener listener) {
		this.audioConfig = audioConfig;
		this.videoConfig = videoConfig;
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

	@Override
	public void addWriterTask(WriterTask writerTask) {
		if (stop) {
			mainLog.info("Attempt to add writer task to stopped HLS " + this.stream + " writer!");
			return;
		}
		queue.add(writerTask);

		if (mainLog.isTraceEnabled()) {
			mainLog.trace("HLS writer " + this.stream + " queue size " + queue.size());
		}
	}

	@Override
	public byte[] getRawSegment(String name) {
		return rawSegments.get(name);
	}
}
