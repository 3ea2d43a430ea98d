package com.norvanix.media.frame.video.nal;

import com.norvanix.media.utils.BitReader;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bitstream representing a single NAL unit.
 */
public class NalUnit {
  private static final Logger LOGGER = LoggerFactory.getLogger("NalUnit");
  /**
   * NAL unit payload with NAL header (NAL header included).
   */
  private ChannelBuffer buffer;
  private final int type;
  private SliceType sliceType;

  public NalUnit(ChannelBuffer buffer) {
    this.buffer = buffer;
    // Reading the header moves the reader index; it is reset at the end so the buffer keeps its
    // NAL header.
    this.type = buffer.readByte() & 0x1F;

    if (type == NalUnitType.NON_IDR_SLICE) {
      // At most 16 bytes are read after the header, which is taken as enough for the first two
      // Exp-Golomb fields of the slice header.
      byte[] sliceNalPayload = new byte[buffer.readableBytes() > 16 ? 16 : buffer.readableBytes()];
      buffer.readBytes(sliceNalPayload);
      this.sliceType = parseSliceType(sliceNalPayload);
    }

    buffer.resetReaderIndex();
  }

  /**
   * Used only by copy, which sets the buffer and slice type.
   */
  private NalUnit(int type) {
    this.type = type;
  }

  /**
   * Parses slice type from slice NAL unit bitstream.
   *
   * @param nalBitstream NAL unit bitstream
   * @return slice type
   */
  private static SliceType parseSliceType(byte[] nalBitstream) {
    BitReader reader = new BitReader(nalBitstream);

    reader.readExpGolomb(); // first_mb_in_slice

    int sliceType = reader.readExpGolomb();

    // Values 5 to 9 repeat 0 to 4 and mean that every slice in the picture has the same type; SP,
    // SI and unknown values give null.
    switch (sliceType) {
      case 0: case 5:
        return SliceType.P;
      case 1: case 6:
        return SliceType.B;
      case 2: case 7:
        return SliceType.I;
    }

    return null;
  }

  public void setPayload(byte[] payload) {
    this.buffer = ChannelBuffers.wrappedBuffer(payload);
    buffer.resetReaderIndex();
  }

  /**
   * Gets NAl unit payload data.
   *
   * @return NAL unit payload.
   */
  public ChannelBuffer getBuffer() {
    return buffer;
  }

  /**
   * Gets NAl unit payload data length.
   *
   * @return NAL unit payload length.
   */
  public int getSize() {
    return buffer.readableBytes();
  }

  public int getType() {
    return type;
  }

  public SliceType getSliceType() {
    return sliceType;
  }

  /**
   * The duplicate shares content with the original but has its own indexes.
   */
  public NalUnit copy() {
    NalUnit unit = new NalUnit(type);
    unit.buffer = buffer.duplicate();
    unit.sliceType = sliceType;
    return unit;
  }
}
