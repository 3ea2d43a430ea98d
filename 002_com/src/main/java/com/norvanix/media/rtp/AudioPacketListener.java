package com.norvanix.media.rtp;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.session.AudioSession;
import com.norvanix.media.sync.SessionSynchronizer;
import com.norvanix.media.sync.SynchronizationComponent;
import com.norvanix.rtcp.CongestionListener;
import com.norvanix.rtcp.RtcpPacketListener;
import com.norvanix.rtcp.RtpPacketListener;
import com.norvanix.rtcp.feedback.RtcpMessage;
import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtcpSenderReport;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.sdk.setting.Settings;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the RTP and RTCP packets of an audio session: each audio packet is routed, with the
 * codec of its payload type, to the media session; sender reports feed the audio/video
 * synchronization of the media session.
 */
public class AudioPacketListener implements RtpPacketListener, RtcpPacketListener {

    private static final Logger LOG = LoggerFactory.getLogger(AudioPacketListener.class);

    private final AudioSession audioSession;
    private volatile boolean released = false;
    /**
     * Set once, from whichever arrives first: the first RTP packet or the first sender report.
     * After that, other SSRCs do not rename the component.
     */
    private String syncStreamId;

    public AudioPacketListener(AudioSession audioSession) {
        this.audioSession = audioSession;
    }

    @Override
    public void onRtpPacket(CongestionListener rtpSession, RtpSsrcInfo source, RtpPacket packet) {
        // released is volatile, so a release() on another thread takes effect at the next packet.
        if (released || packet == null || audioSession.getMediaSession().isHolded()) {
            return;
        }
        Codec codec = audioSession.findCodec(packet.getPayloadType());
        if (codec == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No codec for payload type " + packet.getPayloadType() + " in audio session "
                        + audioSession.getId() + ", drop packet " + packet);
            }
            return;
        }
        // the payload type of the packet in, as the Flash handlers pass theirs: marks RTP activity
        audioSession.setAudioCodecByPt(packet.getPayloadType());
        // The sync time (ms) from the RTP timestamp at the codec's clock, mapped by the session's
        // synchronizer (sender reports) as the video player's buffer maps video; wall time until
        // it is synchronized, counted as the reports count it (NTP, from 1900), so a player that
        // takes its base from an early packet keeps it when the reports' times begin.
        // as the video player: the stream's component is named once, by its first packet or report
        if (syncStreamId == null) {
            syncStreamId = "AUDIO-" + packet.getSsrc();
        }
        SynchronizationComponent sync = audioSession.getMediaSession().getSynchronization().getComponent(syncStreamId);
        // The clock rate is the codec's sample rate. At 8000 Hz, a timestamp step of 160 is 20 ms.
        sync.setClockRate(codec.getSampleRate());
        sync.applyTimestamp(packet);
        long syncTime = packet.getSyncTime() != -1 ? packet.getSyncTime() : System.currentTimeMillis() + SessionSynchronizer.NTP_TO_UNIX_MS;
        byte[] data = packet.getBytes();
        // mpeg4-generic (RFC 3640): the AU-headers-length (in bits) and the AU headers go before
        // the raw AAC frame the decoder takes
        if ("mpeg4-generic".equals(codec.getName()) && data.length >= 2) {
            // The first 16 bits give the AU-headers length in bits, rounded up to bytes. A value
            // of 16 skips 2 + 2 = 4 bytes. Math.min keeps the start inside the array when the
            // length claims more than is there.
            data = Arrays.copyOfRange(data, Math.min(data.length, 2 + ((((data[0] & 0xff) << 8) | (data[1] & 0xff)) + 7) / 8), data.length);
        }
        // As the video player does: the secondary client (a SIP call republished to RTMP or
        // published as a stream) gets the packet too; with single-route-only, it alone does.
        StreamingMediaClient secondary = audioSession.getMediaSession().getSecondaryMediaClient();
        if (secondary != null) {
            secondary.playAudio(audioSession.getId(), codec, data, packet.getTimestamp(), syncTime);
            // The setting is read for every packet, so a change applies from the next packet on.
            if (Settings.SIP_SINGLE_ROUTE_ONLY.getValue()) {
                return;
            }
        }
        audioSession.getMediaSession().routeIncomingAudio(audioSession, codec, data,
                packet.getTimestamp(), syncTime);
    }

    /**
     * The NTP time of the report, in the same form the video player uses, anchors the RTP
     * timestamps of this audio stream for synchronization.
     */
    @Override
    public void onRtcpPacket(CongestionListener rtpSession, RtcpSenderReport2 report) {
        if (released) {
            return;
        }
        if (syncStreamId == null) {
            syncStreamId = "AUDIO-" + report.getSsrc();
        }
        // This is seconds times 1000 plus the fraction value. For example, 100 s with a fraction
        // of 250 gives 100250.
        long ntpMs = report.getNtpSeconds() * 1000 + report.getNtpFraction();
        // Uses the same component id as onRtpPacket, so the report anchors that packet path.
        audioSession.getMediaSession().getSynchronization().update(syncStreamId, ntpMs, report.getRtpTimestamp());
    }

    @Override
    public void onRtcpPacket(CongestionListener rtpSession, RtcpSenderReport report) {
        if (LOG.isDebugEnabled()) LOG.debug("Sender report on audio session " + audioSession.getId() + ": " + report);
    }

    @Override
    public void onRtcpPacket(CongestionListener rtpSession, RtcpMessage message) {
        if (LOG.isDebugEnabled()) LOG.debug("RTCP feedback on audio session " + audioSession.getId() + ": " + message);
    }

    @Override
    public void onRtcpPacket(CongestionListener rtpSession, RtcpPacket packet) {
        if (LOG.isDebugEnabled()) LOG.debug("RTCP packet on audio session " + audioSession.getId() + ": " + packet);
    }

    /**
     * Stops routing: packets that still arrive after the session stopped are dropped.
     */
    public void release() {
        // Only sets the flag. Nothing is closed, and a packet already past the check is still
        // routed.
        released = true;
    }
}
