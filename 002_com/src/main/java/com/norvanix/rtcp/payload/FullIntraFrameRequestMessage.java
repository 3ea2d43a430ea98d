/*
 * Encodes and decodes a full intra frame request RTCP packet that carries only the sender SSRC.
 */
package com.norvanix.rtcp.payload;

import com.norvanix.rtp.packet.RtcpPacket;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

public class FullIntraFrameRequestMessage extends RtcpPacket {
  protected Long senderSsrc;

  public FullIntraFrameRequestMessage() {
    super(RtcpPacket.Type.FULL_INTRA_FRAME_REQUEST);
  }

  /**
   * Always an 8-byte packet. The length field is written as 1 and only the sender SSRC is carried.
   * senderSsrc must be set or this throws.
   */
  @Override
  public ChannelBuffer encode(int payloadOffset, int payloadLength) {
    // SSRC (4 байта)
    ChannelBuffer fir =
        new DynamicChannelBuffer(8);
    fir.writeByte((byte) (version.getValue() | fmt));
    fir.writeByte(type.getValue());
    // The RTCP length counts 32-bit words minus one: 8 bytes are 2 words, hence 1.
    fir.writeShort(1);
    // intValue keeps the low 32 bits, so SSRCs above 2^31 are written with the same bit pattern.
    fir.writeInt(senderSsrc.intValue());
    return fir;
  }

  /**
   * Reads only the sender SSRC from the buffer; fmt is kept so that encode writes it back into the
   * first byte.
   */
  public static FullIntraFrameRequestMessage parse(ChannelBuffer buffer, boolean padding, byte fmt, int length) {
    FullIntraFrameRequestMessage firMessage = new FullIntraFrameRequestMessage();
    firMessage.setFmt(fmt);
    firMessage.senderSsrc = buffer.readUnsignedInt();
    return firMessage;
  }

  /**
   * Unboxing throws NullPointerException if senderSsrc was never set.
   */
  public long getSenderSsrc() {
    return senderSsrc;
  }

  public void setSenderSsrc(Long senderSsrc) {
    this.senderSsrc = senderSsrc;
  }

  @Override
  public String toString() {
    return "FullIntraFrameRequestMessage{" +
        "senderSsrc=" + senderSsrc +
        '}';
  }
}
