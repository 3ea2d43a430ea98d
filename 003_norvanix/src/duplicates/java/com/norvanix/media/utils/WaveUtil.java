package com.norvanix.media.utils;

import java.nio.ByteBuffer;

/**
 * Builds a 44-byte PCM WAVE header fixed to mono, 16 bits per sample and 16000 Hz.
 */
public class WaveUtil  {

	private static final int WAVE_HEADER_SIZE = 36;
	private static final int BITS_PER_SAMPLE = 16;
	private static final int SAMPLING_RATE = 16000;
	/**
	 * Chunk tags are written with putInt in the buffer's default big-endian order so their bytes
	 * come out in text order.
	 */
	private static final int RIFF = 0x52494646;
	private static final int WAVE = 0x57415645;
	private static final int fmt = 0x666d7420;
	private static final int data = 0x64617461;


	public static byte[] getPcmWaveHeader(int pcmSize) {
		ByteBuffer buff = ByteBuffer.allocate(44);
		buff.putInt(RIFF);
		// RIFF size is the 36 header bytes after this field plus the data, e.g. 32000 PCM bytes
		// give 32036.
		buff.put(int_to_bytes(WAVE_HEADER_SIZE + pcmSize)); //rawSize + headerSize
		buff.putInt(WAVE);
		buff.putInt(fmt);
		buff.put(int_to_bytes(16)); //FmpSize
		buff.put(short_to_bytes((short) 1)); //Format
		// Channel count is a little-endian short written as two single bytes: 1, then 0.
		buff.put((byte) 1); //Channels
		buff.put((byte) 0);
		buff.put(int_to_bytes(SAMPLING_RATE)); //SamplingRate
		// 16000 samples times 2 bytes gives 32000 bytes per second.
		buff.put(int_to_bytes(SAMPLING_RATE * BITS_PER_SAMPLE / 8)); //AverageBytesPerSecond
		buff.put(short_to_bytes((short) (BITS_PER_SAMPLE * 1 / 8))); //BlockAlign
		buff.put(short_to_bytes((short) BITS_PER_SAMPLE)); //Bits per sample
		buff.putInt(data); //data chunk id
		buff.put(int_to_bytes(pcmSize)); // size of data

		return buff.array();
	}

	// Converts int to two shorts in little endian
	static short[] int_to_shortes(int i) {
		short[] shortes = new short[2];
		// The low 16 bits come first, so 0x00010002 gives {2, 1}.
		shortes[0] = (short) (i & 0xFFFF); // little endian
		shortes[1] = (short) ((i >> 16) & 0xFFFF); // little endian
		return shortes;
	}

	// Converts short to byte in little endian
	static byte[] short_to_bytes(short s) {
		byte bytes[] = new byte[2];
		bytes[0] = (byte) (s & 0xFF); // little endian
		bytes[1] = (byte) ((s >> 8) & 0xFF); // little endian
		return bytes;
	}

	// converts int to byte[] in little endian
	static byte[] int_to_bytes(int i) {
		byte bytes[] = new byte[4];
		short s[] = int_to_shortes(i);
		byte[] a = short_to_bytes(s[0]);
		byte[] b = short_to_bytes(s[1]);
		bytes[0] = a[0]; // little endian
		bytes[1] = a[1]; // little endian
		bytes[2] = b[0]; // little endian
		bytes[3] = b[1]; // little endian
		return bytes;
	}

}
