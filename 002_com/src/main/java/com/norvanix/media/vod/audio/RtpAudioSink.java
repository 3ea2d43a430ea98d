package com.norvanix.media.vod.audio;

import com.norvanix.media.rtp.RtpAudioStreamer;
import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.audio.encoder.AudioEncoderFactory;
import com.norvanix.media.session.AudioSession;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.util.List;

import org.slf4j.Logger;

/**
 * Encodes PCM and injects the packets into the session's RTP sender, muting the sender's own audio
 * while playing.
 */
public class RtpAudioSink implements AudioSink {
    private static final String LOGGER_NAME = "RtpAudioSink";
    private final RtpAudioStreamer rtpSender;
    private Logger LOG;
    private AudioEncoder encoder;
    private boolean injecting = true;
    private long lastTimestamp = 0;

    public RtpAudioSink(MediaClient client, AudioSession session) {
        this.rtpSender = session.getSender();
        this.LOG = client.getWCSClient().getLogger(LOGGER_NAME);
        int length = Settings.ENCODER_BUFFER_LENGTH_SEC.getValue().intValue();
        this.encoder = AudioEncoderFactory.createEncoder(client, session.getStreamerCodec(), length);
    }

    @Override
    public synchronized void write(byte[] samples, int rate) {
        if (injecting) {
            // Samples are always encoded as one channel.
            List<RtpPacket> packets = encoder.encode(samples, rate, 1, 0L, lastTimestamp);
            if (packets != null) {
                for (RtpPacket packet : packets) {
                    // The duration is the timestamp step from the previous packet. A zero step
                    // counts as 20 and moves the next base 20 ahead.
                    int duration = (int) (packet.getTimestamp() - lastTimestamp);
                    lastTimestamp = packet.getTimestamp();
                    if (duration == 0) {
                        duration = 20;
                        lastTimestamp = packet.getTimestamp() + duration;
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Inject packet " + packet + " duration " + duration);
                    }
                    rtpSender.injectPacket(packet, duration);
                }
            }
        }
    }

    @Override
    public synchronized void close() {
        if (injecting) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Stop");
            }
            // Once closed, later writes are ignored and the encoder is closed only once.
            injecting = false;
            this.encoder.close();
        }
    }

    @Override
    public boolean isSynced() {
        // The sink counts as synced once the sender has a last sequence number to continue from.
        return rtpSender.hasLastSequence();
    }

    @Override
    public void start() {
        // start mutes the sender and stop unmutes it, so the injected audio replaces the live
        // audio.
        rtpSender.setMuted(true);
    }

    @Override
    public void stop() {
        rtpSender.setMuted(false);
    }
}
