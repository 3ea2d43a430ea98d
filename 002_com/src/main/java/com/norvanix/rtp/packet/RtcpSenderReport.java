package com.norvanix.rtp.packet;

/**
 * Receiver report (RFC 3550, 6.4.2, packet type 201): the report a participant sends when it sent
 * no RTP since the last report.
 */
public class RtcpSenderReport extends RtcpReport {

    public RtcpSenderReport() {
        // Packet type 201; this class adds no fields beyond the SSRC and report blocks it
        // inherits.
        super(Type.RECEIVER_REPORT);
    }

    @Override
    public String toString() {
        return "RtcpReceiverReport{ssrc=" + ssrc + ", reports=" + reports + "}";
    }
}
