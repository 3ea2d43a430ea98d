/*
 * Builds PCM tones by computing one cycle of a chosen waveform and repeating it until the
 * requested duration is filled, then converts the float samples to bytes through NumberUtils.
 */
package com.norvanix.media.generator;

import com.norvanix.media.codec.NumberUtils;

import org.junit.Test;

/**
 * Generates basic tone sequences
 *
 */
public class ToneGenerator {

	
	enum Waveform {
		SINE,
		TRIANGLE,
		SAW,
		SQUARE
	}
	
	private double sineSample(int sample, double cycleLength, int amplitude) {
		double sineX = sample / cycleLength;
		double amp = Math.sin(sineX * Math.PI * 2.0D) * amplitude;
		return Math.min(amp, amplitude - 1);
    }
	
	/**
	 * Rises linearly from -amplitude to amplitude over the first half-cycle, then falls back over
	 * the second half.
	 */
	private double triangleSample(int sample, double cycleLength, int amplitude) {
		double amp;
		double stepX = cycleLength / 2.0;
		if (sample < stepX) {
			amp = amplitude * 2 * (sample / stepX) - amplitude;
		} else {
			amp = -(amplitude * 2) * ((int) Math.round(sample - stepX) / stepX) + amplitude;
		}
		return Math.min(amp, amplitude - 1);
	}
	
	private double sawSample(int sample, double cycleLength, int amplitude) {
		return Math.min(amplitude * 2 * (sample / cycleLength) - amplitude, amplitude - 1);
	}
	
	/**
	 * Samples up to and including the midpoint stay at -amplitude; later samples are amplitude -
	 * 1.
	 */
	private double squareSample(int sample, double cycleLength, int amplitude) {
		if (sample > cycleLength/2.0) return amplitude - 1;
		else return -amplitude;
	}
	
	/**
	 * Each sample is rounded to a whole value. The helpers cap peaks at amplitude - 1 while
	 * troughs reach -amplitude, e.g. -50..49 for amplitude 50.
	 */
	private double[] generateCycle(double cycleLength, int amplitude, 
			Waveform waveform) {
		int length = (int)Math.round(cycleLength);
		double[] samples = new double[length];
		for (int i = 0; i < cycleLength; i++) {
			switch (waveform) {
			case SINE :
				samples[i] = Math.round(sineSample(i, cycleLength, amplitude));
				break;
			case TRIANGLE:
				samples[i] = Math.round(triangleSample(i, cycleLength, amplitude));
				break;
			case SAW:
				samples[i] = Math.round(sawSample(i, cycleLength, amplitude));
				break;
			case SQUARE:
				samples[i] = Math.round(squareSample(i, cycleLength, amplitude));
				break;
			}
			
		}		
		return samples;
	}
	
	/**
	 * Generates sound sequence
	 * @param frequency sound frequency
	 * @param sampleRate input sample rate  
	 * @param duration duration in seconds
	 * @param amplitude sample amplitude
	 * @param waveform shape of waveform
	 * @return sequence of pcm samples
	 */
	public byte[] generateTone(int frequency, double sampleRate, double duration,
			Waveform waveform, int amplitude) {
		// Cycle length is floored to whole samples, so pitch can shift: 440 Hz at 8000 Hz gives 18
		// samples per cycle, about 444 Hz. For 2 seconds, 16000 samples are needed, so 888.9
		// cycles round up to 889, and the offset check drops the surplus of the last cycle.
		double length = Math.floor(sampleRate/frequency);
		double rmsNum = duration * sampleRate;
		double cycles = rmsNum / length;
		float rms[] = new float[(int)Math.floor(rmsNum)];
		int offset = 0;
		for (int i = 0; i < cycles; i++) {
			double[] cycle = generateCycle(length, amplitude, waveform);
			for (int j = 0; j < cycle.length; j++) {
				if (offset < rms.length) {
					rms[offset] = (float)cycle[j];
					offset++;
				}
			}
		}
		return NumberUtils.floatToByte(rms, rms.length);
	}

	@Test
	public void testSineTone() {
		generateTone(440, 8000, 2, Waveform.SINE, 50);		
	}	
}
