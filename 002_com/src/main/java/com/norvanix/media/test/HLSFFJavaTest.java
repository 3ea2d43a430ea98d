/*
 * Encodes one 640x480 base picture to H.264 once, then feeds that same access unit, along with
 * zero-filled AAC chunks, into two HLS writers one after the other. The FF-based writer writes
 * under an "ffmpeg" folder and the Java writer under a "java" folder. For each writer, paired
 * video and audio tasks are queued while an audio clock runs from 33 ms in 23 ms steps up to 2000
 * ms. The thread then sleeps so the writer can work through its queue on its own. The static block
 * completes the shared configs and resolves the output base path before run reads them.
 */
package com.norvanix.media.test;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.output.ffmpeg.AudioConfig;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.FFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.output.hls.JavaHLSOutputWriter;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.media.utils.TimestampUnit;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.io.File;

public class HLSFFJavaTest extends Test {
	private static final MediaClient client = new MockMediaClient("test");
	/**
	 * Audio time base is one tick per sample at 48 kHz, the same rate used below to convert chunk
	 * timestamps to ticks.
	 */
	private static final AudioConfig audioConfig = new AudioConfig("mpeg4-generic", new AVRational(1, 48000), 1);
	private static final VideoConfig videoConfig = new VideoConfig(new VideoCodec());
	private static final TimestampUnit timescaleOut = TimestampUnit.SAMPLES;
	/**
	 * Not final because the static block replaces the raw setting with its full path.
	 */
	private static String basePath = Settings.HLS_DIR.getValue();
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
		// Done in the static initializer so the config is complete before run passes it to either
		// writer.
		audioConfig.setExtradata(HexUtil.hexToBytes("118856e500"));
		videoConfig.setVideoResolution(new VideoResolution(640, 480));
		basePath = Config.getFullPath(basePath);
	}
	
	@org.junit.Test
	@Override
	public void run() {
		long clock = System.currentTimeMillis();

		AudioSettings settings = new AudioSettings();
		settings.setBitrate(128000);
		settings.setSampleRate(48000);
		
		Codec native2 = AACFactory.create(settings);
		// A single 100-byte payload is shared by every audio chunk of both passes.
		byte[] encodedData = new byte[100];

		for (int i = 0; i < encodedData.length; i++) {
			encodedData[i] = 0;
		}

		// The cached base picture has the same 640x480 size the encoder is configured for below.
		DecoderResult res =  BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(640, 480));


		// Video is encoded on a 1/90000 time base.
		FFEncoder ffEncoder = FFCodecFactory.createEncoder(new EncoderConfig("H264", new AVRational(1, 90000), 640, 480, true, true));

		TranscoderResult r = null;
		// Keeps feeding the same picture until the encoder yields non-empty data, since a call may
		// return nothing; each try moves the timecode on by 3000 ticks, 1/30 s at 90 kHz.
		while(r == null || r.data == null || r.data.length == 0) {
			res.setTimecode(res.getTimecode() + 3000);
			try {
				r = ffEncoder.encode(res);
			} catch (TranscoderException e) {
				e.printStackTrace();
			}
		}

		H264AccessUnit h264 = new H264AccessUnit(new MockMediaClient("writer-test"));
		// The access unit carries the timecode of the last frame fed in, the one that produced
		// data.
		h264.fillFromNalus(r.data, res.getTimecode(), false);
		
		log.info("VIDEO FRAME " + HexUtil.bytesToHex(h264.getPayload(true)));
				
		long videoTs = 33;
		long vStep = 33;
		long audioTs = 33; 
		long aStep = 23;

		String hlsPath = "ffmpeg";
		String fileName = basePath + "/" + hlsPath + "/" + hlsPath;
		new File(basePath + "/" + hlsPath).mkdirs();
		IFFHLSOutputWriter ffHlsWriter = new FFHLSOutputWriter(client, fileName, hlsPath, audioConfig, videoConfig, timescaleOut, listener);

		ffHlsWriter.start();

		log.info("STARTED");


        // With audioTs starting at 33 and rising by 23, the loop runs 86 times (last value 1988),
        // queuing 172 tasks.
        while(audioTs < 2000) {
            // The same access unit object is queued every iteration; only the audio timestamps
            // change.
            VideoWriterTask videoTask = new VideoWriterTask(null, null, h264);
            videoTs += vStep;

            // The ms clock is converted to 48 kHz ticks to match the audio config's time base.
            long tins = ClockUtils.msToTicks(audioTs, 48000);
            AudioDataChunk audioChunk = new AudioDataChunk(native2, encodedData, tins, audioTs);
            AudioWriterTask audioTask = new AudioWriterTask(null, audioChunk);
            audioTs += aStep;

            ffHlsWriter.addWriterTask(videoTask);
            ffHlsWriter.addWriterTask(audioTask);
        }

        log.info("WAIT FOR WRITER");

        // Writing is asynchronous and there is no join, so this fixed wait is all that separates
        // queuing from the next pass.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

		String javaPath = "java";
		fileName = basePath + "/" + javaPath + "/" + javaPath;
		new File(basePath + "/" + javaPath).mkdirs();
		// The Java writer takes no output timescale argument, unlike the FF writer.
		IFFHLSOutputWriter javaHlsWriter = new JavaHLSOutputWriter(client, fileName, javaPath, audioConfig, videoConfig, listener);

		javaHlsWriter.start();

		log.info("STARTED");

        // Clocks are reset so the Java writer gets the same timeline as the FF writer.
        videoTs = 33;
        audioTs = 33;
        while(audioTs < 2000) {
            VideoWriterTask videoTask = new VideoWriterTask(null, null, h264);
            videoTs += vStep;

            long tins = ClockUtils.msToTicks(audioTs, 48000);
            AudioDataChunk audioChunk = new AudioDataChunk(native2, encodedData, tins, audioTs);
            AudioWriterTask audioTask = new AudioWriterTask(null, audioChunk);
            audioTs += aStep;

            javaHlsWriter.addWriterTask(videoTask);
            javaHlsWriter.addWriterTask(audioTask);
        }

        log.info("WAIT FOR WRITER");

        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        log.info("DONE");

        // Keeps run alive for another minute after DONE; neither writer is shut down here.
        try {
            Thread.sleep(60000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

}
