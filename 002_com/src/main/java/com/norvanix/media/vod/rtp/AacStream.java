/*
 * Turns the AAC samples of an MP4 track into RTP packets, one sample per packet, and describes
 * them in SDP. The constructor keeps the first two bytes of the track's audio config as a hex
 * config string, plus sampling rate and channel count. nextPackets pops a frame, times it from the
 * queue's running timeline plus the stream offset, converts that to RTP time and prefixes the
 * payload with an AU header.
 */
package com.norvanix.media.vod.rtp;

import com.norvanix.media.mp4.container.AacConfig;
import com.norvanix.media.mp4.container.Mp4Track;
import com.norvanix.media.mp4.container.Mp4TrackSample;
import com.norvanix.media.vod.track.FrameQueue;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class AacStream extends RtpStream {

    private boolean firstPacket = true;

    public AacStream(Mp4Track track, long ssrc, int payloadType) {
        super(new FrameQueue(track), ssrc, payloadType);
        final AacConfig info = track.getAudioConfig();
        // Only the first two bytes of the decoder config go into the SDP config parameter.
        this.config = HexUtil.toHex(Arrays.copyOf(info.getConfigBytes(), 2));
        this.clockRate = info.getSamplingFrequency();
        this.channels = info.getChannelCount();

    }

    @Override
    public List<RtpPacket> nextPackets() {
        if (frameQueue.hasMore()) {
            final Mp4TrackSample frame = frameQueue.next();
            // duration holds the queue timestamp after this frame, floored to whole ms;
            // RtpStream.load adds it to the offset before the next batch.
            duration = (long) Math.floor(frameQueue.getTimestampMs());
            final long absoluteTs = toAbsolute(duration);
            rtpTimestamp = toRtpTime(absoluteTs);
            final byte[] data = new byte[(int) frame.getSize()];
            frame.getByteBuffer().get(data);
            final ChannelBuffer sample = ChannelBuffers.wrappedBuffer(new byte[data.length + 4]);
            // The wrapped array starts with its writer index at capacity; resetting it to 0 lets
            // the writes fill it from the start.
            sample.writerIndex(0);
            // Four-byte prefix: a 16-bit AU-headers-length, then one header holding the 13-bit
            // size shifted over a 3-bit index of 0, matching sizelength=13 and indexlength=3 in
            // the SDP; a 200-byte frame gives 200<<3 = 1600.
            sample.writeShort(0x0010);
            sample.writeShort(data.length << 3);
            sample.writeBytes(data);
            final RtpPacket packet = createPacket();
            packet.setAbsoluteTime(absoluteTs);
            packet.setPayload(sample.array());
            // Each packet holds one complete access unit, so every packet carries the marker bit.
            packet.setMarker(true);
            firstPacket = false;

            List<RtpPacket> packets = new ArrayList<RtpPacket>();
            packets.add(packet);
            // The frame is released only after its bytes have been copied out.
            frame.release();
            return packets;
        }
        return Collections.emptyList();
    }

    @Override
    public String getSdp() {
        return "m=audio 0 RTP/AVP " + this.payloadType + "\r\n"
                + "a=rtpmap:" + this.payloadType + " " + "mpeg4-generic" + "/" + this.clockRate + "/" + this.channels + "\r\n"
                + "a=fmtp:" + this.payloadType + " streamtype=5; mode=AAC-hbr; sizelength=13; indexlength=3; indexdeltalength=3; config=" + config + "\r\n"
                + "a=sendonly\r\n";
    }

}
