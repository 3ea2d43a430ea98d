package com.norvanix.rtcp;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpReport;
import com.norvanix.rtp.packet.RtpPacket;

/**
 * Receives feedback for media and RTCP traffic, split by source: RTP packets, reports from
 * participants playing the stream, and compound RTCP from participants broadcasting it.
 */
public interface PacketFeedbackListener {

    /**
     * notifies received packet
     * @param packet
     */
    void onEvent(RtpPacket packet);

    /**
     * notification of RTCP report received from stream playback participant
     * @param fb
     */
    void onEvent(RtcpReport fb);

    /**
     * notification of RTCP data received from stream broadcasting participant
     * @param packet
     */
    void onEvent(RtcpCompound packet);
}
