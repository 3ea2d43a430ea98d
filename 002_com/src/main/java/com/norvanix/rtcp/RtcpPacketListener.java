package com.norvanix.rtcp;

import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtcpSenderReport;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtcp.feedback.RtcpMessage;

/**
 * Overloads for each report type; Java picks one from the static type of the argument.
 */
public interface RtcpPacketListener {
    void onRtcpPacket(CongestionListener rtpSession, RtcpSenderReport report);
    void onRtcpPacket(CongestionListener rtpSession, RtcpMessage report);
    void onRtcpPacket(CongestionListener rtpSession, RtcpSenderReport2 report);
    void onRtcpPacket(CongestionListener rtpSession, RtcpPacket packet);
}
