/*
 * Holds an AVC decoder configuration record (avcC). The no-argument and stream constructors pass
 * to AbstractAtom, while the ByteBuffer constructor decodes the record field by field. The fields
 * are read strictly in this order: four single-byte header fields, two packed bytes read through
 * BitReader, the sequence parameter sets, the picture parameter sets, and then an optional
 * extension block. Each parameter set is copied into its own array before being wrapped, so the
 * lists share no storage with the input buffer. The padding-bit fields start as all-ones until a
 * parse overwrites them with the reserved bits actually read.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.norvanix.media.rtp.depacketizer.avc.BitReader;

/**
 * AVC config atom handler.
 */
public class AvcConfigBox extends AbstractAtom {

	private int configurationVersion;

	private int avcProfileIndication;

	private int profileCompatibility;

	private int avcLevelIndication;

	/**
	 * Two-bit value from the low bits of the fifth byte; NAL unit length prefixes are this plus
	 * one bytes long, so a value of 3 means 4-byte prefixes.
	 */
	private int lengthSizeMinusOne;

	private final List<ByteBuffer> sequenceParameterSets = new ArrayList<>();

	private final List<ByteBuffer> pictureParameterSets = new ArrayList<>();

	/**
	 * Starts true and is cleared only when fewer than four bytes follow the picture parameter
	 * sets.
	 */
	private boolean hasExts = true;

	/**
	 * The defaults 1, 0, 0 hold for instances not decoded from a buffer; the buffer constructor
	 * either overwrites them or sets them to -1.
	 */
	private int chromaFormat = 1;

	private int bitDepthLumaMinus8 = 0;

	private int bitDepthChromaMinus8 = 0;

	private final List<ByteBuffer> sequenceParameterSetExts = new ArrayList<>();

	private int lengthSizeMinusOnePaddingBits = 0b111111;

	private int numberOfSequenceParameterSetsPaddingBits = 0b111;

	private int chromaFormatPaddingBits = 0b11111;

	private int bitDepthLumaMinus8PaddingBits = 0b11111;

	private int bitDepthChromaMinus8PaddingBits = 0b11111;

	public AvcConfigBox() {
		super("avcC");
	}

	public AvcConfigBox(InputStream is, int size) throws IOException {
		super("avcC", is, size);
	}

	public AvcConfigBox(ByteBuffer dataBuffer) {
		super("avcC");
		configurationVersion = dataBuffer.get();
		avcProfileIndication = (dataBuffer.get());
		profileCompatibility = (dataBuffer.get());
		avcLevelIndication = dataBuffer.get();
		// The two packed bytes hold 6 reserved bits and then 2 length bits, followed by 3 reserved
		// bits and then a 5-bit sequence parameter set count.
		BitReader reader = new BitReader(dataBuffer);
		lengthSizeMinusOnePaddingBits = reader.readBits(6);
		lengthSizeMinusOne = reader.readBits(2);

		numberOfSequenceParameterSetsPaddingBits = reader.readBits(3);
		// Five bits allow up to 31 sequence parameter sets.
		int numberOfSequenceParameterSets = reader.readBits(5);

		for (int i = 0; i < numberOfSequenceParameterSets; i++) {
			// Each set is prefixed by a 16-bit length masked to unsigned, so 0x8000 gives 32768
			// rather than a negative size.
			byte[] sequenceParameterSet = new byte[dataBuffer.getShort() & 0xFFFF];
			dataBuffer.get(sequenceParameterSet);
			sequenceParameterSets.add(ByteBuffer.wrap(sequenceParameterSet));
		}
		// The picture parameter set count is a full byte, unlike the 5-bit sequence parameter set
		// count.
		long numberOfPictureParameterSets = dataBuffer.get();
		for (int i = 0; i < numberOfPictureParameterSets; i++) {
			byte[] pictureParameterSet = new byte[dataBuffer.getShort() & 0xFFFF];
			dataBuffer.get(pictureParameterSet);
			pictureParameterSets.add(ByteBuffer.wrap(pictureParameterSet));
		}


		// Fewer than four trailing bytes means there is no extension block; the smallest
		// extension, three packed bytes plus a zero count, needs exactly four.
		if (dataBuffer.remaining() < 4) {
			hasExts = false;
		}

		// Only the listed profile indications carry chroma and bit-depth fields; for example,
		// profile 100 with four or more bytes left enters this branch, and profile 66 goes to the
		// else branch.
		if (hasExts && (avcProfileIndication == 100 || avcProfileIndication == 110 || avcProfileIndication == 122 || avcProfileIndication == 144)) {
			// A fresh reader is started on the extension bytes; each of the three bytes splits
			// into reserved high bits and a low value field.
			BitReader reader2 = new BitReader(dataBuffer);
			chromaFormatPaddingBits = reader2.readBits(6);
			chromaFormat = reader2.readBits(2);

			bitDepthLumaMinus8PaddingBits = reader2.readBits(5);
			bitDepthLumaMinus8 = reader2.readBits(3);

			bitDepthChromaMinus8PaddingBits = reader2.readBits(5);
			bitDepthChromaMinus8 = reader2.readBits(3);

			// Extension set entries use the same unsigned 16-bit length prefix as the main lists.
			long numOfSequenceParameterSetExt = dataBuffer.get();
			for (int i = 0; i < numOfSequenceParameterSetExt; i++) {
				byte[] sequenceParameterSet = new byte[dataBuffer.getShort() & 0xFFFF];
				dataBuffer.get(sequenceParameterSet);
				sequenceParameterSetExts.add(ByteBuffer.wrap(sequenceParameterSet));
			}
		} else {
			// -1 marks chroma format and bit depths as absent, which keeps them distinct from the
			// 1, 0, 0 defaults.
			chromaFormat = -1;
			bitDepthLumaMinus8 = -1;
			bitDepthChromaMinus8 = -1;
		}
	}

	public int getConfigurationVersion() {
		return configurationVersion;
	}

	public int getAvcProfileIndication() {
		return avcProfileIndication;
	}

	public int getProfileCompatibility() {
		return profileCompatibility;
	}

	public int getAvcLevelIndication() {
		return avcLevelIndication;
	}

	public int getLengthSizeMinusOne() {
		return lengthSizeMinusOne;
	}

	/**
	 * Returns the live list, so a caller that modifies it changes this box's state.
	 */
	public List<ByteBuffer> getSequenceParameterSets() {
		return sequenceParameterSets;
	}

	public List<ByteBuffer> getPictureParameterSets() {
		return pictureParameterSets;
	}

	public boolean getHasExts() {
		return hasExts;
	}

	public int getChromaFormat() {
		return chromaFormat;
	}

	public int getBitDepthLumaMinus8() {
		return bitDepthLumaMinus8;
	}

	public int getBitDepthChromaMinus8() {
		return bitDepthChromaMinus8;
	}

	public List<ByteBuffer> getSequenceParameterSetExts() {
		return sequenceParameterSetExts;
	}

	public int getLengthSizeMinusOnePaddingBits() {
		return lengthSizeMinusOnePaddingBits;
	}

	public int getNumberOfSequenceParameterSetsPaddingBits() {
		return numberOfSequenceParameterSetsPaddingBits;
	}

	public int getChromaFormatPaddingBits() {
		return chromaFormatPaddingBits;
	}

	public int getBitDepthLumaMinus8PaddingBits() {
		return bitDepthLumaMinus8PaddingBits;
	}

	public int getBitDepthChromaMinus8PaddingBits() {
		return bitDepthChromaMinus8PaddingBits;
	}

	@Override
	public String toString() {
		return "AVCC{" +
				"configurationVersion=" + configurationVersion +
				", avcProfileIndication=" + avcProfileIndication +
				", profileCompatibility=" + profileCompatibility +
				", avcLevelIndication=" + avcLevelIndication +
				", lengthSizeMinusOne=" + lengthSizeMinusOne +
				", sequenceParameterSets=" + sequenceParameterSets +
				", pictureParameterSets=" + pictureParameterSets +
				", hasExts=" + hasExts +
				", chromaFormat=" + chromaFormat +
				", bitDepthLumaMinus8=" + bitDepthLumaMinus8 +
				", bitDepthChromaMinus8=" + bitDepthChromaMinus8 +
				", sequenceParameterSetExts=" + sequenceParameterSetExts +
				", lengthSizeMinusOnePaddingBits=" + lengthSizeMinusOnePaddingBits +
				", numberOfSequenceParameterSetsPaddingBits=" + numberOfSequenceParameterSetsPaddingBits +
				", chromaFormatPaddingBits=" + chromaFormatPaddingBits +
				", bitDepthLumaMinus8PaddingBits=" + bitDepthLumaMinus8PaddingBits +
				", bitDepthChromaMinus8PaddingBits=" + bitDepthChromaMinus8PaddingBits +
				'}';
	}
}
