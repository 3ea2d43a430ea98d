/*
 * Produces a mix-minus stream for each session. On every 20 ms pass it sums all due frames into a
 * root mix and encodes that under the "ROOT" key. Each session that sent a frame gets the root
 * minus its own samples, encoded with that session's own packetizer. Sessions that have a
 * packetizer but sent no frame get copies of the root packets made through their own packetizer.
 * Packetizers are created by addSession and closed by removeSession or mix(), all under the shared
 * lock.
 */
package com.norvanix.media.audiomixer;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.audio.encoder.AudioEncoderFactory;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.audio.RtpPacketizer;
import com.norvanix.media.mixer.stream.InputStream;
import com.norvanix.media.mixerimpl.session.AudioFrame;
import com.norvanix.media.mixerimpl.session.ByteAudioFrame;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelAudioMixer extends AudioMixerBase {
    private final static Logger LOG3 = LoggerFactory.getLogger(ChannelAudioMixer.class);
    /**
     * Session id to that session's own packetizer and encoder; only ids registered through
     * addSession receive per-session output.
     */
    private final HashMap<String, RtpPacketizer> channelMixers;
    private final MixerConfig config;

    public ChannelAudioMixer(MediaClient client, Mixer parent, int sampleRate, MixerClock clock, MixerConfig config) {
        super(client, parent, sampleRate, clock, config);
        this.config = config;
        this.channelMixers = new HashMap<String, RtpPacketizer>();
    }

    public MixerConfig getConfig() {
        return config;
    }

    @Override
    public List<RtpPacket> mixSources(List<InputStream<ByteAudioFrame, AudioFrame>> sources) {
        // This stage produces output only through the session-aware overload.
        return Collections.emptyList();
    }

    @Override
    public Map<String, List<RtpPacket>> mixSources(List<InputStream<ByteAudioFrame, AudioFrame>> sources, Set<String> sessions) {
        synchronized (lock) {
            Map<String, List<RtpPacket>> userDataMap = new HashMap<String, List<RtpPacket>>(sources.size());
            List<AudioFrame> buffers = collectBuffers(sources);
            // The clock is advanced before lastTime is derived, so the packets encoded below cover
            // the new frame.
            currentTime += 20;
            lastTime = ClockUtils.msToTicks(getTime(), outputSampleRate);
            float[] rootChannelSumData = sumSamples(buffers);
            List<RtpPacket> rootChannelEncodedPackets = encodeChannel(mixerChannel, rootChannelSumData);
            userDataMap.put("ROOT", rootChannelEncodedPackets);
            for (AudioFrame user : buffers) {
                String sessionId = user.streamId;
                // The caller's set is changed in place; afterwards it holds only sessions that
                // sent no frame. An id is removed even when it has no packetizer, so such a
                // session gets neither a mix-minus nor root copies.
                sessions.remove(sessionId); //remove from the list the id from which we have the buffer
                RtpPacketizer channelMixer = channelMixers.get(sessionId);
                if (channelMixer == null) {
                    continue;
                }
                float[] userSamples = user.samples;
                // The root array is cloned because it is reused for every session and for the root
                // copies below. Example: with frames A, B and C, session A receives B+C.
                float[] channelSumData = rootChannelSumData.clone();
                for (int i = 0; i < channelSumData.length; i++) {
                    // Each frame must hold at least frameSize samples; any extra samples are
                    // ignored.
                    channelSumData[i] -= userSamples[i];
                }
                List<RtpPacket> encodedPackets = encodeChannel(channelMixer, channelSumData);
                userDataMap.put(sessionId, encodedPackets);
            }
            // Only sessions without a frame this pass are left here; they hear everyone, so the
            // root packets are reused rather than re-encoded.
            for (String session : sessions) {
                RtpPacketizer channelMixer = channelMixers.get(session);
                if (channelMixer == null) {
                    continue;
                }
                //clone root channel rtp packets stream
                List<RtpPacket> clonedList = channelMixer.clonePackets(rootChannelEncodedPackets);
                userDataMap.put(session, clonedList);
            }
            return userDataMap;
        }
    }

    private float[] sumSamples(List<AudioFrame> buffers) {
        // Starts as silence, so a pass with no frames still encodes and sends a silent frame.
        float[] sumData = new float[frameSize];
        if (buffers.size() != 0) {
            for (AudioFrame user : buffers) {
                float[] data = user.samples;
                for (int i = 0; i < sumData.length; i++) {
                    sumData[i] += data[i];
                }
            }
        }
        return sumData;
    }

    @Override
    public void addSession(String id) {
        synchronized (lock) {
            RtpPacketizer channelMixer = channelMixers.get(id);
            if (channelMixer == null) {
                // Each session gets its own encoder with the root codec. Calling addSession again
                // for an existing id keeps the existing packetizer.
                AudioEncoder encoder = AudioEncoderFactory.createEncoder(client, mixerChannel.encoder.getCodec(), 0, opusFloatCoding);
                channelMixer = new RtpPacketizer(outputSampleRate, outputChannels, encoder);
                this.channelMixers.put(id, channelMixer);
            }
        }
    }

    @Override
    public void removeSession(String id) {
        synchronized (lock) {
            RtpPacketizer channelMixer = channelMixers.get(id);
            if (channelMixer != null) {
                // The entry is removed before its encoder is closed, so later passes no longer
                // find it.
                channelMixers.remove(id);
                channelMixer.encoder.close();
            }
        }
    }

    @Override
    public void mix() {
        synchronized (lock) {
            if (enabled) {
                // super.mix clears enabled and closes the root encoder; the re-entrant lock lets
                // it synchronize again. Entries stay in channelMixers after their encoders are
                // closed.
                super.mix();
                for (RtpPacketizer channelMixer : channelMixers.values()) {
                    channelMixer.encoder.close();
                }
            }
        }
    }

}
