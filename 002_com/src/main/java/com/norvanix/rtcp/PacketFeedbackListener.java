package com.norvanix.rtcp;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpFeedback;
import com.norvanix.rtp.packet.RtpPacket;

/**
 * Receives the packets the pacer lets out, split by kind: RTP packets, single RTCP feedback packets
 * and compound RTCP packets.
 */
public interface PacketFeedbackListener {

    /**
     * notifies an RTP packet leaving the pacer
     * @param packet
     */
    void sendRtp(RtpPacket packet);

    /**
     * notification of a single RTCP feedback packet leaving the pacer
     * @param fb
     */
    void sendRtcpFeedback(RtcpFeedback fb);

    /**
     * notification of a compound RTCP packet leaving the pacer
     * @param packet
     */
    void sendCompound(RtcpCompound packet);
}
