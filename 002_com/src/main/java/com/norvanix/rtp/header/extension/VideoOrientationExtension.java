/*
 * Video orientation extension. It writes a header byte with length field 0 and then one
 * orientation byte, plus optional zero padding. parse reads the first data byte back.
 */
package com.norvanix.rtp.header.extension;

import com.norvanix.rtp.HeaderExtensionType;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Video orientation RTP header extension, carried in a single data byte.
 */
public class VideoOrientationExtension extends RtpHeaderExtension {

	/**
	 * Extension URI "3gpp:video-orientation"
	 */
	public static final String ORIENTATION_URI = "3gpp:video-orientation";

	/**
	 * Extension ID.
	 */
	public static final int ORIENTATION_ID = 4;

	/**
	 * Video rotation
	 */
	private final short orientation;

	public VideoOrientationExtension(int id, short orientation) {
		super(id, HeaderExtensionType.VIDEO_ORIENTATION);
		this.orientation = orientation;
	}

	public short getOrientation() {
		return orientation;
	}

	@Override
	public int getLength() {
		return super.getLength() + 1;
	}

	@Override
	public byte[] getData(int padding) {
		int length = getLength() + padding;
		// One data byte, so the length field is 0.
		int v = 0;

		byte[] dst = new byte[length];
		ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(dst);
		buffer.resetWriterIndex();

		buffer.writeByte(((getId() & 0x0f) << 4) | v);
		// Only the low 8 bits of the short are written.
		buffer.writeByte(orientation);
		if (padding > 0) {
			buffer.writeZero(padding);
		}
		return dst;
	}

	public static VideoOrientationExtension parse(byte[] data, int id) {
		short ext = 0;
		// Null or empty data gives orientation 0.
		if (data != null && data.length != 0) {
			// The byte is signed, so 0x90 becomes -112 rather than 144.
			ext = data[0];
		}
		return new VideoOrientationExtension(id, ext);
	}
}
