/*
 * Streams the H.264 track of an MP4 as RTP packets or as decoded frames. Samples carry
 * length-prefixed NAL units, which AnnexBFrameBuilder assembles into RTP video frames using the
 * NAL length size from the track's AVC config. The first SPS and PPS, when both exist, become the
 * sprop-parameter-sets in the SDP. decodeFrame opens an FFDecoder on first use and reopens it
 * whenever the queue enters a new edit.
 */
package com.norvanix.media.agent.codec;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.mp4.container.Mp4TrackSample;
import com.norvanix.media.mp4.container.Mp4Track;
import com.norvanix.media.mp4.container.AvcConfig;
import com.norvanix.media.mp4.AnnexBFrameBuilder;
import com.norvanix.media.rtp.frame.payload.video.RtpVideoFrame;
import com.norvanix.media.frame.video.h264.AvcConfigUtils;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.utils.AVRational;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class H264Agent extends MediaAgent {

  private final AnnexBFrameBuilder depacketizer;
  private FFDecoder decoder;
  /**
   * This constant is used in the SDP whatever the track's SPS holds.
   */
  private String profileLevelId = "420e1f";

  public H264Agent(Mp4Track track, long ssrc, int payloadType) {
    super(track, ssrc, payloadType);

    depacketizer = new AnnexBFrameBuilder();

    AvcConfig videoConfig = track.getVideoConfig();

    // A lengthSizeMinusOne of 3 means each NAL unit is preceded by a 4-byte length.
    depacketizer.setNalLengthSize(videoConfig.getLengthSizeMinusOne() + 1);

    // config stays null unless both lists have an entry, and getSdp then leaves out
    // sprop-parameter-sets.
    if (!videoConfig.getSequenceParameterSets().isEmpty() && !videoConfig.getPictureParameterSets().isEmpty()) {
      this.config = AvcConfigUtils.buildSpropParameterSets(
              videoConfig.getSequenceParameterSets().get(0), videoConfig.getPictureParameterSets().get(0)
      );
    }

    // H.264 over RTP uses a 90 kHz clock (RFC 6184).
    clockRate = 90000;
  }

  private void openDecoder() {
    decoder = FFCodecFactory.createDecoder(new DecoderConfig(
        "H264",new AVRational(1, 90000), true
    ));
  }

  public void closeDecoder() {
    decoder.close();
  }

  @Override
  public List<RtpPacket> nextPackets() {
    if (sampleQueue.hasPackets()) {
      // baseTime is set once, by the first nextPackets call that has data. decodeFrame does not
      // set it, so its timestamps use baseTime 0 unless nextPackets ran earlier.
      if (baseTime == 0) {
        baseTime = System.currentTimeMillis();
      }

      Mp4TrackSample packet = sampleQueue.nextPacket();

      timeMillis = (long) Math.floor(sampleQueue.getElapsed());
      long time = toAbsoluteTime(timeMillis);
      timestamp = toRtpTimestamp(time);

      byte [] body = new byte[(int) packet.getSize()];
      packet.getByteBuffer().get(body);

      // The builder may return null while a frame is still incomplete. The sample is consumed and
      // released either way.
      RtpVideoFrame frame = depacketizer.build(body, timestamp, time);

      packet.release();

      if (frame != null) {
        // The result is kept to 16 bits: 65537 becomes 1.
        sequence = frame.assignSequenceNumbers(sequence) & 0xffff;
        // Each packet of the frame gets this agent's SSRC and payload type.
        List<RtpPacket> packets = new ArrayList<>(frame.getPackets());
        for (RtpPacket rtpPacket : packets) {
          rtpPacket.setSsrc(ssrc);
          rtpPacket.setPayloadType(payloadType);
        }
        return packets;
      } else {
        return Collections.emptyList();
      }
    } else {
      return Collections.emptyList();
    }
  }

  public DecoderResult decodeFrame() throws TranscoderException {
    if (sampleQueue.hasPackets()) {
      Mp4TrackSample rtpPacket = sampleQueue.nextPacket();

      // The decoder is opened on the first call and reopened when the queue enters a new edit, so
      // decoder state is not carried across edits.
      if (sampleQueue.takeReady() || decoder == null) {
        if (decoder != null) {
          closeDecoder();
        }

        openDecoder();
      }

      timeMillis = (long) Math.floor(sampleQueue.getElapsed());
      long time = toAbsoluteTime(timeMillis);
      timestamp = toRtpTimestamp(time);

      byte [] body = new byte[(int) rtpPacket.getSize()];
      rtpPacket.getByteBuffer().get(body);

      RtpVideoFrame frame = depacketizer.build(body, timestamp, time);

      rtpPacket.release();

      if (frame != null) {
        sequence = frame.assignSequenceNumbers(sequence) & 0xffff;
        return decoder.decode(
            frame.getData(true),
            frame.getTimestamp(),
            frame.getTime(),
            frame.getWidth(),
            frame.getHeight(),
            frame.getFrameType()
        );
      } else {
        // null means a sample was consumed without completing a frame; an empty queue throws
        // instead.
        return null;
      }
    } else {
      throw new NoMediaException();
    }
  }

  @Override
  public String getSdp() {
    String sdp;

    if (config != null) {
      sdp = "m=video 0 RTP/AVP " + payloadType + "\r\n" +
          "a=rtpmap:" + payloadType + " H264/90000\r\n" +
          "a=fmtp:" + payloadType + " profile-level-id=" + profileLevelId +
          ";packetization-mode=1;" + "sprop-parameter-sets" + "=" + config + "\r\n" +
          "a=sendonly\r\n";
    } else {
      sdp = "m=video 0 RTP/AVP " + payloadType + "\r\n" +
          "a=rtpmap:" + payloadType + " H264/90000\r\n" +
          "a=fmtp:" + payloadType + " profile-level-id=" + profileLevelId +
          ";packetization-mode=1\r\n" +
          "a=sendonly\r\n";
    }

    return sdp;
  }
}
