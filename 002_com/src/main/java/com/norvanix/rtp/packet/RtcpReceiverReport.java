package com.norvanix.rtp.packet;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * A receiver report as read from the wire; the values of its first report block are at hand
 * through the getters below.
 */
public class RtcpReceiverReport extends RtcpSenderReport {

    static RtcpReceiverReport decode(ChannelBuffer body, int count) {
        RtcpReceiverReport report = new RtcpReceiverReport();
        // An RR body starts directly with the reporter SSRC and has no sender info.
        report.ssrc = body.readUnsignedInt();
        report.decodeReports(body, count);
        return report;
    }

    private ReceiverReport first() {
        // With no report blocks, an empty ReceiverReport is used, so the getters give 0 instead of
        // failing.
        return reports.isEmpty() ? new ReceiverReport() : reports.get(0);
    }

    /**
     * @return SSRC of the source the first report block is about.
     */
    public long getSourceSsrc() {
        return first().getSsrc();
    }

    /**
     * @return LSR of the first report block.
     */
    public long getLastSrSeconds() {
        return first().getLastSr();
    }

    /**
     * @return DLSR of the first report block.
     */
    public long getDelay() {
        return first().getDelaySinceLastSr();
    }
}
