/*
 * Transport-wide congestion control extension. It carries a 16-bit sequence number as two
 * big-endian data bytes after the header byte, three bytes in all before padding. parse reads
 * those bytes back.
 */
package com.norvanix.rtp.header.extension;

import com.norvanix.rtp.HeaderExtensionType;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * RTP extension to enable transport-wide layer 3 packet acknowledgement
 */
public class TransportWideCcExtension extends RtpHeaderExtension {

	public static final String TRANSPORT_CC_URI = "http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01";

	public static final int TRANSPORT_CC_ID = 5;

	public final int sequenceNumber;

	public TransportWideCcExtension(int id, int sequenceNumber) {
		super(id, HeaderExtensionType.TRANSPORT_WIDE_CC);
		this.sequenceNumber = sequenceNumber;
	}

	@Override
	public byte[] getData(int padding) {
		int length = getLength() + padding;
		// The length field is data bytes minus one, and two data bytes give 1.
		int v = 1;

		byte[] dst = new byte[length];
		ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(dst);
		buffer.resetWriterIndex();

		buffer.writeByte(((getId() & 0x0f) << 4) | v);

		// Only the low 16 bits are written: 0x12345 gives bytes 0x23 and 0x45.
		buffer.writeByte((sequenceNumber >> 8) & 0xFF);
		buffer.writeByte(sequenceNumber & 0xFF);
		if (padding > 0) {
			buffer.writeZero(padding);
		}
		return dst;
	}

	@Override
	public int getLength() {
		return super.getLength() + 2;
	}


	public static TransportWideCcExtension parse(byte[] data, int id) {
		int ext = 0;
		// Null or data shorter than two bytes yields sequence number 0.
		if (data != null && data.length >= 2) {
			//	the element data without its header byte: the sequence number, big-endian
			ext = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
		}
		return new TransportWideCcExtension(id, ext);
	}

}
