/*
 * Streams the AAC track of an MP4 either as RTP packets through nextPackets or as decoded,
 * fixed-duration audio chunks through decode. Both paths take samples from the inherited
 * SampleQueue and turn its elapsed milliseconds into absolute and RTP time. On the decode path the
 * depacketizer and repacketizer are rebuilt whenever the queue reports a new edit, so buffered
 * audio from before an edit boundary is dropped. getSdp advertises mpeg4-generic with the clock
 * rate, the channel count and the config string built in the constructor.
 */
package com.norvanix.media.agent.codec;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.mp4.container.AacConfig;
import com.norvanix.media.mp4.container.Mp4TrackSample;
import com.norvanix.media.mp4.container.Mp4Track;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.processing.AudioSamplesRepacketizer;
import com.norvanix.media.audio.encoder.AbstractAudioEncoder;
import com.norvanix.media.decoder.AudioPacketDecoder;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class AacAgent extends MediaAgent {

  private AudioSamplesRepacketizer splitter;
  private AudioPacketDecoder rtpDepacketizer;
  private boolean firstPacket = true;
  private MixerAgentFilter filter;

  public AacAgent(Mp4Track track, long ssrc, int payloadType) {
    super(track, ssrc, payloadType);

    AacConfig config = track.getAudioConfig();
    // Only the first two config bytes go into the SDP config string, as hex; bytes 0x12 0x10
    // become "1210". copyOf pads with zero if fewer bytes exist.
    this.config = HexUtil.toHexString(Arrays.copyOf(config.getConfigBytes(), 2));
    clockRate = config.getSamplingFrequency();
    channels = config.getChannelCount();
  }

  /**
   * The decode path reads this filter's output channel count in mixFrame.
   */
  public AacAgent(Mp4Track track, long ssrc, int payloadType, MixerAgentFilter filter) {
    this(track, ssrc, payloadType);
    this.filter = filter;
  }

  /**
   * Gives the decode path a fresh decoder and splitter; decode calls this each time the queue's
   * ready flag is taken.
   */
  private void initState() {
    rtpDepacketizer = new AudioPacketDecoder();

    splitter = new AudioSamplesRepacketizer();
    splitter.reset();
  }

  /**
   * Needs initState to have run first; decode checks for a non-null decoder before calling this.
   */
  public void release() {
    rtpDepacketizer.close();
    splitter.reset();
  }

  @Override
  public List<RtpPacket> nextPackets() {
    if (sampleQueue.hasPackets()) {
      Mp4TrackSample packet = sampleQueue.nextPacket();

      timeMillis = (long) Math.floor(sampleQueue.getElapsed());
      long time = toAbsoluteTime(timeMillis);
      timestamp = toRtpTimestamp(time);

      byte[] body = new byte[(int) packet.getSize()];
      packet.getByteBuffer().get(body);

      // A wrapped array starts with its writer index at capacity, so it is moved to 0 before
      // writing. The array is exactly body plus 4 bytes, so array() returns the whole payload.
      ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(new byte[body.length + 4]);
      buffer.writerIndex(0);
      // RFC 3640 AU header section: 16 bits of header, then the access unit size shifted left by 3
      // with a zero index. A 300-byte sample gives 300 << 3 = 2400.
      buffer.writeShort(16);
      buffer.writeShort(body.length << 3);
      buffer.writeBytes(body);

      RtpPacket rtpPacket = createPacket();
      rtpPacket.setAbsoluteTime(time);
      rtpPacket.setPayload(buffer.array());
      // Only the first packet this agent ever builds carries the marker; nothing here sets
      // firstPacket back to true.
      rtpPacket.setMarker(firstPacket);
      firstPacket = false;

      List<RtpPacket> packets = new ArrayList<>();
      packets.add(rtpPacket);

      packet.release();
      return packets;
    }

    return Collections.emptyList();
  }

  public List<AudioDataChunk> decode() {
    if (sampleQueue.hasPackets()) {
      Mp4TrackSample packet = sampleQueue.nextPacket();

      // takeReady is true after the queue enters an edit, including the one set up when the queue
      // was built. On a track with edits, the first decode call therefore initializes state.
      if (sampleQueue.takeReady()) {
        if (rtpDepacketizer != null) {
          release();
        }

        initState();
      }

      timeMillis = (long) Math.floor(sampleQueue.getElapsed());
      long time = toAbsoluteTime(timeMillis);
      timestamp = toRtpTimestamp(time);

      byte[] body = new byte[(int) packet.getSize()];
      packet.getByteBuffer().get(body);

      // The packet is discarded. The call only advances the sequence number and, if the timestamp
      // is rejected, resets it to 0.
      createPacket();

      firstPacket = false;

      packet.release();

      // A codec descriptor is built for each sample from the track's rate and channels, at 128000
      // bits per second.
      Codec codec = AACFactory.create(new AudioSettings((int) clockRate, channels, 128000));

      AudioDataChunk audioDataChunk = new AudioDataChunk(codec, body, timestamp, time);
      // depacketize gives null when the decoder yields no bytes. decode then returns null, whereas
      // an empty queue throws NoMediaException.
      audioDataChunk = depacketize(audioDataChunk);

      List<AudioDataChunk> audioDataChunks = null;
      if (audioDataChunk != null) {
        audioDataChunks = mixFrame(audioDataChunk);
      }

      return audioDataChunks;
    }
    throw new NoMediaException();
  }

  private AudioDataChunk depacketize(AudioDataChunk chunk) {
    byte[] bytes = rtpDepacketizer.decode(chunk);
    if (bytes != null && bytes.length > 0) {
      return new AudioDataChunk(chunk.codec, bytes, chunk.timecode, chunk.sync);
    }
    return null;
  }

  private List<AudioDataChunk> mixFrame(AudioDataChunk audioDataChunk) {
    List<AudioDataChunk> chunks = new ArrayList<>();

    Codec audioCodec = audioDataChunk.codec.clone();

    byte[] data = audioDataChunk.data.array();
    // Downmixing happens only when the filter wants 1 output channel and the codec is stereo. The
    // codec clone has its channel count changed, so the input chunk's codec is untouched.
    if (filter.getAudioMixerOutputChannels() == 1
        && audioCodec.getChannels() == 2) {
      // Downmixing stereo to mono
      data = downmixToMono(audioCodec, data);
    }
    // Setting output codec
    AudioDataChunk chunk = new AudioDataChunk(audioCodec, data, audioDataChunk.timecode, audioDataChunk.sync);
    // A frame whose length already matches the repacketizer's duration at this sample rate passes
    // through whole. Otherwise it is split, and leftover samples are held in the splitter for the
    // next call.
    if (AudioSamplesRepacketizer.matchesDuration(data, audioCodec.getSampleRate())) {
      chunks.add(chunk);
    } else {
      chunks = splitFrames(chunk, data);
    }
    return chunks;
  }

  private byte[] downmixToMono(Codec audioCodec, byte[] data) {
    byte[] result = AbstractAudioEncoder.stereoToMono(data);
    audioCodec.setChannels(1);
    return result;
  }

  private List<AudioDataChunk> splitFrames(AudioDataChunk chunk, byte[] data) {
    List<AudioDataChunk> chunks = new ArrayList<>();
    // The splitter takes timing from the first chunk after each initState; later chunks only push
    // data.
    if (!splitter.isInitialized()) {
      splitter.init(chunk.timecode, chunk.sync, chunk.codec.getSampleRate(), chunk.codec.getChannels());
    }
    splitter.push(data);
    // Each emitted frame is labelled with the sample count and timecode read just before its pull,
    // i.e. where that frame starts. These go into the chunk's timecode and sync slots.
    long originTs = splitter.getSampleCount();
    long timeDelta = splitter.getTimecode();
    byte[] frame = splitter.pull();
    while (frame != null) {
      chunks.add(new AudioDataChunk(chunk.codec, frame, originTs, timeDelta));
      originTs = splitter.getSampleCount();
      timeDelta = splitter.getTimecode();
      frame = splitter.pull();
    }
    return chunks;
  }


  @Override
  public String getSdp() {
    return "m=audio 0 RTP/AVP " + payloadType + "\r\n" +
        "a=rtpmap:" + payloadType + " mpeg4-generic/" + clockRate + "/" + channels + "\r\n" +
        "a=fmtp:" + payloadType + " config=" + config + "\r\n" +
        "a=sendonly\r\n";
  }
}
