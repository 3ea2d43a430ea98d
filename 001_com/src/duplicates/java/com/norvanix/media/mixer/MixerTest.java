/*
 * Feeds one blank video frame with sync time 100 into a MixerStream, then polls its video stream
 * three times and prints how many frames each poll returns. The clock base time and the stream
 * offset are both 0.
 */
package com.norvanix.media.mixer;

import com.norvanix.media.mixer.stream.MixerStream;
import com.norvanix.media.mixer.stream.VideoFrame;
import com.norvanix.media.processing.video.frame.BlankYUVFrame;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;

import org.junit.Test;

public class MixerTest {
	
	private MixerStream mixer;
	
	/**
	 * Rounded to 33, the frame period for 30 fps.
	 */
	private double framePeriod = Math.round(1000.0 / 30);
	private double currentTime = 0;
	
	@Test
	public void mixFrames() {
		MixerClock clock = new MixerClock();
		clock.setBaseTime(0);
		MixerConfig config = new MixerConfig();
		mixer = new MixerStream(clock, 0, "test", config);
		
		addVideoFrame(100);
		
		// currentTime is advanced here and again inside each poll, so the polls run at 66, 99 and
		// 132.
		currentTime += framePeriod;
		pollFrames();
		
		pollFrames();
		
		pollFrames();
	}
	

	private ArrayList<VideoFrame> pollFrames() {
		currentTime += framePeriod;
		
		// The second argument is half the frame period, 16.5, rounded to 17.
		ArrayList<VideoFrame> frames = mixer.getVideoStream().poll(
				Math.round(currentTime), Math.round(framePeriod / 2));
		
		System.out.println("sync " + Math.round(currentTime) + " polled " + frames.size());
		
		return frames;
	}

	private void addVideoFrame(long sync) {
		YUVFrame frame = new BlankYUVFrame();
		frame.setSyncTime(sync);
		
		mixer.addVideoFrame(frame, "test");
	}
	
}
