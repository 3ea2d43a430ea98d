/*
 * Reads and writes FMT 15 payload feedback, decoding the REMB form: a REMB identifier word, then a
 * word packing the SSRC count (top byte), a 6-bit exponent and an 18-bit mantissa, then that many
 * SSRCs. The parsed bytes are kept in rawData so that other forms are re-sent unchanged, while
 * setBitrate switches an instance to REMB encoding.
 */
package com.norvanix.rtcp.feedback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class ApplicationLayerMessage
	extends PayloadFeedbackMessage {

	private byte[] rawData;
	private int exp;
	private int mantissa;
	private List<Long> ssrcList = new ArrayList<Long>();

	private final static int REMB_MAGIC = ('R' << 24) + ('E' << 16) + ('M' << 8) + 'B';

	private boolean isRemb = false;

	public ApplicationLayerMessage() {
		fmt = 15;
		rawData = new byte[12]; // placeholder
	}

	public ApplicationLayerMessage(ChannelBuffer channelBuffer) {
		fmt = 15;

		int i = channelBuffer.readerIndex();
		rawData = new byte[channelBuffer.readableBytes()];
		channelBuffer.readBytes(rawData);

		// readBytes consumed everything, so the reader index is rewound to parse the same bytes
		// field by field.
		channelBuffer.readerIndex(i);
		if(channelBuffer.readInt() == REMB_MAGIC) {
			isRemb = true;
			i = channelBuffer.readerIndex();
			short numSsrc = (short)channelBuffer.readByte();
			exp = channelBuffer.readByte() >> 2;
			// Rewinds to the start of the packed word so the mantissa can be taken from its low 18
			// bits.
			channelBuffer.readerIndex(i);
			mantissa = channelBuffer.readInt() & (~0xfffc0000);
			for(int j=0;j<numSsrc;j++) {
				long ssrc = channelBuffer.readUnsignedInt();
				ssrcList.add(ssrc);
			}
		}
		else {
			LOG.warn("Unknown ApplicationLayerMessage!");
		}
	}

	public boolean isRemb() {
		return isRemb;
	}

	public long getBitrate() {
		return (long)mantissa * (long)Math.pow(2d, (double)exp);
	}

	public void setBitrate(long bitrate) {
		long reqExp = 0;
		for(long e=0;e<64;e++) {
			// Picks the smallest exponent whose 17-bit mantissa range covers the bitrate; e.g.
			// 1,000,000 needs e=3, giving mantissa 125000, and any low bits shifted out are lost.
			if(bitrate <= (0x1ffffl << e)) {
				reqExp = e;
				break;
			}
		}
		mantissa = (int)(bitrate >> reqExp);
		exp = (int)reqExp;
		isRemb = true;
	}

	public void setSingleSsrc(long ssrc) {
		ssrcList.clear();
		ssrcList.add(ssrc);
	}

	@Override
	protected ChannelBuffer buildPayload() {

		ChannelBuffer buffer;
		if(isRemb) {
			buffer = ChannelBuffers.dynamicBuffer(rawData.length);
			buffer.writeInt(REMB_MAGIC);

			buffer.writeInt(mantissa | (exp << 18) | (ssrcList.size() << 24));

			for(long ssrc: ssrcList) {
				buffer.writeInt((int)ssrc);
			}
		}
		else {
			buffer = ChannelBuffers.wrappedBuffer(rawData);
		}
		return buffer;
	}

	@Override
	public String toString() {
		return "ApplicationLayerMessage{" +
				"fci=" + Arrays.toString(rawData) +
				", expBR=" + exp +
				", mantissaBR=" + mantissa +
				", ssrcList=" + ssrcList +
				", isRemb=" + isRemb +
				'}';
	}

}
