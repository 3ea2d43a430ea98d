package com.norvanix.rtcp;

import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtcpReceiverReport;
import com.norvanix.rtp.packet.RtcpReport;
import com.norvanix.rtp.packet.RtcpSenderReport;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtcp.feedback.RtcpMessage;

/**
 * Overloads for each report type; Java picks one from the static type of the argument.
 * The session calls the overload of the packet's own type; the general overloads hand a packet
 * on to the overload of its type, and a sender report goes to a listener that does not take it
 * as the receiver report its blocks make.
 */
public interface RtcpPacketListener {
    void onRtcpPacket(CongestionListener rtpSession, RtcpSenderReport report);
    void onRtcpPacket(CongestionListener rtpSession, RtcpMessage report);

    default void onRtcpPacket(CongestionListener rtpSession, RtcpSenderReport2 report) {
        RtcpSenderReport blocks = new RtcpSenderReport();
        blocks.setSsrc(report.getSsrc());
        report.getReports().forEach(blocks::addReport);
        onRtcpPacket(rtpSession, blocks);
    }

    default void onRtcpPacket(CongestionListener rtpSession, RtcpReceiverReport report) {
        onRtcpPacket(rtpSession, (RtcpSenderReport) report);
    }

    default void onRtcpPacket(CongestionListener rtpSession, RtcpReport report) {
        if (report instanceof RtcpSenderReport2) {
            onRtcpPacket(rtpSession, (RtcpSenderReport2) report);
        } else if (report instanceof RtcpReceiverReport) {
            onRtcpPacket(rtpSession, (RtcpReceiverReport) report);
        } else if (report instanceof RtcpSenderReport) {
            onRtcpPacket(rtpSession, (RtcpSenderReport) report);
        }
    }

    default void onRtcpPacket(CongestionListener rtpSession, RtcpPacket packet) {
        if (packet instanceof RtcpMessage) {
            onRtcpPacket(rtpSession, (RtcpMessage) packet);
        } else if (packet instanceof RtcpReport) {
            onRtcpPacket(rtpSession, (RtcpReport) packet);
        }
    }
}
