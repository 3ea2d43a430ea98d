/*
 * TMMBN feedback carrying one target SSRC and a packed word with a 6-bit exponent at bit 26, a
 * 17-bit mantissa at bit 9 and a 9-bit overhead; the bitrate is the mantissa times two to the
 * exponent.
 */
package com.norvanix.rtcp.feedback;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class TmmbnMessage extends FeedbackMessage {
  private long exp;
  private long mantissa;
  private long overhead;
  private long targetSsrc;

  public TmmbnMessage() {
    fmt = 4;
  }

  public TmmbnMessage(ChannelBuffer data, int length) {
    // Reads one 8-byte entry per step; each step overwrites the fields, so the last entry's values
    // remain.
    for (int i = 0; i < length; i += 8) {
      targetSsrc = data.readUnsignedInt();
      long s = data.readUnsignedInt();
      exp = (s >> 26) & 0xff;
      mantissa = (s >> 9) & 131071;
      overhead = s & 511;
    }
    fmt = 4;
  }

  @Override
  protected ChannelBuffer buildPayload() {
    ChannelBuffer buffer = ChannelBuffers.buffer(8);
    long s = 0;
    // e.g. exp 3, mantissa 125000 and overhead 40 pack as (3<<26)|(125000<<9)|40, and getBitrate
    // then gives 1,000,000.
    s |= (exp << 26);
    s |= (mantissa << 9);
    s |= (overhead);

    buffer.writeInt((int) targetSsrc);
    buffer.writeInt((int) s);
    return buffer;
  }

  public long getExp() {
    return exp;
  }

  public void setExp(long exp) {
    this.exp = exp;
  }

  public long getMantissa() {
    return mantissa;
  }

  public void setMantissa(long mantissa) {
    this.mantissa = mantissa;
  }

  public long getOverhead() {
    return overhead;
  }

  public void setOverhead(long overhead) {
    this.overhead = overhead;
  }

  public long getBitrate() {
    return mantissa * (long) Math.pow(2d, (double) exp);
  }

  public void setBitrate(long bitrate) {
    long reqExp = 0;

    for (long e = 0; e < 64; e++) {
      // Takes the smallest exponent whose 17-bit mantissa range covers the bitrate, matching the
      // field width; overhead is left unchanged.
      if (bitrate <= (0x1ffffl << e)) {
        reqExp = e;
        break;
      }
    }

    mantissa = bitrate >> reqExp;
    exp = reqExp;
  }

  public long getTargetSsrc() {
    return targetSsrc;
  }

  public void setTargetSsrc(long targetSsrc) {
    this.targetSsrc = targetSsrc;
  }

  @Override
  public String toString() {
    return "TMMBNMessage{" +
        "exp=" + exp +
        ", mantissa=" + mantissa +
        ", overhead=" + overhead +
        ", targetSsrc=" + targetSsrc +
        '}' + super.toString();
  }
}
