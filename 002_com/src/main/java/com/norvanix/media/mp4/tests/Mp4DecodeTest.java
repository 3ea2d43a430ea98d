/*
 * Decodes every video sample of a file parsed by Mp4Parser. Each sample goes through
 * Mp4Depacketizer and a normalizer configured with the movie's first SPS and PPS, and each frame
 * polled from the normalizer is passed to an H.264 FFDecoder with a 1/90000 timebase. Audio
 * samples are skipped, and nothing is asserted, so the test fails only on an exception.
 */
package com.norvanix.media.mp4.tests;

import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.mp4.Mp4Depacketizer;
import com.norvanix.media.mp4.edit.Mp4Parser;
import com.norvanix.media.mp4.edit.model.Mp4Movie;
import com.norvanix.media.mp4.edit.model.Mp4Sample;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.normalizer.Normalizer;
import com.norvanix.media.normalizer.NormalizerFactory;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.utils.AVRational;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Test;

public class Mp4DecodeTest {

	@Test
	public void decodeVideo() throws IOException, TranscoderException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File("/home/jdoe/Private/work/tmp/1739/sample3.mp4")));
		
		Mp4Parser mp4Parser = new Mp4Parser();
		mp4Parser.parse(in);
		
		Mp4Movie movie = mp4Parser.getMovie();
		
        MockMediaClient client = new MockMediaClient("test");
        Normalizer norm = NormalizerFactory.create(client, new H264AccessUnit(client));
		norm.setConfig(movie.getAvcConfigBox().getSequenceParameterSets().get(0).array(), movie.getAvcConfigBox().getPictureParameterSets().get(0).array());

		Mp4Depacketizer depacketizer = new Mp4Depacketizer();
		FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264", new AVRational(1, 90000), true));
		AbstractDepacketizer frame;
		for (Mp4Sample sample : movie.getSamples()) {
			if (!sample.isVideo()) {
				continue;
			}
			
			System.out.println(sample);
			
			long ts = sample.getTimestamp();
            
            H264AccessUnit packet = depacketizer.depacketize(sample.getData(), ts, sample.getTimestamp());

            System.out.println(packet);
            
            norm.process(packet);
            
            DecoderResult dec;
            // One processed sample may release any number of frames, so pollFrame is drained until
            // it returns null before the next sample.
            while ((frame = norm.pollFrame()) != null) {
            	dec = decoder.decode(frame.getPayload(true), frame.getTimestamp(), frame.getSeqNumber(), frame.getPayloadType(), frame.getClockRate(), frame.getHeader());
            	// A null result is possible; each non-null result has its reference released right
            	// away because the decoded output is not used.
            	if (dec != null) {
            		dec.decrementRef();
            	}
            }
		}
	}
}
