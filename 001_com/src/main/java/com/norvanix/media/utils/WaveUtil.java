package com.norvanix.media.utils;

import java.nio.ByteBuffer;

public class WaveUtil {
	/**
	 * Bytes counted by the RIFF size field besides the data: the 44-byte header minus the 8-byte
	 * RIFF id and size.
	 */
	public static final int WAVE_HEADER_SIZE = 36;
	private static final int BITS_PER_SAMPLE = 16;
	private static final int BYTES_PER_SAMPLE = BITS_PER_SAMPLE / 8;
	private static final int SAMPLING_RATE = 8000;
	/**
	 * Chunk ids are written big-endian with putInt so they read as ASCII; every numeric field goes
	 * through int_to_bytes or short_to_bytes, which are little-endian.
	 */
	public static final int RIFF = 0x52494646;
	public static final int WAVE = 0x57415645;
	public static final int fmt  = 0x666d7420;
	public static final int data = 0x64617461;

	/**
	 * Creates a 44 byte raw pcm wave header with 16 bit depth and 1 channel.
	 * @param dataSize size of the audio data in bytes
	 * @param sampleRate sampling rate in Hz
	 * @return header bytes
	 */
	public static byte[] getPcmWaveHeader(int dataSize, int sampleRate) {
		return getPcmWaveHeader(dataSize, sampleRate, 1);
	}
	/**
	 * Creates a 44 byte raw pcm wave header with 16 bit depth.
	 * @param dataSize size of the audio data in bytes
	 * @param sampleRate sampling rate in Hz
	 * @param channels channel count
	 * @return header bytes
	 */
	public static byte[] getPcmWaveHeader(int dataSize, int sampleRate, int channels) {
		
		ByteBuffer buffer = ByteBuffer.allocate(44);
		buffer.putInt(RIFF);
		buffer.put(int_to_bytes(WAVE_HEADER_SIZE + dataSize));
		buffer.putInt(WAVE);
		buffer.putInt(fmt);
		// This is the fmt chunk size, which is 16 for PCM; it reuses the bit depth constant
		// because both equal 16.
		buffer.put(int_to_bytes(BITS_PER_SAMPLE));
		buffer.put(short_to_bytes((short)1)); // audio format: PCM
		// Channel count is written as one low byte, so only 0..255 is kept.
		buffer.put((byte)channels); // channel count
		buffer.put((byte)0x00); // channel count, high byte
		
		buffer.put(int_to_bytes(sampleRate)); // sampling rate
		// Mono 8000 Hz gives 8000*1*2 = 16000 bytes per second.
		buffer.put(int_to_bytes(sampleRate * channels * BYTES_PER_SAMPLE)); //byteRate
		buffer.put(short_to_bytes((short) (channels * BYTES_PER_SAMPLE) )); // block align
		buffer.put(short_to_bytes((short)BITS_PER_SAMPLE));
		buffer.putInt(data);
		buffer.put(int_to_bytes(dataSize));
		return buffer.array();
	}
	
	static short[] int_to_shortes(int a) {
		short[] ret = new short[2];
		ret[0] = (short)(a & 0xFFFF);
		ret[1] = (short)((a >> 16) & 0xFFFF);
		return ret;
	}
	static byte[] short_to_bytes(short a) {
		byte[] ret = new byte[2];
		ret[0] = (byte)(a & 0xFF);
		ret[1] = (byte)((a >> 8) & 0xFF);
		return ret;
	}
	/**
	 * Little-endian: 0x11223344 becomes 44 33 22 11.
	 */
	static byte[] int_to_bytes(int a) {
		byte[] ret = new byte[4];
		short[] shortes = int_to_shortes(a);
		byte[] lsSh = short_to_bytes(shortes[0]);
		byte[] msSh = short_to_bytes(shortes[1]);
		ret[0] = lsSh[0];
		ret[1] = lsSh[1];
		ret[2] = msSh[0];
		ret[3] = msSh[1];
		return ret;
	}
}
