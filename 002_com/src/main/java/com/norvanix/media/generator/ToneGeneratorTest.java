/*
 * Writes five seconds each of sine, triangle, saw and square tones at 480 Hz and 48000 Hz into a
 * WAV recording. The timestamp is carried from one waveform into the next so the four play back to
 * back.
 */
package com.norvanix.media.generator;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.rtp.recorder.RecordNameProvider;
import com.norvanix.media.rtp.recorder.WavRecorder;
import com.norvanix.media.exception.MediaException;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class ToneGeneratorTest {

	@Test
	public void testToneSequence() throws MediaException, IOException {
		int sampleRate = 48000;
		Codec codec = AACFactory.create(new AudioSettings(sampleRate, 1, 0));		
		
		ToneGenerator gen = new ToneGenerator();
		// 480 Hz divides 48000 evenly, giving exactly 100 samples per cycle and 240000 samples per
		// waveform.
		byte[] rms = gen.generateTone(480, sampleRate, 5, ToneGenerator.Waveform.SINE, 30);
		WavRecorder recorder = new WavRecorder(
				"tone_generator",
				new MockMediaClient("tone_generator"));
		
		recorder.start(new RecordNameProvider() {

			@Override
			public String getRecordFileName(String tag) {
				return "tone_generator";
			}}, codec, codec, "/home/tester/Private/work/tmp",
				Settings.RECORD_FILENAME_TEMPLATE.getValue());
		long time = writeTone(rms, sampleRate, recorder, 0);
		
		rms = gen.generateTone(480, sampleRate, 5, ToneGenerator.Waveform.TRIANGLE, 30);
		time = writeTone(rms, sampleRate, recorder, time);
		
		rms = gen.generateTone(480, sampleRate, 5, ToneGenerator.Waveform.SAW, 30);
		time = writeTone(rms, sampleRate, recorder, time);
		
		rms = gen.generateTone(480, sampleRate, 5, ToneGenerator.Waveform.SQUARE, 30);
		time = writeTone(rms, sampleRate, recorder, time);
		
		recorder.stop();
	}
	
	/**
	 * Feeds the recorder 20 ms chunks of 20 * 48000 / 1000 * 2 = 1920 bytes, i.e. 960 samples at
	 * two bytes each. The strict > leaves a final tail of one chunk or less unwritten. Returns the
	 * time just after the last chunk.
	 */
	private long writeTone(byte[] rms, int sampleRate, WavRecorder recorder, long time) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(rms);
		byte[] chunk = new byte[20 * sampleRate / 1000 * 2];
		while (buffer.remaining() > chunk.length) {
			buffer.get(chunk);
			recorder.recordIncoming(chunk, ClockUtils.msToTicks(time, sampleRate));
			time = time + 20;
		}
		return time;
	}
}
