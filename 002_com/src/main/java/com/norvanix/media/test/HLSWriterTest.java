/*
 * Churns batches of HLS output writers for a configured run time. On each cycle it shuts down the
 * previous batch, then builds and starts WRITERS_COUNT new ones, and it stops the last batch on
 * exit. A setting chooses between the Java writer and the FF-based writer. No media tasks are
 * queued, so only writer start-up and shutdown are exercised.
 */
package com.norvanix.media.test;

import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.output.ffmpeg.AudioConfig;
import com.norvanix.media.output.ffmpeg.FFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.output.hls.JavaHLSOutputWriter;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.utils.TimestampUnit;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.util.ArrayList;

public class HLSWriterTest extends Test {
	private static final int WRITERS_COUNT = Settings.HLS_TEST_START_WRITERS.getValue();
	private static final int RUN_FOR = Settings.HLS_TEST_RUN_FOR.getValue() * 1000;
	private static final int INTERVAL = Settings.HLS_TEST_INTERVAL.getValue(5000);
	private static final MediaClient client = new MockMediaClient("test");
	private static final AudioConfig audioConfig = new AudioConfig("mpeg4-generic", new AVRational(1, 48000), 2);
    private static final VideoConfig videoConfig = new VideoConfig(new VideoCodec());
	/**
	 * Passed only to the FF writer; the Java writer takes no timescale.
	 */
	private static final TimestampUnit timescaleOut = TimestampUnit.MILLISECONDS;
	private static final boolean useJavaHlsWriter = Settings.USE_JAVA_HLS_WRITER.getValue();

	private static final FFOutputWriterListener listener = new FFOutputWriterListener() {
		@Override
		public void initFailed(FFInitException e) {
			log.error("Init failed");
		}

		@Override
		public void writeFailed(WriteException e) {
			log.error("Write failed");
		}
	};

	static {
		videoConfig.setVideoResolution(new VideoResolution(640, 480));
	}

	@Override
	public void run() {
		long clock = System.currentTimeMillis();
		
		String name = "test";
		int nameCount = 0;
		
		ArrayList<Writer> writers = new ArrayList<Writer>(); 

		while(true) {
			// Checked once per cycle, so the run can overshoot RUN_FOR by up to one INTERVAL.
			if (System.currentTimeMillis() - clock >= RUN_FOR) {
				break;
			}
			
			for (Writer w : writers) {
				w.stop();
			}
			writers.clear();
			
			for (int i = 0; i < WRITERS_COUNT; i++) {
				// The counter runs across cycles, giving each writer a distinct stream and folder
				// name.
				Writer w = new Writer(name + nameCount++);
				w.init();
				writers.add(w);
			}

			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		for (Writer w : writers) {
			w.stop();
		}
	}

	class Writer {
		/**
		 * Read per instance. The constructor appends streamName straight onto this value, so any
		 * separator has to come from the setting itself.
		 */
		private String basePath = Settings.HLS_DIR.getValue();
		private String streamName;
		private String filename;
        private IFFHLSOutputWriter writer;

		public Writer(String streamName) {
			this.streamName = streamName;
			// Built from the raw setting value; init's conversion to a full path runs later and
			// does not change filename.
			this.filename = this.basePath + streamName + "/" + streamName; 
			new File(this.basePath + streamName).mkdirs();
		}
		
		public void init() {
			basePath = Config.getFullPath(basePath);
			// The null guard means repeated init calls create and start a single writer.
			if (this.writer == null) {
                if (useJavaHlsWriter) {
                    this.writer = new JavaHLSOutputWriter(client, filename, streamName, audioConfig, videoConfig, listener);
                } else {
                    this.writer = new FFHLSOutputWriter(client, filename, streamName, audioConfig, videoConfig, timescaleOut, listener);
                }
                this.writer.start();
			}
		}
		
		/**
		 * The reference is kept after shutdown, so a later init will not build a new writer.
		 */
		public void stop() {
			if (this.writer != null) {
                this.writer.shutdown();
			}
		}
	}

}
