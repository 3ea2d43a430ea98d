/*
 * Decodes the H264 sample frames and re-encodes them at 320x240 without end, and never returns.
 * The first pass feeds every frame. Later passes skip the first frame, while timecode and syncTime
 * keep rising across passes.
 */
package com.norvanix.media.transcoder.ffmpeg.test;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.utils.AVRational;

import org.junit.Test;

public class DecodeEncodeLoopTest {
	
	@Test
	public void decodeEncodeForever() {

		DecoderConfig decoderConfig = new DecoderConfig("H264", new AVRational(1, 90000), true);
		EncoderConfig encoderConfig = new EncoderConfig("H264", new AVRational(1, 90000), 320, 240, false, true);

		FFDecoder decoder = FFCodecFactory.createDecoder(decoderConfig);
		FFEncoder encoder = FFCodecFactory.createEncoder(encoderConfig);

		// timecode steps by 3000 per frame in the 1/90000 time base; syncTime steps by 33 ms,
		// about 30 frames per second.
		long timecode = 3000;
		long syncTime = 3000;
		byte[][] stream = SampleFrames.loadH264Frames();

		for(byte[] src: stream) {
			try {
				// decode frame
				DecoderResult frame = decoder.decode(src, timecode, syncTime, 0, 0, FrameType.videoFrameDelta);
				timecode += 3000;
				syncTime += 33;
				// A null decode result skips the encode for that frame.
				if(frame != null) {
					encoder.encode(frame);
					// Releases the decoded frame once it has been encoded.
					frame.decrementRef();
				}
			} catch (TranscoderException c) {
				c.printStackTrace();
			}
		}

		// Encode forever
		for(;;) {

			//One frame takes 3000 timecode units when sampling rate is 90000.
			int frameNum = 0;
			for (byte[] src : stream) {

				try {

					if (frameNum == 0) {
						//Skip the first frame on repeated passes
						frameNum++;
					} else {
						// decode frame
						DecoderResult frame = decoder.decode(src, timecode, syncTime, 0, 0, FrameType.videoFrameDelta);
						timecode += 3000;
						syncTime += 33;
						frameNum++;
						if (frame != null) {
							encoder.encode(frame);
							frame.decrementRef();
						}
					}
				} catch (Exception e) {
					// Errors are printed and the loop goes on with the next frame.
					e.printStackTrace();
				}
			}
		}
	}
}
