/*
 * Models an mp4a audio sample entry. The stream constructor reads the whole body into a buffer. It
 * parses the fixed sample-entry fields, plus four extra ints when version is non-zero. If the next
 * child is esds, it parses that child into an EsdsBox. write reproduces the same layout. When no
 * EsdsBox exists, it writes a prebuilt esds body chosen from the channel count and sample rate.
 * getSize mirrors write field by field, so the two must change together.
 */
package com.norvanix.media.mp4.box;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import com.norvanix.server.rtmfp.util.HexUtil;

public class Mp4aBox extends AbstractAtom {

	/**
	 * Prebuilt esds bodies indexed by channel count minus one: index 0 for one channel, 1 for two.
	 */
	private static final byte[][] CONFIG_44100 = { HexUtil.fromHex("000000000380808025000200048080801740150000000001f400000122ab0580808005120856e500068080800102"),
			HexUtil.fromHex("000000000380808025000200048080801740150000000001f40000001a7c0580808005121056e500068080800102") };
	private static final byte[][] CONFIG_48000 = { HexUtil.fromHex("000000000380808025000200048080801740150000000001f40000012a020580808005118856e500068080800102"),
			HexUtil.fromHex("000000000380808025000200048080801740150000000001f400000138f60580808005119056e500068080800102") };

	/**
	 * Defaults used when the box is built empty rather than parsed.
	 */
	private short dataReferenceIndex = 1;
	private short version;
	private short revisionLevel;
	private int vendor;
	private short channelCount;
	private short sampleSize = 16;
	private short compressionId;
	private short packetSize;
	/**
	 * Holds the whole-hertz rate, not the 16.16 fixed value stored in the file.
	 */
	private long sampleRate;

	private int samplesPerPacket;
	private int bytesPerPacket;
	private int bytesPerFrame;
	private int samplesPerFrame;

	private EsdsBox esds;

	public Mp4aBox() {
		super("mp4a");
	}

	public Mp4aBox(InputStream is, int atomSize) throws IOException {
		super("mp4a");
		// atom body size is atom size minus space for atom-size and atom-name
		byte[] bytes = new byte[atomSize - 4 - 4];
		new DataInputStream(is).readFully(bytes);
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		// Skips the 6 reserved bytes that open every sample entry.
		bb.position(bb.position() + 6);
		dataReferenceIndex = bb.getShort();
		version = bb.getShort();
		revisionLevel = bb.getShort();
		vendor = bb.getInt();
		channelCount = bb.getShort();
		sampleSize = bb.getShort();
		compressionId = bb.getShort();
		packetSize = bb.getShort();
		sampleRate = readUnsignedInt(bb);
		// The file stores the rate as 16.16 fixed point, so 0xAC440000 becomes 44100.
		sampleRate >>>= 16;
		// A non-zero version adds 16 bytes of packet and frame counts, which write and getSize
		// also add.
		if (version != 0) {
			samplesPerPacket = bb.getInt();
			bytesPerPacket = bb.getInt();
			bytesPerFrame = bb.getInt();
			samplesPerFrame = bb.getInt();
		}
		// Reads the size and type of the first child after the fixed fields.
		int descriptorSize = bb.getInt(); // length of next descriptor
		byte[] name = new byte[4];
		bb.get(name);
		if (new String(name).equals("esds")) {
			// The esds box ends at its own length; other boxes (such as btrt) may follow it.
			ByteBuffer esdsBody = bb.slice();
			// Taking the smaller value keeps a declared size larger than the data inside the
			// slice. A declared size under 8 makes limit throw IllegalArgumentException.
			esdsBody.limit(Math.min(descriptorSize - 8, esdsBody.remaining()));
			esds = new EsdsBox(esdsBody);
		}
	}

	@Override
	public void write(RandomAccessFile randomAccessFile) throws IOException {
		randomAccessFile.writeInt(getSize());
		randomAccessFile.write(getTypeBytes());
		for (int i = 0; i < 6; i++)
			randomAccessFile.writeByte(0); // 6
		randomAccessFile.writeShort(dataReferenceIndex); // 2
		randomAccessFile.writeShort(version); // 2
		randomAccessFile.writeShort(revisionLevel); // 2
		randomAccessFile.writeInt(vendor); // 4
		randomAccessFile.writeShort(channelCount); // 2
		randomAccessFile.writeShort(sampleSize); // 2
		randomAccessFile.writeShort(compressionId); // 2
		randomAccessFile.writeShort(packetSize); // 2
		// The short cast keeps the low 16 bits, so 44100 is written as 0xAC44, the integer half of
		// the 16.16 value. The zero written next is the fraction.
		randomAccessFile.writeShort((short) sampleRate); // 2
		randomAccessFile.writeShort(0); // 2
		if (version != 0) {
			randomAccessFile.writeInt(samplesPerPacket);
			randomAccessFile.writeInt(bytesPerPacket);
			randomAccessFile.writeInt(bytesPerFrame);
			randomAccessFile.writeInt(samplesPerFrame);
		}
		if (esds != null) {
			esds.write(randomAccessFile);
		} else {
			// An unsupported rate or channel count yields an empty array. The box written is then
			// an esds header of 8 bytes with no body.
			byte[] config = getAudioConfig();
			randomAccessFile.writeInt(8 + config.length);
			randomAccessFile.write("esds".getBytes(StandardCharsets.UTF_8));
			randomAccessFile.write(config);
		}
	}

	@Override
	public int getSize() {
		// A version 0 entry with no extra fields comes to 36 bytes before esds, and 52 with the
		// version fields.
		int res = 8; // header
		res += 6; // reserved
		res += 2; // index
		res += 2; // version
		res += 2; // revision
		res += 4; // vendor
		res += 2; // channel count
		res += 2; // bit per sample
		res += 2; // compression id
		res += 2; // packet size
		res += 4; // sample rate
		if (version != 0) {
			res += 16;
		}
		if (esds != null) {
			res += esds.getSize();
		} else {
			res += 8;
			res += getAudioConfig().length;
		}
		return res;
	}

	private byte[] getAudioConfig() {
		// Channel counts outside 1 and 2 have no prebuilt body.
		if (channelCount < 1 || channelCount > 2) {
			return new byte[0];
		}
		if (sampleRate == 44100) {
			return CONFIG_44100[channelCount - 1];
		} else if (sampleRate == 48000) {
			return CONFIG_48000[channelCount - 1];
		} else {
			return new byte[0];
		}
	}

	public short getDataReferenceIndex() {
		return dataReferenceIndex;
	}

	public short getVersion() {
		return version;
	}

	public short getRevisionLevel() {
		return revisionLevel;
	}

	public int getVendor() {
		return vendor;
	}

	public short getChannelCount() {
		return channelCount;
	}

	public short getSampleSize() {
		return sampleSize;
	}

	public short getCompressionId() {
		return compressionId;
	}

	public short getPacketSize() {
		return packetSize;
	}

	/**
	 * After parsing, the value fits in 16 bits, so the int cast keeps it. A value set through
	 * setSampleRate is cast as is.
	 */
	public int getSampleRate() {
		return (int) sampleRate;
	}

	public int getSamplesPerPacket() {
		return samplesPerPacket;
	}

	public int getBytesPerPacket() {
		return bytesPerPacket;
	}

	public int getBytesPerFrame() {
		return bytesPerFrame;
	}

	public int getSamplesPerFrame() {
		return samplesPerFrame;
	}

	public EsdsBox getEsds() {
		return esds;
	}

	public void setDataReferenceIndex(short dataReferenceIndex) {
		this.dataReferenceIndex = dataReferenceIndex;
	}

	public void setVersion(short version) {
		this.version = version;
	}

	public void setRevisionLevel(short revisionLevel) {
		this.revisionLevel = revisionLevel;
	}

	public void setVendor(int vendor) {
		this.vendor = vendor;
	}

	public void setChannelCount(short channelCount) {
		this.channelCount = channelCount;
	}

	public void setSampleSize(short sampleSize) {
		this.sampleSize = sampleSize;
	}

	public void setCompressionId(short compressionId) {
		this.compressionId = compressionId;
	}

	public void setPacketSize(short packetSize) {
		this.packetSize = packetSize;
	}

	/**
	 * Expects whole hertz. getAudioConfig compares it with 44100 and 48000, and write emits only
	 * its low 16 bits.
	 */
	public void setSampleRate(long sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setSamplesPerPacket(int samplesPerPacket) {
		this.samplesPerPacket = samplesPerPacket;
	}

	public void setBytesPerPacket(int bytesPerPacket) {
		this.bytesPerPacket = bytesPerPacket;
	}

	public void setBytesPerFrame(int bytesPerFrame) {
		this.bytesPerFrame = bytesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame) {
		this.samplesPerFrame = samplesPerFrame;
	}

	public void setEsds(EsdsBox esds) {
		this.esds = esds;
	}

	/**
	 * A negative int read from the buffer gets 2^32 added, so -1 becomes 4294967295.
	 */
	private static long readUnsignedInt(ByteBuffer bb) {
		long uInt = bb.getInt();
		if (uInt < 0L) {
			uInt += (1L << 32);
		}
		return uInt;
	}

	@Override
	public String toString() {
		return "MP4A{" + "index=" + dataReferenceIndex + ", innerVersion=" + version + ", revisionLevel=" + revisionLevel + ", vendor=" + vendor + ", channelCount="
				+ channelCount + ", sampleSize=" + sampleSize + ", compressionId=" + compressionId + ", packetSize=" + packetSize + ", sampleRate=" + sampleRate
				+ ", samplesPerPacket=" + samplesPerPacket + ", bytesPerPacket=" + bytesPerPacket + ", bytesPerFrame=" + bytesPerFrame + ", samplesPerFrame="
				+ samplesPerFrame + ", esds=" + esds + '}';
	}
}
