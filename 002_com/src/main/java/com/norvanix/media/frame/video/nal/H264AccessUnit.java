package com.norvanix.media.frame.video.nal;

import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.depacketizer.StreamPlayer;
import com.norvanix.media.frame.timing.Frame;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.rtp.depacketizer.h264.nal.avc.AvcConfigParser;
import com.norvanix.media.frame.video.h264.H264RtpUtils;
import com.norvanix.media.frame.video.h264.NalUtils;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access unit derived from {@link Frame} that implements {@link StreamPlayer}. {@code
 * H264AccessUnit} consists of NAL units (one or more).
 */
public class H264AccessUnit extends Frame implements StreamPlayer {
  private static final String TAG2 = "H264AccessUnit";
  private static final Logger LOGGER = LoggerFactory.getLogger(TAG2);
  private Logger TAG;
  private List<NalUnit> nalUnits;
  /** Picture size from the codec config of a key frame, 0 until set. */
  private int width;
  private int height;

  public H264AccessUnit(MediaClient client) {
    init(client);
  }

  public H264AccessUnit(MediaClient client, long ts, long seq) {
    this(client);

    setTimestamp(ts);
    setSeqNumber(seq);
  }

  /**
   * The copy duplicates each NAL buffer, so the copy has its own reader indexes over the same
   * bytes.
   */
  public H264AccessUnit(H264AccessUnit a) {
    super(a);

    TAG = a.TAG;
    width = a.width;
    height = a.height;

    if (a.nalUnits != null) {
      nalUnits = new ArrayList<>(a.nalUnits.size());
      for (NalUnit u : a.nalUnits) {
        nalUnits.add(u.copy());
      }
    }
  }

  @Override
  public void init(MediaClient client) {
    TAG = client.getWCSClient().getLogger(TAG2);
  }

  /**
   * Gets NAL units that are build from {@link RtpPacket}s.
   *
   * @return NAL units.
   */
  public synchronized List<NalUnit> getNalUnits() {
    // NAL units are parsed lazily from the RTP packets on first access. On a parse error the list
    // stays null and parsing is tried again on the next call.
    if (nalUnits == null) {
      try {
        nalUnits = H264RtpUtils.depacketizeFrame(packets.values());
        header = NalUtils.determineFrameType(nalUnits);
      } catch (NalParseException e) {
        TAG.error("Failed to parse H264 bitstream, " + e.getMessage());
      }
    }
    return nalUnits;
  }

  /**
   * Sets NAL units.
   *
   * @param nalUnits NAL units to set.
   */
  public synchronized void setNalUnits(List<NalUnit> nalUnits) {
    // A list that is already set is kept; later calls are ignored, and their sizes are not added.
    if (this.nalUnits == null) {
      this.nalUnits = nalUnits;
      for (NalUnit nal : nalUnits) {
        frameSize += nal.getSize();
      }
      this.header = NalUtils.determineFrameType(nalUnits);
    }
  }

  /**
   * Appends a NAL unit to the existing list of NAL units.
   *
   * @param unit NAL unit to append.
   */
  public synchronized void setHeader(NalUnit unit) {
    // Once RTP packets exist, adding a NAL would put the packets and NAL list out of sync.
    if (isPacketized()) {
      throw new UnsupportedOperationException("Can't add nal, frame already packetized");
    }

    if (nalUnits == null) {
      nalUnits = new ArrayList<NalUnit>();
    }

    nalUnits.add(unit);
    this.header = NalUtils.determineFrameType(nalUnits);
    frameSize += unit.getSize();
  }

  @Override
  public byte[] getPayload(boolean reset) {
    // The flag chooses the output format: true gives Annex B start codes, false gives
    // length-prefixed NAL units.
    if (reset) {
      return NalUtils.toAnnexB(getNalUnits());
    } else {
      return NalUtils.toLengthPrefixed(getNalUnits());
    }
  }

  /**
   * Fill frame with NAL units.
   *
   * @param nalUnitArrays NAL units
   * @param ts packet timestamp
   * @param keyFrame is key frame
   */
  public void fillFromNalus(byte[][] nalUnitArrays, long ts, boolean keyFrame) {
    // Units that already exist are never replaced; the call is logged and ignored.
    if (nalUnits != null) {
      TAG.error("Can't fill frame with nalus if frame already has them");
      return;
    }

    nalUnits = NalUtils.fromNalus(nalUnitArrays, keyFrame);
    this.timestamp = ts;
    this.header = NalUtils.determineFrameType(nalUnits);
  }

  public AvcConfigParser getCodecConfig() {
    try {
      return NalUtils.parseCodecConfig(getNalUnits());
    } catch (NalParseException e) {
      TAG.error("Failed to get codec config, " + e.getMessage());
      return null;
    }
  }

  /**
   * Get codec config from key frame.
   *
   * @return codec config bitstream
   */
  public byte[] getKeyFrameConfig() {
    if (FrameType.videoFrameKey.equals(header)) {
      try {
        return NalUtils.extractKeyFrameConfig(getNalUnits());
      } catch (NalParseException e) {
        TAG.error("Failed to get config, " + e.getMessage());
      }
    }
    return null;
  }

  /**
   * Get extradata to init decoder.
   *
   * @return extra data
   */
  public byte[] getExtradata() {
    if (FrameType.videoFrameKey.equals(header)) {
      try {
        return NalUtils.buildExtradata(getNalUnits());
      } catch (NalParseException e) {
        TAG.error("Can't generate extradata, " + e.getMessage());
      }
    }

    return null;
  }

  /**
   * The byte count of the frame: a frame built from NAL units (an RTMP publisher's AVCC frames)
   * has no RTP packets to count, so its NAL units are counted.
   */
  @Override
  public synchronized int getFlags() {
    if (isPacketized() || nalUnits == null) {
      return super.getFlags();
    }
    int size = 0;
    for (NalUnit nal : nalUnits) {
      size += nal.getSize();
    }
    return size;
  }

  /**
   * Checks is frame packetized to RTP.
   *
   * @return true if frame packetized.
   */
  public boolean isPacketized() {
    // True after computeLength has produced packets.
    return !packets.isEmpty();
  }

  @Override
  public int computeLength(int seq) {
    // Returns the next free sequence number. NAL units over the maximum payload size are split
    // into several packets, and each packet uses one number; a frame with one small NAL starting
    // at 10 returns 11.
    frameSize = 0;
    // insertPacket takes the frame's sequence number (its sync time in ms) from each packet, which
    // the packets made here do not carry: it is kept as it was
    final long syncTime = seqNumber;

    List<NalUnit> units = getNalUnits();
    for (NalUnit u : units) {
      boolean marker = units.lastIndexOf(u) == units.size() - 1;
      if (u.getBuffer().readableBytes() > VideoCodec.MAX_PAYLOAD_SIZE) {
        List<RtpPacket> packets = H264RtpUtils.packetizeNal(u, marker, getTimestamp(), seq, getClockRate());
        for (RtpPacket p : packets) {
          insertPacket(p, System.currentTimeMillis());
          // Reader indexes are reset so the payload can be read again later.
          p.getBuffer().resetReaderIndex();
          seq++;
        }
      } else {
        RtpPacket p = H264RtpUtils.createRtpPacket(marker, getTimestamp());

        p.setSeqNumber(seq);
        p.setPayload(u.getBuffer());
        p.setTimestamp(getTimestamp());
        p.setClockRate(getClockRate());
        insertPacket(p, System.currentTimeMillis());
        p.getBuffer().resetReaderIndex();
        seq++;
      }
    }
    seqNumber = syncTime;
    return seq;
  }

  /**
   * Composition time field of the FLV AVC video tag header (see NalUtils.packetize).
   */
  public int getFrameConfig() {
    return getCompositionTimeOffset();
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  @Override
  public String getCodecName() {
    StringBuilder str = new StringBuilder();
    List<NalUnit> units = getNalUnits();
    if (units == null) {
      return str.toString();
    }
    for (NalUnit unit : units) {
      str.append("H264:").append(unit.getType()).append("-").append(unit.getSliceType()).append("|");
    }
    return str.toString();
  }

  @Override
  public Frame clone() {
    return new H264AccessUnit(this);
  }

  @Override
  public void playStream(VideoSession stream) {
    if (TAG.isDebugEnabled()) {
      TAG.debug("Send H264 Access Unit to flash, ts " + getTimestamp());
    }
    try {
      // Timestamps are assumed to use the 90 kHz video clock; 90000 ticks give 1000 ms.
      long ts = ClockUtils.toMillis(getTimestamp(), 90000);
      for (byte[] rtpPacket : NalUtils.packetize(getNalUnits(), getHeader(), getFrameConfig())) {
        stream.getMediaClient().getWCSClient().playVideo(stream.getId(), new VideoCodec(),
                rtpPacket, false, ts, null, getSeqNumber());
      }
      stream.getMediaClient().getWCSClient().onVideoOrientation(stream.getId(), getFrameCount());
    } catch (Exception e) {
      TAG.error("Failed to send frame to flash ", e);
    }
  }
}
