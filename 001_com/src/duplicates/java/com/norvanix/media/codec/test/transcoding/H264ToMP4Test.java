/*
 * Configures an MP4 recorder from a comma-separated dump file under tools/data, runs it for a
 * fixed time, then closes it; output goes to logs/<name>.mp4. The first five fields set the
 * recorder's video width, height, profile and level, plus extradata decoded with ByteUtils. The
 * remaining fields are stepped through in groups of three. Exceptions are printed and not
 * rethrown, and the recorder is closed in finally.
 */
package com.norvanix.media.codec.test.transcoding;

import com.norvanix.media.recording.RecordingSource;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.video.VideoResolution;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.ServerConfig;
import com.norvanix.server.commons.util.Utils;
import com.norvanix.server.rtmfp.util.ByteUtils;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H264ToMP4Test {

	@Test
	public void saveToMP4() {
		// With the name "h264", the output is logs/h264.mp4.
		saveToMP4("h264");
	}

	public void saveToMP4(String name) {
		ServerConfig.getInstance();
		SettingsLoader.init();

		Logger log = LoggerFactory.getLogger(H264ToMP4Test.class);

		FileRecorder recorder = null;
		try {
			File file = new File(Utils.getFullPath("tools/data/h264.dump"));
			File out = new File(Utils.getFullPath("logs/" + name + ".mp4"));

			FileInputStream fis = new FileInputStream(file);
			// The buffer is sized from the file length and filled by a single read call.
			byte[] fileContent = new byte[(int)file.length()];
			fis.read(fileContent);
			fis.close();
			String fcontent = new String(fileContent, "UTF-8");

			String[] lines = fcontent.split(",");

			VideoCodec codec = new VideoCodec();
			recorder = new FileRecorder(new RecordingSource(null), null, codec);
			recorder.getVideoConfig().setVideoResolution(
					new VideoResolution(
							Integer.parseInt(lines[0]),
							Integer.parseInt(lines[1])
					)
			);
			recorder.getVideoConfig().setProfile(Integer.parseInt(lines[2]));
			recorder.getVideoConfig().setLevel(Integer.parseInt(lines[3]));
			recorder.getVideoConfig().setExtradata(ByteUtils.decode(lines[4]));

			try {
				// An init failure is only logged, so the loop and the wait still run.
				recorder.init();
			} catch (FFInitException e) {
				log.warn("Failed to init FFWriter", e);
			}

			// A group is skipped when fewer than three fields follow its first index. For example,
			// with 14 fields i takes 5 and 8 and proceeds, while i = 11 gives 14 - 1 - 11 = 2 and
			// is skipped.
			for (int i = 5; i < lines.length; i += 3) {
				if (lines.length - 1 - i < 3) continue;

				try {
					log.info("TODO IMPLEMENT");
				} catch (WriteException e) {
					log.error(e.getMessage(), e);
				}
			}

			// Holds for 2 s before the finally block closes the recorder.
			Thread.sleep(2000);

			log.info("Stop test");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (recorder != null)
				recorder.close();
		}
	}
}
