/*
 * Parses the esds box body held in a ByteBuffer and keeps only the decoder-specific configuration
 * bytes. The buffer constructor skips the 4-byte version and flags, then reads descriptors until
 * the buffer is empty. Each descriptor is a tag byte and a variable-length size. The ES and
 * decoder-config handlers read their fixed fields and then call readDescriptor again for nested
 * descriptors. The stream constructor hands the raw body to the base class and parses nothing
 * here.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class EsdsBox extends AbstractAtom {
	private static final int ES_DESCR_TAG = 0x03;
	private static final int DECODER_CONFIG_TAG = 0x04;
	private static final int DEC_SPECIFIC_INFO_TAG = 0x05;

	private byte[] decoderSpecificConfig;

	public EsdsBox(InputStream is, int atomSize) throws IOException {
		super("esds", is, atomSize);
	}

	EsdsBox(ByteBuffer bb) {
		super("esds");
		bb.getInt(); // version and flags

		// Read descriptor
		int remaining = bb.remaining();
		while (bb.remaining() > 0) {
			readDescriptor(bb, remaining);
		}
	}

	/**
	 * Returns the bytes this descriptor used, including its tag and size bytes. The size takes 7
	 * bits from each byte and continues while the high bit is set, so 0x80 0x80 0x80 0x25 gives
	 * len 37 and offset 5. Tags with no handler are skipped by len.
	 */
	private int readDescriptor(ByteBuffer bb, int remaining) {
		int tag = bb.get();
		int len = 0;
		int lenByte = 0;
		int offset = 1;
		do {
			lenByte = bb.get();
			len = (len << 7) | (lenByte & 0x7f);
			offset++;
		} while ((lenByte & 0x80) == 0x80);

		switch (tag) {
			case ES_DESCR_TAG:
				return readEsDescriptor(bb, remaining - offset) + offset;
			case DECODER_CONFIG_TAG:
				return readDecoderConfig(bb, remaining - offset) + offset;
			case DEC_SPECIFIC_INFO_TAG:
				return readDecoderSpecificInfo(bb, len, remaining - offset) + offset;
			default:
				bb.position(bb.position() + len);
				return len + offset;
		}
	}

	/**
	 * The fixed part is a 2-byte id and a flags byte, so read starts at 3. Nested descriptors are
	 * read while the buffer holds more than remaining minus read bytes.
	 */
	private int readEsDescriptor(ByteBuffer bb, int remaining) {
		int read = 3;
		bb.getShort(); // esId
		byte esFlags = bb.get();
		int streamDependenceFlag = esFlags & (1 << 7);
		int urlFlag = esFlags & (1 << 6);
		int ocrStreamFlag = esFlags & (1 << 5);
		if (streamDependenceFlag != 0) {
			bb.position(bb.position() + 2);
			read += 2;
		}
		// The URL field is a count byte followed by that many bytes, all skipped.
		if (urlFlag != 0) {
			int count = bb.get();
			bb.position(bb.position() + count);
			read += count;
		}
		if (ocrStreamFlag != 0) {
			bb.position(bb.position() + 2);
			read += 2;
		}

		while (bb.remaining() > remaining - read) {
			read += readDescriptor(bb, remaining - read);
		}
		return read;
	}

	/**
	 * The fixed part is 13 bytes: the object type, the stream type and flags byte, a 3-byte buffer
	 * size and two 4-byte bitrates. The values kept in locals are not stored.
	 */
	private int readDecoderConfig(ByteBuffer bb, int remaining) {
		bb.get(); // objectTypeIndication
		byte streamTypeAndFlags = bb.get();
		boolean upstream = (streamTypeAndFlags & 0x02) > 0;
		byte streamType = (byte) (streamTypeAndFlags >> 2);
		int bufferSizeDB = (bb.getShort() << 8) | (bb.get() & 0xFF);
		bb.getInt(); // maxBitrate
		bb.getInt(); // avgBitrate
		int read = 13;
		while (bb.remaining() > remaining - 13) {
			read += readDescriptor(bb, remaining - 13);
		}
		return read;
	}

	/**
	 * Copies exactly len bytes, and a later tag 5 replaces an earlier one. ByteBuffer throws
	 * BufferUnderflowException if fewer remain.
	 */
	private int readDecoderSpecificInfo(ByteBuffer bb, int len, int remaining) {
		decoderSpecificConfig = new byte[len];
		bb.get(decoderSpecificConfig);
		return len;
	}

	/**
	 * Null when the body held no tag 5 descriptor.
	 */
	public byte[] getDecoderSpecificConfig() {
		return decoderSpecificConfig;
	}

	@Override
	public String toString() {
		return "ESDS{" + "decoderSpecificConfig=" + Arrays.toString(decoderSpecificConfig) + '}';
	}
}
