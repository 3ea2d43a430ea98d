/*
 * Holds the reporter SSRC and the report blocks shared by both report kinds. encodeBody writes the
 * SSRC, then the encodeInfo bytes (none here; a subclass puts its sender info there), then each
 * block in list order. Subclasses read their own leading fields before calling decodeReports.
 */
package com.norvanix.rtp.packet;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Sender or receiver report: the SSRC of the reporter and up to 31 reception report blocks.
 */
public abstract class RtcpReport extends RtcpPacket {

    protected long ssrc;
    protected final List<ReceiverReport> reports = new ArrayList<ReceiverReport>();

    protected RtcpReport(Type type) {
        super(type);
    }

    public long getSsrc() {
        return ssrc;
    }

    public void setSsrc(long ssrc) {
        // Keeps only the low 32 bits so the value fits the unsigned wire field; -1 becomes
        // 4294967295.
        this.ssrc = ssrc & 0xffffffffL;
    }

    public long getSenderSsrc() {
        return ssrc;
    }

    public void setSenderSsrc(long ssrc) {
        setSsrc(ssrc);
    }

    public void addReport(ReceiverReport report) {
        reports.add(report);
    }

    public void addReportBlock(ReceiverReport report) {
        reports.add(report);
    }

    public void addReceptionReport(ReceiverReport report) {
        reports.add(report);
    }

    public List<ReceiverReport> getReports() {
        return reports;
    }

    public int getReportCount() {
        return reports.size();
    }

    @Override
    protected int getCount() {
        return reports.size();
    }

    /**
     * @return the part between the reporter SSRC and the report blocks (the sender info of a sender
     * report).
     */
    protected ChannelBuffer encodeInfo() {
        return ChannelBuffers.EMPTY_BUFFER;
    }

    @Override
    protected ChannelBuffer encodeBody() {
        ChannelBuffer info = encodeInfo();
        // Sized exactly: 4 bytes of SSRC, the info bytes and SIZE bytes per block, so empty info
        // with two blocks gives 4 + 2 × SIZE.
        ChannelBuffer body = ChannelBuffers.buffer(4 + info.readableBytes() + reports.size() * ReceiverReport.SIZE);
        body.writeInt((int) ssrc);
        body.writeBytes(info);
        for (ReceiverReport report : reports) {
            report.encode(body);
        }
        return body;
    }

    protected void decodeReports(ChannelBuffer body, int count) {
        // Stops after count blocks or once fewer than SIZE bytes remain, so a short body gives
        // fewer blocks rather than a partial one.
        for (int i = 0; i < count && body.readableBytes() >= ReceiverReport.SIZE; i++) {
            reports.add(ReceiverReport.decode(body));
        }
    }
}
