/*
 * Reads a comma-separated text dump whose first five fields are width, height, profile, level and
 * hex extradata, and uses them to configure a FileRecorder's video settings. It then initialises
 * the recorder, walks the remaining fields in steps of three, waits two seconds and closes the
 * recorder.
 */
package com.norvanix.media.codec.test.transcoding;

import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.session.MediaOutput;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.ConfigLoader;
import com.norvanix.server.commons.util.Utils;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H264ToMP4Test {

	@Test
    public void saveToMP4() {
		// The prefix names the MP4 path built under logs/.
		saveToMP4("h264");
    }
	
	public void saveToMP4(String prefix) {
		ConfigLoader.getInstance();
		SettingsLoader.init();
		Logger log = LoggerFactory.getLogger(H264ToMP4Test.class);
		FileRecorder videoWriter = null;
		try {
			File file1 = new File(Utils.getFullPath("tools/data/h264.dump"));
			File file2 = new File(Utils.getFullPath("logs/"+prefix+".mp4"));
			byte[] bytesArray = new byte[(int) file1.length()];
			FileInputStream fis = new FileInputStream(file1);
			fis.read(bytesArray);
			fis.close();
			// With fewer than five fields, the indexing or parsing below throws, and the outer
			// catch rethrows it as a RuntimeException.
			String content = new String(bytesArray, "UTF-8");
			String[] parts = content.split(",");
			VideoCodec videoCodec = new VideoCodec();
			videoWriter = new FileRecorder(new MediaOutput(null), null, videoCodec);
			videoWriter.getVideoConfig().setVideoResolution(new VideoResolution(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
			videoWriter.getVideoConfig().setProfile(Integer.parseInt(parts[2]));
			videoWriter.getVideoConfig().setLevel(Integer.parseInt(parts[3]));
			videoWriter.getVideoConfig().setExtradata(HexUtil.decodeHex(parts[4]));
			try {
				// An init failure is only logged, so the test still reaches the loop and the
				// close.
				videoWriter.init();
			} catch (FFInitException e) {
				log.warn("Failed to init FFWriter", e);
			}
			for (int i = 5; i < parts.length; i+=3) {
				// With 11 fields, i=5 passes (11-1-5=5) and i=8 fails (2), so the last group of
				// three is not entered.
				if (parts.length - 1 - i >= 3) { 
					try {
						log.info("TODO IMPLEMENT");
					} catch (WriteException e) {
						log.error(e.getMessage(), e);
					}
				} 
			}
			Thread.sleep(2000);
			log.info("Stop test");
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// The null check covers a failure before the recorder was assigned.
			if (videoWriter != null) videoWriter.close();
		}		
    }
}
