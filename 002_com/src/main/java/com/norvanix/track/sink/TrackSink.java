/*
 * Per-track consumer of raw RTP packets or whole depacketized frames; CodecPacketSink feeds it
 * frames.
 */
package com.norvanix.track.sink;

import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.rtp.packet.RtpPacket;

public interface TrackSink {

    String getId();

    void setId(String id);

    void handlePacket(RtpPacket packet);

    void handleFrame(AbstractDepacketizer frame);

}
