/*
 * Encodes PCM chunks with the session's streamer codec and injects the resulting RTP packets into
 * the session's audio sender, giving each packet a duration taken from the timestamp step since
 * the previous one. write and close share one lock; after close the encoder is released and
 * further writes are ignored. start mutes the sender and stop unmutes it, and isSynced reports
 * whether the sender already has a last sequence.
 */
package com.norvanix.media.vod.audio;

import com.norvanix.media.rtp.RtpAudioStreamer;
import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.audio.encoder.AudioEncoderFactory;
import com.norvanix.media.session.AudioSession;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.util.List;

import org.slf4j.Logger;

public class RtpAudioSink implements AudioSink {
    private static final String LOGGER_NAME = "RtpAudioSink";
    private final RtpAudioStreamer rtpSender;
    private Logger LOG;
    private AudioEncoder encoder;
    /**
     * Cleared once by close; after that write does nothing and a second close does not close the
     * encoder again.
     */
    private boolean injecting = true;
    /**
     * RTP timestamp of the last injected packet, in codec clock units; starts at 0 and carries
     * over between write calls.
     */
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
            // The codec's sample rate is the RTP clock used to turn timestamps into ms.
            long clockRate = encoder.getCodec().getSampleRate();
            // Samples are always encoded as one channel, timed (ms) from the last packet's timestamp.
            List<RtpPacket> packets = encoder.encode(samples, rate, 1, 0L, ClockUtils.toMillis(lastTimestamp, clockRate));
            if (packets != null) {
                for (RtpPacket packet : packets) {
                    // The duration is the timestamp step from the previous packet in ms (an AAC
                    // frame steps 1024 samples). A zero step (the first packet, or a codec whose
                    // packets carry no timestamp) counts as 20.
                    int duration = (int) (ClockUtils.toMillis(packet.getTimestamp(), clockRate) - ClockUtils.toMillis(lastTimestamp, clockRate));
                    // Updated before the zero check so the next packet measures its step from this
                    // one.
                    lastTimestamp = packet.getTimestamp();
                    if (duration == 0) {
                        duration = 20;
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
            injecting = false;
            this.encoder.close();
        }
    }

    @Override
    public boolean isSynced() {
        return rtpSender.hasLastSequence();
    }

    @Override
    public void start() {
        rtpSender.setMuted(true);
    }

    @Override
    public void stop() {
        rtpSender.setMuted(false);
    }
}
