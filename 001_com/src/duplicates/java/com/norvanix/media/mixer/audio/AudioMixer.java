package com.norvanix.media.mixer.audio;

import com.norvanix.media.codec.CodecList;
import com.norvanix.media.codec.CodecUsage;
import com.norvanix.media.codec.ICodec;
import com.norvanix.media.codec.NumberUtils;
import com.norvanix.media.mixer.AbstractMixer;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.stream.AudioFrame;
import com.norvanix.media.mixer.stream.MixStream;
import com.norvanix.media.rtp.encoder.audio.AudioEncoder;
import com.norvanix.media.rtp.encoder.audio.AudioEncoderFactory;
import com.norvanix.media.session.codec.CodecFactory;
import com.norvanix.media.utils.TimeUtils;
import com.norvanix.protocol.rtp.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mixes one 20 ms frame per stream by summing samples as floats. It produces either one shared mix
 * or, in MCU style, one mix per participant that leaves out that participant's own audio.
 */
public class AudioMixer extends AbstractMixer<AudioFrame, AudioFrame> {
    private static final Logger LOG = LoggerFactory.getLogger("AudioMixer");

    private static final double AUDIO_PACKET_INTERVAL = 20.0;

    private final MediaClient client;
    private final AudioPacketizer outputEncoder;
    private final HashMap<String, AudioPacketizer> encoders;

    protected int sampleRate;
    private int frameSize;

    private final MixerConfig config;

    /**
     * Creates a new instance of AudioMixer
     *
     * @param client    the media client used by the encoders
     * @param mixer     the Mixer on which the stream groups will be mixed
     * @param clock     the MixerClock from where mixer sync time is derived
     * @param config    mixer configuration
     */
    public AudioMixer(MediaClient client, Mixer mixer, MixerClock clock, MixerConfig config) {
        super(mixer, clock);
        this.client = client;
        this.config = config;

        // Set default values for Live audio mixer
        sampleRate = config.getAudioMixerOutputSampleRate();
        // The number of samples in one 20 ms frame, for example 48000 * 20 / 1000 = 960. Each
        // input frame is expected to hold at least this many samples.
        frameSize = sampleRate * 20 / 1000;  // * 20ms

        ICodec liveCodec = CodecFactory.findCodec(CodecList.getCodecs(null, true, CodecUsage.STREAMING), config);
        outputEncoder = new AudioPacketizer(sampleRate,
                AudioEncoderFactory.create(client, liveCodec));

        encoders = new HashMap<>();

        this.pt = liveCodec.getPt();
    }

    public MixerConfig getConfig() {
        return config;
    }

    /**
     * Per-stream packetizers reuse the live output codec and are mono. A second call for the same
     * name keeps the existing packetizer.
     */
    @Override
    public void createEncoder(String streamName) {
        AudioPacketizer existEncoder = encoders.get(streamName);
        if (existEncoder == null) {
            AudioEncoder encoder = AudioEncoderFactory.create(client, outputEncoder.encoder.getCodec());
            AudioPacketizer packetizer = new AudioPacketizer(sampleRate, encoder);
            encoders.put(streamName, packetizer);
        }
    }

    @Override
    public void closeEncoder(String streamName) {
        AudioPacketizer encoder = encoders.get(streamName);
        if (encoder != null) {
            encoders.remove(streamName);
            encoder.encoder.close();
        }
    }

    /**
     * Mixes all streams into a single live stream
     * @param mixStreams current (registered) mixer streams
     * @return encoded packets of the mix
     */
    @Override
    public synchronized List<RtpPacket> mix(List<MixStream<AudioFrame, AudioFrame>> mixStreams) {
        if (!running) return Collections.emptyList();

        if (syncTime == -1) {
            syncTime = clock.getTime();
        }

        return mixFrames(mixStreams);
    }

    /**
     * Mixes the streams MCU style: one mix per output stream
     * @param mixStreams current (registered) mixer streams
     * @param outputStreamNames updated stream names in case of changed stream list
     * @return collection (matched stream name, its packets)
     */
    @Override
    public synchronized Map<String, List<RtpPacket>> mixMCUStyle(List<MixStream<AudioFrame, AudioFrame>> mixStreams,
                                                                 Set<String> outputStreamNames) {

        // The result is keyed by output stream name, with "ROOT" holding the mix of all inputs.
        Map<String, List<RtpPacket>> mixFrameWithName = new HashMap(mixStreams.size());

        // read input data for current sync time
        List<AudioFrame> input = pollInputs(mixStreams);

        // increment mixer sync time
        this.syncTime += AUDIO_PACKET_INTERVAL;
        ts = TimeUtils.fromMillis(getSyncTime(), sampleRate);

        // create mix of all streams for the "ROOT" stream
        byte[] mixData = mixExcluding(input, "ROOT");

        // encode mix and put it to map
        mixFrameWithName.put("ROOT", outputEncoder.encodeBytes(mixData, ts, getSyncTime()));

        // create mixes (all streams exclude independent) for all active output streams
        for (AudioFrame frame : input) {
            String participationName = frame.streamId;
            // Names that already received a mix are removed here, so the later loop covers only
            // output streams with no input frame this round. The caller's set is changed by this.
            outputStreamNames.remove(participationName);

            // get next mix for output stream
            mixData = mixExcluding(input, participationName);

            // encode next mix
            AudioPacketizer encoder = encoders.get(participationName);
            // Streams without a per-stream encoder still take part in the other mixes but get no
            // output of their own.
            if (encoder != null)
                mixFrameWithName.put(participationName, encoder.encodeBytes(mixData, ts, getSyncTime()));
        }

        // create mixes for all remaining output stream(s)
        for (String participationName : outputStreamNames) {
            // get next mix for output stream
            mixData = mixExcluding(input, participationName);

            // encode next mix
            AudioPacketizer encoder = encoders.get(participationName);
            if (encoder != null)
                mixFrameWithName.put(participationName, encoder.encodeBytes(mixData, ts, getSyncTime()));
        }

        return mixFrameWithName;
    }

    /**
     * Polls one frame from every stream that takes part in the mix
     * @param mixStreams current mixer streams
     * @return non-empty frames
     */
    private List<AudioFrame> pollInputs(List<MixStream<AudioFrame, AudioFrame>> mixStreams) {

        List<AudioFrame> block = new ArrayList(mixStreams.size());
        for (MixStream stream : mixStreams) {
            // A stream is read if it takes part in the mix or its next data is already due at the
            // current sync time.
            if (stream.isParticipatedInMix() || stream.nextDataTime() <= syncTime) {
                AudioFrame frame = (AudioFrame) stream.poll();

                // Null or empty frames are skipped so that mixExcluding never reads missing data.
                if (frame == null || ArrayUtils.isEmpty(frame.data)) {
                    if (LOG.isDebugEnabled()) LOG.debug("Data empty " + stream.getId());
                } else {
                    block.add(frame);
                }
            }
        }

        return block;
    }

    /**
     * make mix all streams exclude one (output stream id)
     * @param input frames to mix
     * @param excludeStreamId id of the stream left out of the mix
     * @return mixed data
     */
    private byte[] mixExcluding(List<AudioFrame> input, String excludeStreamId) {
        // Summed float samples are not clamped here. Each input frame must decode to at least
        // frameSize floats, or the loop throws.
        float[] readMixBuffer = new float[frameSize];

        for (AudioFrame frame : input) {
            if (frame.streamId.equals(excludeStreamId)) continue;

            float[] inputFloats = NumberUtils.byteToFloat(frame.data);
            for (int i = 0; i < readMixBuffer.length; i++) {
                readMixBuffer[i] += inputFloats[i];
            }
        }

        return NumberUtils.floatToByte(readMixBuffer, readMixBuffer.length);
    }

    /**
     * The single-output path polls and sums the same way as pollInputs and mixExcluding. Here a
     * null frame from poll is skipped like an empty one.
     */
    private List<RtpPacket> mixFrames(List<MixStream<AudioFrame, AudioFrame>> mixStreams) {
        float[] readMixBuffer = new float[frameSize];

        for (MixStream stream : mixStreams) {
            if (stream.isParticipatedInMix() || stream.nextDataTime() <= syncTime) {
                AudioFrame frame = (AudioFrame) stream.poll();
                byte[] data = frame == null ? null : frame.data;
                if (ArrayUtils.isEmpty(data)) {
                    if (LOG.isDebugEnabled()) LOG.debug("Data empty " + stream.getId());
                    continue;
                }

                float[] inputFloats = NumberUtils.byteToFloat(data);

                for (int i = 0; i < readMixBuffer.length; i++) {
                    readMixBuffer[i] += inputFloats[i];
                }
            }
        }

        if (LOG.isTraceEnabled()) {
            for (int i = 0; i < readMixBuffer.length; i++) {
                LOG.trace("POS " + i + ":" + readMixBuffer[i]);
            }
        }
        byte[] data = NumberUtils.floatToByte(readMixBuffer, readMixBuffer.length);

        // The mixed frame is encoded at the new sync time, one 20 ms step ahead of the time used
        // for polling.
        this.syncTime += AUDIO_PACKET_INTERVAL;
        ts = TimeUtils.fromMillis(getSyncTime(), sampleRate);

        List<RtpPacket> list = outputEncoder.encoder.encode(data, sampleRate,
                1, ts, getSyncTime());
        if (list != null) {
            for (RtpPacket packet : list) {
                packet.setSsrc(1L);
                // This path numbers packets with the mixer's own sn counter, separate from
                // outputEncoder's sequence.
                packet.setSequenceNumber((sn++) & 0xffff);
                packet.setTimestamp(TimeUtils.fromMillis(packet.getSyncTime(), sampleRate));

                // mpeg4-generic (AAC) packets need an extra adjustment
                if (outputEncoder.encoder.getCodec().getName().equals("mpeg4-generic")) {
                    AudioEncoder.adjustAacPacket(packet);
                }
            }
        } else {
            return Collections.emptyList();
        }

        return list;
    }

    @Override
    public synchronized void close() {
        if (running) {
            running = false;
            outputEncoder.encoder.close();

            Iterator<AudioPacketizer> it = encoders.values().iterator();
            while (it.hasNext()) {
                AudioPacketizer encoder = it.next();
                encoder.encoder.close();
            }
        }
    }

    @Override
    public long getNextSyncTime() {
        // Returns the sync time rounded to whole milliseconds after one more 20 ms step.
        return Math.round(syncTime + AUDIO_PACKET_INTERVAL);
    }

    @Override
    public String getMediaDescription() {
        ICodec audioCodec = outputEncoder.encoder.getCodec();
        StringBuilder buffer = new StringBuilder();
        // Builds an SDP audio section for a send-only stream using the live codec's name, rate and
        // channels.
        buffer.append("m=audio 0 RTP/AVP ").append(pt).append("\r\n");
        buffer.append("a=rtpmap:").append(pt).append(" ");
        buffer.append(audioCodec.getName());
        buffer.append("/").append(audioCodec.getSampleRate());
        buffer.append("/").append(audioCodec.getChannels());
        buffer.append("\r\n");
        buffer.append("a").append("=sendonly").append("\r\n");
        return buffer.toString();
    }
}
