package com.norvanix.media.mixer.audio;

import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.audio.encoder.AudioEncoderFactory;
import com.norvanix.media.audiomixer.AudioMixerBase;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.NumberUtils;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.MixerStage;
import com.norvanix.media.mixer.stream.AudioPacket;
import com.norvanix.media.mixer.stream.InputStream;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mixes multiple incoming audio streams into one and encodes it into RTP packets
 */
public class AudioMixer extends MixerStage<AudioPacket, AudioPacket> {

    private static final Logger LOG = LoggerFactory.getLogger("AudioMixer");

    /**
     * Frame size for audio mixer output
     */
    private int frameSize;

    /**
     * Output sample rate of the mixer
     */
    protected int sampleRate;

    private final RtpPacketizer streamOut;

    /**
     * Encoders per session, each one gets the mix without the session's own audio
     */
    private final HashMap<String, RtpPacketizer> buffers;

    private final MediaClient client;
    private final MixerConfig config;

    public AudioMixer(MediaClient client, Mixer mixer, int index, MixerClock clock, MixerConfig config) {
        super(mixer, clock);
        this.client = client;
        this.config = config;

        sampleRate = config.getAudioMixerOutputSampleRate(); //todo add config key to update output codec sample rate
        // Samples per 20 ms frame; for example 48000 Hz gives 960.
        frameSize = sampleRate * 20 / 1000;
        Codec outputCodec = AudioMixerBase.createOutputCodec(Codecs.create(null, true, CodecMode.STREAMING), config);
        streamOut = new RtpPacketizer(sampleRate, AudioEncoderFactory.createEncoder(client, outputCodec));
        buffers = new HashMap<>();
        // Holds the output payload type, used in the SDP built by getSdp.
        mixedCount = outputCodec.getPt();
    }

    public MixerConfig getConfig() {
        return config;
    }


    @Override
    public synchronized void addSession(String name) {
        RtpPacketizer buffer = buffers.get(name);
        if (buffer == null) {
            //todo check race condition
            AudioEncoder enc = AudioEncoderFactory.createEncoder(client, streamOut.encoder.getCodec());
            RtpPacketizer outputStream = new RtpPacketizer(sampleRate, enc);

            buffers.put(name, outputStream);
        }
    }

    @Override
    public synchronized void removeSession(String name) {
        RtpPacketizer packetizer = buffers.get(name);
        if (packetizer != null) {
            buffers.remove(name);
            // Removing the session also closes its encoder.
            packetizer.encoder.close();
        }
    }

    @Override
    public synchronized List<RtpPacket> mixSources(List<InputStream<AudioPacket, AudioPacket>> sources) {
        if (enabled) {
            //set current time at very first time
            if (currentTime == -1) {
                currentTime = clock.getTime();
            }
            return mixAndEncode(sources);
        }
        return Collections.emptyList();
    }

    @Override
    public synchronized Map<String, List<RtpPacket>> mixSources(List<InputStream<AudioPacket, AudioPacket>> sources, Set<String> sessions) {
        if (!enabled) {
            return Collections.emptyMap();
        }
        //set current time at very first time
        if (currentTime == -1) {
            currentTime = clock.getTime();
        }
        Map<String, List<RtpPacket>> out = new HashMap<>(sources.size());

        // Each source is polled once per tick; the same packets feed the root mix and every
        // per-session mix.
        List<AudioPacket> inputs = collectReady(sources);

        //increase mixer time here because multiple readers can read with same time
        currentTime += 20;
        //set current timestamp to packet timestamp for first packet in loop
        lastTime = ClockUtils.msToTicks(getTime(), sampleRate);

        //mix all audio for the root output
        byte[] data = mixExcept(inputs, "ROOT");
        out.put("ROOT", streamOut.encodeBytes(data, lastTime, getTime()));

        //todo the best idea is to mix here and pass mixed data to streamOut
        //todo it will give better resources using on high frequencies
        for (AudioPacket in : inputs) {
            String name = in.name;
            // Sessions with input are removed from the set, which the caller passes in and which
            // is changed here.
            sessions.remove(name);

            byte[] mixed = mixExcept(inputs, name);

            RtpPacketizer stream = buffers.get(name);
            // Inputs with no registered packetizer are mixed but produce no output.
            if (stream == null) {
                continue;
            }
            out.put(name, stream.encodeBytes(mixed, lastTime, getTime()));
        }
        //sessions without audio data of their own still get the mix
        for (String name : sessions) {
            byte[] mixed = mixExcept(inputs, name);

            RtpPacketizer stream = buffers.get(name);
            if (stream == null) {
                continue;
            }
            out.put(name, stream.encodeBytes(mixed, lastTime, getTime()));
        }

        return out;
    }

    private List<AudioPacket> collectReady(List<InputStream<AudioPacket, AudioPacket>> sources) {
        List<AudioPacket> out = new ArrayList<>(sources.size());
        for (InputStream<AudioPacket, AudioPacket> input : sources) {
            //do not mix if started data in future
            if (input.isPolled() || input.getFirstTime() <= currentTime) {
                AudioPacket data = input.poll();
                if (data != null && !ArrayUtils.isEmpty(data.data)) {
                    out.add(data);
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Data empty " + input.getName());
                    }
                }
            }
        }
        return out;
    }

    /**
     * Sums every input except the one named; the name "ROOT" excludes nothing unless an input uses
     * that name.
     */
    private byte[] mixExcept(List<AudioPacket> inputs, String name) {
        float[] streamMix = new float[frameSize];
        if (inputs.size() != 0) {

            for (AudioPacket p : inputs) {
                if (p.name.equals(name)) {
                    continue;
                }
                float[] in = NumberUtils.byteToFloat(p.data);
                // Loops over frameSize, so every input must decode to at least frameSize samples.
                for (int x = 0; x < streamMix.length; x++) {
                    streamMix[x] += in[x];
                }
            }
        }

        // With no inputs this encodes a silent frame.
        return NumberUtils.floatToByte(streamMix, streamMix.length);
    }

    /**
     * Mix raw audio data and encode mixer to single stream
     */
    private List<RtpPacket> mixAndEncode(List<InputStream<AudioPacket, AudioPacket>> sources) {
        float[] streamMix = new float[frameSize];

        for (InputStream<AudioPacket, AudioPacket> input : sources) {
            //do not mix if started data in future
            if (!input.isPolled() && input.getFirstTime() > currentTime) {
                continue;
            }
            AudioPacket polled = input.poll();
            byte[] d = polled != null ? polled.data : null;
            if (ArrayUtils.isEmpty(d)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Data empty " + input.getName());
                }
                continue;
            }
            float[] in = NumberUtils.byteToFloat(d);
            for (int x = 0; x < streamMix.length; x++) {
                streamMix[x] += in[x];
            }
        }

        if (LOG.isTraceEnabled()) {
            for (int i = 0; i < streamMix.length; i++) {
                LOG.trace("POS " + i + ":" + streamMix[i]);
            }
        }

        byte[] data = NumberUtils.floatToByte(streamMix, streamMix.length);

        //increase mixer time here to track current packet to mix
        currentTime += 20;
        //set current timestamp to packet timestamp for first packet in loop
        lastTime = ClockUtils.msToTicks(getTime(), sampleRate);
        List<RtpPacket> out = streamOut.encoder.encode(data, sampleRate, 1, lastTime, getTime());
        if (out != null) {
            for (RtpPacket packet : out) {
                packet.setPayloadType(mixedCount);
                // Uses its own counter, readyCount, not the packetizer's sequence.
                packet.setSequenceNumber(readyCount++ & 0xffff);

                long timeTicks = ClockUtils.msToTicks(packet.getSyncTime(), sampleRate);
                packet.setRtpTimestamp(timeTicks);
                if (streamOut.encoder.getCodec().getName().equals("mpeg4-generic")) {
                    AudioEncoder.addAuHeader(packet);
                }
            }
            return out;
        }

        return Collections.emptyList();
    }

    @Override
    public synchronized void mix() {
        if (enabled) {
            // Disables further mixing and closes all encoders once; later calls do nothing.
            enabled = false;

            streamOut.encoder.close();
            for (RtpPacketizer enc : buffers.values()) {
                enc.encoder.close();
            }
        }
    }

    @Override
    public long getLatency() {
        // this will be next packet time in miliseconds in mixer session. it should ahead clock time to compensate sdp playback
        return Math.round(currentTime + 20);
    }

    @Override
    public String getSdp() {
        Codec c = streamOut.encoder.getCodec();

        return "m=audio 0 RTP/AVP " + mixedCount + "\r\n" +
                "a=rtpmap:" + mixedCount + " " + c.getName() + "/" + c.getSampleRate() + "/" + c.getChannels() + "\r\n" +
                "a=sendonly\r\n";
    }

}
