/*
 * Base for per-track agents: it owns the SampleQueue built from the track, the RTP identifiers and
 * the timing state shared with subclasses. Subclasses take a sample and read the queue's elapsed
 * milliseconds into timeMillis. toAbsoluteTime then adds timeOffset, and toRtpTimestamp turns that
 * into clock ticks. queuePackets lets absolute time keep growing after the queue restarts its own
 * clock.
 */
package com.norvanix.media.agent.codec;

import com.norvanix.rtp.packet.MediaType;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.mp4.container.Mp4TrackEdit;
import com.norvanix.media.mp4.container.Mp4TrackSample;
import com.norvanix.media.mp4.container.Mp4Track;
import com.norvanix.media.agent.queue.SampleQueue;

import java.util.List;

public abstract class MediaAgent {

  protected SampleQueue sampleQueue;

  protected final long ssrc;
  protected final int payloadType;

  protected int sequence = 0;
  protected long timestamp = 0;
  protected long baseTime;
  protected long timeMillis = 0;
  protected long timeOffset = 0;

  protected int channels;
  protected long clockRate;

  protected String config;

  protected List<Mp4TrackEdit> samples;
  protected Mp4TrackEdit currentSample;

  public MediaAgent(Mp4Track track, long ssrc, int payloadType) {
    this.sampleQueue = new SampleQueue(track);
    this.ssrc = ssrc;
    this.payloadType = payloadType;
    this.samples = track.getEdits();
    // The queue has already skipped leading empty edits, so this can start above zero.
    this.timeMillis = (long) Math.floor(sampleQueue.getElapsed());
  }

  public void queuePackets(List<Mp4TrackSample> packets) {
    // If timeMillis is 5000, the offset grows by 5000. The queue's elapsed restarts, so a sample
    // 40 ms into the new batch maps to absolute time 5040.
    timeOffset += timeMillis;
    timeMillis = 0;

    sampleQueue.addPackets(packets);
  }

  public Mp4TrackEdit getCurrentSample() {
    return sampleQueue.getCurrentSample();
  }

  public abstract String getSdp();
  public abstract List<RtpPacket> nextPackets();

  public long getTimeMillis() {
    return timeMillis;
  }

  protected long toAbsoluteTime(long time) {
    return timeOffset + time;
  }

  protected long toRtpTimestamp(long time) {
    long rtpTimestamp;
    if (this instanceof H264Agent) {
      // For H.264, wall-clock baseTime is added before scaling: with baseTime 0, time 1000 and
      // clock 90000, the result is 90000. Multiplying before dividing keeps millisecond precision.
      rtpTimestamp = (baseTime + time) * clockRate / 1000;
    } else {
      // For AAC at 44100 Hz, time 1000 gives 44100.
      rtpTimestamp = time * clockRate / 1000 ;
    }

    return rtpTimestamp;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getConfig() {
    return config;
  }

  public List<Mp4TrackEdit> getSamples() {
    return samples;
  }

  protected RtpPacket createPacket() {
    RtpPacket rtpPacket = new RtpPacket();

    rtpPacket.setMediaType(MediaType.V2);
    rtpPacket.setSsrc(ssrc);
    rtpPacket.setPayloadType(payloadType);
    rtpPacket.setMarker(false);

    // The packet takes the current value and the field advances; it is not masked to 16 bits here.
    rtpPacket.setSequenceNumber(sequence++);

    try {
      rtpPacket.setTimestamp(timestamp);
    } catch (IllegalArgumentException e) {
      // reset timestamp if it is rejected
      timestamp = 0;
      // The field is also set to 0, so getTimestamp matches what the packet carries.
      rtpPacket.setTimestamp(timestamp);
    }

    return rtpPacket;
  }
}
