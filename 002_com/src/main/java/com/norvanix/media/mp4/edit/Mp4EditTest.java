/*
 * Tests MP4 parsing and writing: Mp4Parser reads a file into an Mp4Movie, and the rewrite tests
 * push its samples back out through Mp4FileWriter. Video samples pass through Mp4Depacketizer into
 * a normalizer set up with the movie's first SPS and PPS. Each frame polled from the normalizer is
 * retimed to 90000 ticks and written. Audio samples are wrapped with an AAC decoder in
 * AudioDataChunks. testCutAtKeyFrame writes only the span from a chosen key frame up to a time
 * limit, and restarts both timelines at zero.
 */
package com.norvanix.media.mp4.edit;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.mp4.Mp4Depacketizer;
import com.norvanix.media.mp4.edit.model.Mp4Movie;
import com.norvanix.media.mp4.edit.model.Mp4Sample;
import com.norvanix.media.mp4.edit.model.Mp4TrackBox;
import com.norvanix.media.mp4.writer.Mp4FileWriter;
import com.norvanix.media.normalizer.Normalizer;
import com.norvanix.media.normalizer.NormalizerFactory;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.utils.ClockUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class Mp4EditTest {

	@Test
	public void testParseFile() throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File("/home/jdoe/Private/work/tmp/2351/mp4_writer/test2.mp4")));
		
		Mp4Parser mp4Parser = new Mp4Parser();
		// Nothing is asserted, so the test fails only if parsing throws.
		mp4Parser.parse(in);
	}
	
	@Test
	public void testWriteEmptyFile() throws IOException {
		
		String outPath = "/home/jdoe/Private/work/tmp/2351/mp4_writer/write.mp4";
        
		new File(outPath).delete();
		
		// The writer takes the audio sample rate first and the video timebase second, and it is
		// closed here with no samples written.
		Mp4FileWriter mp4Writer = new Mp4FileWriter(44100, 90000, outPath);
		mp4Writer.close();
	}
	
	@Test
	public void testRewriteTracks() throws IOException {
		
		String path = "D:/w.mp4";
		String outPath = "D:/g.mp4";
		
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
		
		Mp4Parser mp4Parser = new Mp4Parser();
		mp4Parser.parse(in);
		
		new File(outPath).delete();
		
		Mp4Movie movie = mp4Parser.getMovie();
        MockMediaClient client = new MockMediaClient("test");
        Normalizer norm = NormalizerFactory.create(client, new H264AccessUnit(client));
        
        // The mp4a sample rate serves both as the writer's audio timebase and as the rate used to
        // convert audio timestamps to ticks.
        int sampleRate = movie.getAudioTrack().getSampleDescriptionBox().getMp4a().getSampleRate();
        
		Mp4FileWriter mp4Writer = new Mp4FileWriter(sampleRate, (long) 90000, outPath);
		
		Codec audioDecoder = AACFactory.create(new AudioSettings(movie.getAudioTrack().getSampleDescriptionBox().getMp4a().getSampleRate(), movie.getAudioTrack().getSampleDescriptionBox().getMp4a().getChannelCount(), 0));
		norm.setConfig(movie.getAvcConfigBox().getSequenceParameterSets().get(0).array(), movie.getAvcConfigBox().getPictureParameterSets().get(0).array());
		Mp4Depacketizer depacketizer = new Mp4Depacketizer();
		AbstractDepacketizer frame;
		
		for (Mp4Sample sample : movie.getSamples()) {	
			if (sample.isVideo()) {
	            // A processed sample may release any number of frames, so pollFrame is drained
	            // until it returns null after each call.
	            norm.process(depacketizer.depacketize(sample.getData(), sample.getTimestamp(), sample.getTimestamp()));
	            while ((frame = norm.pollFrame()) != null) {
	            	frame.setTimestamp(ClockUtils.msToTicks(frame.getTimestamp(), (long) 90000));
	            	mp4Writer.writeVideo((H264AccessUnit) frame);
	            }
			} else {
				AudioDataChunk audio = new AudioDataChunk(
						audioDecoder,
						sample.getData(), 
						ClockUtils.msToTicks(sample.getTimestamp(), sampleRate), 
						sample.getTimestamp());
				
				mp4Writer.writeAudio(audio);
			}
		}
		
		mp4Writer.close();
	}
	
	@Test
	public void testCutAtKeyFrame() throws IOException {
		
		//input parameters
		String path = "/media/asmith/work/WCS/Server/5.2/test/media/bunny_1min.mp4";
		String outPath = "/media/asmith/work/WCS/Server/5.2/test/records/stream-1.mp4";
		
		int from = 10000;
		int to = 20000;
		
		//initializing parser and reading input movie
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
		Mp4Parser mp4Parser = new Mp4Parser();
		mp4Parser.parse(in);
		new File(outPath).delete();
		
		Mp4Movie movie = mp4Parser.getMovie();
        MockMediaClient client = new MockMediaClient("test");
        Normalizer norm = NormalizerFactory.create(client, new H264AccessUnit(client));
        
        //initializing writer
        int videoTimebase = 90000;
        int sampleRate = movie.getAudioTrack().getSampleDescriptionBox().getMp4a().getSampleRate();
		Mp4FileWriter mp4Writer = new Mp4FileWriter(sampleRate, (long) videoTimebase, outPath);
		
		//audio codec
		Codec audioDecoder = AACFactory.create(new AudioSettings(movie.getAudioTrack().getSampleDescriptionBox().getMp4a().getSampleRate(), movie.getAudioTrack().getSampleDescriptionBox().getMp4a().getChannelCount(), 0));
		norm.setConfig(movie.getAvcConfigBox().getSequenceParameterSets().get(0).array(), movie.getAvcConfigBox().getPictureParameterSets().get(0).array());
		Mp4Depacketizer depacketizer = new Mp4Depacketizer();
		AbstractDepacketizer frame;
		
		// Output clocks start at zero and grow by each written sample's duration, so the cut
		// starts at zero rather than at its source time: three written video samples of duration
		// 40 are sent at 0, 40 and 80.
		long audioTimestamp = 0;
		long videoTimestamp = 0;
		
		//building sorted key frames list
		List<Mp4Sample> keyFrames = new ArrayList<Mp4Sample>();
		for (Mp4TrackBox track : movie.getVideoTrack().getTrackBoxes()) {
			for (Mp4Sample sample : track.getSamples()) {
				if (sample.isKeyFrame()) {
					keyFrames.add(sample);
				}
			}
		}
		Collections.sort(keyFrames);
		
		//find nearest key frame
		Mp4Sample startSample = findNearestKeyFrame(keyFrames, from);
		
		// Nothing, audio included, is written until the chosen key frame comes up in movie sample
		// order.
		boolean started = false;
		
		for (Mp4Sample sample : movie.getSamples()) {
			
			if (sample.isVideo()) { //process video sample
				if (sample.equals(startSample)) {
					started = true;
				}
				
				// Samples past to are skipped, but the loop still walks on to the end. The source
				// timestamp only sets this bound; videoTimestamp is what the depacketizer
				// receives.
				if (started && sample.getTimestamp() <= to) { //writing video samples inside specified interval
		            norm.process(depacketizer.depacketize(sample.getData(), videoTimestamp, videoTimestamp));
		            while ((frame = norm.pollFrame()) != null) {
		            	frame.setTimestamp(ClockUtils.msToTicks(frame.getTimestamp(), (long) videoTimebase));
		            	mp4Writer.writeVideo((H264AccessUnit) frame);
		            }
		            
		            videoTimestamp += sample.getDuration();
				}
			} else { //process audio samples
				// Audio shares the video's started flag, so audio placed before the start key
				// frame is dropped even when its time is after from.
				if (started && sample.getTimestamp() <= to) {
					AudioDataChunk audio = new AudioDataChunk(
							audioDecoder,
							sample.getData(), 
							ClockUtils.msToTicks(audioTimestamp, sampleRate), 
							audioTimestamp);
					
					mp4Writer.writeAudio(audio);
					
					audioTimestamp += sample.getDuration();
				}
			}
		}
		
		mp4Writer.close();
	}
	
	private Mp4Sample findNearestKeyFrame(List<Mp4Sample> keyFrames, int time) {
		// An empty key frame list throws here.
		Mp4Sample nearest = keyFrames.get(0);
		Mp4Sample prev = nearest;
		long nearestDeltaAbs = Math.abs(keyFrames.get(0).getTimestamp() - time);
		
		for (Mp4Sample keyFrame : keyFrames) {
			System.out.println("Check key frame sample "+keyFrame.getTimestamp()+ " position "+time);
			long deltaAbs = Math.abs((long) keyFrame.getTimestamp() - (long) time);
			// Strict less-than keeps the earlier frame on ties, and prev keeps the candidate that
			// nearest replaced; with ascending timestamps that is the key frame just before
			// nearest. Key frames 0, 4000, 8000, 12000 with time 11000 give deltas 11000, 7000,
			// 3000, 1000, so nearest is 12000 and prev is 8000.
			if (deltaAbs < nearestDeltaAbs) {
				prev = nearest;
				nearestDeltaAbs = deltaAbs;
				nearest = keyFrame;
			}
		}
		
		// Nearest is returned only when it lies before time; otherwise prev is returned. So time
		// 11000 yields 8000, and a key frame exactly at time is passed over: time 8000 yields
		// 4000.
		if (nearest.getTimestamp() < time) {
			return nearest;
		}
		
		return prev;
	}
}
