/*
 * Reads and writes a video media header: a version byte, three flag bytes, a graphics mode and
 * three opcolor components, each of 16 bits. The no-argument constructor leaves every field at
 * zero, and getSize reports a fixed 20 bytes however large the parsed box was.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Video media header atom handler.
 */
public class VideoMediaHeaderBox extends AbstractAtom {

	private int version;

	private int graphicsMode;

	private int opColorRed;

	private int opColorGreen;

	private int opColorBlue;

	public VideoMediaHeaderBox() {
		super("vmhd");
	}

	public VideoMediaHeaderBox(InputStream in, int size) throws IOException {
		super("vmhd");

		if (size < 8) {
			throw new IOException("Invalid vmhd box size: " + size);
		}
		// The body must hold at least 12 bytes, or the ByteBuffer reads throw
		// BufferUnderflowException; any extra bytes are ignored.
		byte[] data = new byte[size - 8];
		in.read(data);
		ByteBuffer bb = ByteBuffer.wrap(data);
		version = bb.get();
		bb.position(bb.position() + 3);
		// getShort is signed, so 0xFFFF is stored as -1; writeShort emits the low 16 bits, so the
		// value round-trips unchanged.
		graphicsMode = bb.getShort();
		opColorRed = bb.getShort();
		opColorGreen = bb.getShort();
		opColorBlue = bb.getShort();
	}

	public int getVersion() {
		return version;
	}

	public int getGraphicsMode() {
		return graphicsMode;
	}

	public int getOpColorRed() {
		return opColorRed;
	}

	public int getOpColorBlue() {
		return opColorBlue;
	}

	public int getOpColorGreen() {
		return opColorGreen;
	}

	public void setGraphicsMode(int graphicsMode) {
		this.graphicsMode = graphicsMode;
	}

	public void setOpColorRed(int opColorRed) {
		this.opColorRed = opColorRed;
	}

	public void setOpColorGreen(int opColorGreen) {
		this.opColorGreen = opColorGreen;
	}

	public void setOpColorBlue(int opColorBlue) {
		this.opColorBlue = opColorBlue;
	}

	@Override
	public void write(RandomAccessFile out) throws IOException {
		out.writeInt(getSize());
		out.write(getTypeBytes());

		out.writeByte(version);
		for(int k = 0; k < 3; k++) {
			out.writeByte(0);
		}
		out.writeShort(graphicsMode);
		out.writeShort(opColorRed);
		out.writeShort(opColorGreen);
		out.writeShort(opColorBlue);
	}

	@Override
	public int getSize() {
		int size = 8;

		size += 1;
		size += 3;
		// Four 16-bit fields make 8 bytes, so the total is 8 + 4 + 8 = 20.
		size += 8;

		return size;
	}

	@Override
	public String toString() {
		return "VMHD{" +
				"version=" + version +
				", graphicsMode=" + graphicsMode +
				", opColorRed=" + opColorRed +
				", opColorGreen=" + opColorGreen +
				", opColorBlue=" + opColorBlue +
				'}';
	}
}
