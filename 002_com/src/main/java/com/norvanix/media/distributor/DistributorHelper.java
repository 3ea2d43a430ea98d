/*
 * Static helpers used by the video session groups. They build the RTP retransmission cache with
 * its size taken from settings, route H.264 access units to a session's HLS writer or AVCC relay,
 * and give a packet the next sequence number of a session's endpoint.
 */
package com.norvanix.media.distributor;

import com.norvanix.participant.Endpoint;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.depacketizer.StreamPlayer;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.session.VideoSession;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.util.PacketCache;

public class DistributorHelper {

    public static PacketCache<Integer, RtpPacket> createPacketCache() {
        Integer packetCacheSize = Settings.RTP_PACKET_CACHE_SIZE.getValue();
        // The configured size is passed for both constructor arguments.
        return new PacketCache<>(packetCacheSize, packetCacheSize);
    }

    public static void sendHls(VideoSession s, StreamPlayer sp) {
        // Any StreamPlayer that is not an H264AccessUnit is ignored by both sendHls and sendAvcc.
        if (sp instanceof H264AccessUnit) {
            H264AccessUnit au = (H264AccessUnit)sp;
            IFFHLSOutputWriter hlsOutputWriter = s.getMediaSession().getHlsOutputWriter(s.getProfile());
            // A task is queued only once the profile's writer exists and has started; frames that
            // arrive earlier are discarded.
            if (hlsOutputWriter != null && hlsOutputWriter.isStarted()) {
                hlsOutputWriter.addWriterTask(new VideoWriterTask(null, s.getCurrentCodec(), au));
            }
        }
    }

    public static void sendAvcc(VideoSession s, StreamPlayer sp) {
        if (sp instanceof H264AccessUnit) {
            H264AccessUnit au = (H264AccessUnit)sp;
            s.getAvccRelay().sendVideo(au);
        }
    }

    /**
     * Only the sequence number is changed; the timestamp is left as it is. Without an endpoint the
     * packet keeps the sequence number it was cloned with.
     */
    public static void applyRtpTimestamp(VideoSession s, RtpPacket packet) {
        Endpoint endpoint = s.getRtpSession().getEndpoint();
        if (endpoint != null) {
            packet.setSeqNumber(endpoint.getNextSeqNumber());
        }
    }

}
