/*
 * Models the tkhd track header. The stream constructor reads a version byte and skips 3 flag
 * bytes. It then reads the times and duration as 64-bit values when version is 1, or as unsigned
 * 32-bit values otherwise. Reserved areas and nine 4-byte values are skipped before width and
 * height. write always emits 4-byte times and duration, fixed flags and zeroed reserved areas.
 * getSize returns a constant 92 bytes to match.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class TkhdBox extends AbstractAtom {
	/**
	 * Written as the third flag byte after two zero bytes. Flags that were read are not kept.
	 */
	private static final int DEFAULT_FLAGS = 0x000001;

	private int version;
	private long creationTime;
	private long modificationTime;
	private long trackId;
	private long duration;

	private int layer;
	private int alternateGroup;
	/**
	 * Read and written as a 16-bit value, with 0x100 as the default for a box built empty.
	 */
	private int volume = 0x100;

	private long width;
	private long height;

	public TkhdBox() {
		super("tkhd");
	}

	public TkhdBox(InputStream is, int atomSize) throws IOException {
		super("tkhd");
		// The caller has already read the 8-byte header.
		byte[] bytes = new byte[atomSize - 4 - 4];
		is.read(bytes);
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		version = bb.get();
		bb.position(bb.position() + 3);
		// Version 1 uses 8-byte times. Otherwise the 4-byte value is masked to stay unsigned.
		creationTime = version == 1 ? bb.getLong() : bb.getInt() & 0xFFFFFFFFL;
		modificationTime = version == 1 ? bb.getLong() : bb.getInt() & 0xFFFFFFFFL;
		trackId = bb.getInt() & 0xFFFFFFFFL;
		// Skips 4 reserved bytes after the track id.
		bb.position(bb.position() + 4);
		duration = version == 1 ? bb.getLong() : bb.getInt() & 0xFFFFFFFFL;
		// Skips 8 reserved bytes after the duration.
		bb.position(bb.position() + 8);
		layer = bb.getShort();
		alternateGroup = bb.getShort();
		volume = bb.getShort();
		bb.position(bb.position() + 2);
		// Skips nine 4-byte values, which write replaces with 36 zero bytes.
		bb.position(bb.position() + 9 * 4);
		// The last two 4-byte fields hold width and height. They are converted by readFixed1616
		// and cast to long.
		width = (long) readFixed1616(bb);
		height = (long) readFixed1616(bb);
	}

	public int getVersion() {
		return version;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public long getModificationTime() {
		return modificationTime;
	}

	public long getTrackId() {
		return trackId;
	}

	public long getDuration() {
		return duration;
	}

	public long getWidth() {
		return width;
	}

	public long getHeight() {
		return height;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public void setModificationTime(long modificationTime) {
		this.modificationTime = modificationTime;
	}

	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getLayer() {
		return layer;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public int getAlternateGroup() {
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup) {
		this.alternateGroup = alternateGroup;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public void setWidth(long width) {
		this.width = width;
	}

	public void setHeight(long height) {
		this.height = height;
	}

	@Override
	public void write(RandomAccessFile randomAccessFile) throws IOException {
		randomAccessFile.writeInt(getSize());
		randomAccessFile.write(getTypeBytes());
		randomAccessFile.writeByte(version); // 1
		for (int i = 0; i < 2; i++)
			randomAccessFile.writeByte(0); // 2
		randomAccessFile.writeByte(DEFAULT_FLAGS); // 1
		randomAccessFile.writeInt((int) creationTime); // 4
		randomAccessFile.writeInt((int) modificationTime); // 4
		randomAccessFile.writeInt((int) trackId); // 4
		for (int i = 0; i < 4; i++)
			randomAccessFile.writeByte(0); // 4
		randomAccessFile.writeInt((int) duration); // 4
		for (int i = 0; i < 8; i++)
			randomAccessFile.writeByte(0); // 8
		randomAccessFile.writeShort(layer); // 2
		randomAccessFile.writeShort(alternateGroup); // 2
		randomAccessFile.writeShort(volume); // 2
		for (int i = 0; i < 2; i++)
			randomAccessFile.writeByte(0); // 2
		for (int i = 0; i < 36; i++)
			randomAccessFile.writeByte(0); // 36
		// The cast applies to width before the multiply, which shifts the whole number into the
		// high half of a 16.16 value: 640 becomes 41943040 (0x02800000).
		randomAccessFile.writeInt((int) width * 0x10000); // 4
		randomAccessFile.writeInt((int) height * 0x10000); // 4
	}

	@Override
	public int getSize() {
		// 8 + 1 + 3 + 4 + 4 + 4 + 4 + 4 + 16 + 36 + 4 + 4 = 92, the same for every version.
		int res = 8;
		res += 1; // version
		res += 3; // flags
		res += 4; // creationTime
		res += 4; // modificationTime
		res += 4; // trackId
		res += 4; // reserved
		res += 4; // duration
		res += 4 * 4; // reserved, layer, alternateGroup, volume, reserved
		res += 9 * 4; // reserved
		res += 4; // width
		res += 4; // height
		return res;
	}

	@Override
	public String toString() {
		return "TKHD{" + "version=" + version + ", creationTime=" + creationTime + ", modificationTime=" + modificationTime + ", trackId="
				+ trackId + ", duration=" + duration + ", width=" + width + ", height=" + height + '}';
	}
}
