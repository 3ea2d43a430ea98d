/*
 * Turns the H.264 samples of an MP4 track into RTP packets and describes them in SDP. The
 * constructor sets the depacketizer's NAL length size from the track's AVC config and builds
 * sprop-parameter-sets from the first SPS and PPS when both exist. nextPackets pops a frame,
 * derives its RTP time on a 90 kHz clock anchored at the wall-clock time of the first call, hands
 * the bytes to the depacketizer and stamps the returned packets with this stream's SSRC and
 * payload type.
 */
package com.norvanix.media.vod.rtp;

import com.norvanix.media.mp4.Mp4Depacketizer;
import com.norvanix.media.mp4.container.AvcConfig;
import com.norvanix.media.mp4.container.Mp4Track;
import com.norvanix.media.mp4.container.Mp4TrackSample;
import com.norvanix.media.frame.video.h264.AvcConfigUtils;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.vod.track.FrameQueue;
import com.norvanix.rtp.packet.RtpPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class H264Stream extends RtpStream {

    private final Mp4Depacketizer depacketizer;
    /**
     * Fixed value advertised in SDP; it is not read from the track's SPS.
     */
    private String profileLevelId = "420e1f";

    public H264Stream(Mp4Track t, long ssrc, int payloadType) {
        super(new FrameQueue(t), ssrc, payloadType);
        this.depacketizer = new Mp4Depacketizer();
        final AvcConfig c = t.getVideoConfig();
        // The config stores the length-prefix size minus one, so a value of 3 means 4-byte NAL
        // length prefixes.
        this.depacketizer.setNalLengthSize(c.getLengthSizeMinusOne() + 1);
        if (!c.getSequenceParameterSets().isEmpty() && !c.getPictureParameterSets().isEmpty()) {
            this.config = AvcConfigUtils.buildSpropParameterSets(c.getSequenceParameterSets().get(0), c.getPictureParameterSets().get(0));
        }
        this.clockRate = 90000;
    }

    @Override
    public List<RtpPacket> nextPackets() {
        if (frameQueue.hasMore()) {
            // Anchors the RTP clock at wall time on the first packet; toRtpTime adds this only for
            // H.264 streams.
            if (startTimeMs == 0) {
                startTimeMs = System.currentTimeMillis();
            }
            final Mp4TrackSample frame = frameQueue.next();
            duration = (long) Math.floor(frameQueue.getTimestampMs());
            final long absoluteTs = toAbsolute(duration);
            rtpTimestamp = toRtpTime(absoluteTs);
            final byte[] data = new byte[(int) frame.getSize()];
            frame.getByteBuffer().get(data);
            final H264AccessUnit au = depacketizer.depacketize(data, rtpTimestamp, absoluteTs);
            frame.release();
            // A frame that yields no access unit is still consumed, and this call returns an empty
            // list.
            if (au != null) {
                // The value returned by computeLength becomes the next sequence, masked to 16 bits
                // so 65536 wraps to 0.
                sequence = au.computeLength(sequence) & 0xFFFF;
                List<RtpPacket> packets = new ArrayList<RtpPacket>(au.getPackets());
                for (RtpPacket packet : packets) {
                    // Packets from the depacketizer are given this stream's SSRC and payload type
                    // before being returned.
                    packet.setSsrc(ssrc);
                    packet.setPayloadType(payloadType);
                }
                return packets;
            }
        }
        return Collections.emptyList();
    }

    @Override
    public String getSdp() {
        // Without both an SPS and a PPS the fmtp line leaves out sprop-parameter-sets.
        if (config != null) {
            return "m=video 0 RTP/AVP " + this.payloadType + "\r\n"
                    + "a=rtpmap:" + this.payloadType + " " + "H264/90000" + "\r\n"
                    + "a=fmtp:" + this.payloadType + " profile-level-id=" + profileLevelId + ";" + "packetization-mode=1" + ";" + "sprop-parameter-sets" + "=" + config + "\r\n"
                    + "a=sendonly\r\n";
        } else {
            return "m=video 0 RTP/AVP " + this.payloadType + "\r\n"
                    + "a=rtpmap:" + this.payloadType + " " + "H264/90000" + "\r\n"
                    + "a=fmtp:" + this.payloadType + " profile-level-id=" + profileLevelId + ";" + "packetization-mode=1\r\n"
                    + "a=sendonly\r\n";
        }
    }
}
