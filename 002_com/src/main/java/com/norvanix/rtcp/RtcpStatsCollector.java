/*
 * Keeps the receiver report blocks whose SSRC matches senderSsrc, keyed by local arrival time. It
 * checks each block's fraction lost against one computed from the previous block and writes debug
 * lines. logReports dumps the whole history, with loss, highest sequence, jitter and an RTT
 * derived from the last SR fields.
 */
package com.norvanix.rtcp;

import com.norvanix.rtp.packet.ReceiverReport;
import com.norvanix.rtp.packet.RtcpReport;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.sdk.client.MediaClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.net.ntp.TimeStamp;
import org.slf4j.Logger;

public class RtcpStatsCollector {

    private static final String LOGGER_NAME = "RtcpStats";
    private Logger logger;
    private long senderSsrc;
    /**
     * Keyed by wall-clock milliseconds, so two blocks arriving in the same millisecond keep only
     * the later one.
     */
    private TreeMap<Long, ReceiverReport> reportsByTime = new TreeMap<>();

    public RtcpStatsCollector(MediaClient client) {
        logger = client.getWCSClient().getLogger(LOGGER_NAME);
    }

    public void setSenderSsrc(long senderSsrc) {
        this.senderSsrc = senderSsrc;
    }

    public void onSenderReport(RtcpSenderReport2 report) {
    }

    /**
     * Only the newest stored block serves as the baseline, so the first matching block is stored
     * without a check.
     */
    public void onReceiverReport(RtcpReport report) {
        List<ReceiverReport> reports = report.getReports();
        if (reports != null) {
            for (ReceiverReport rr : reports) {
                if (rr.getSsrc() == senderSsrc) {
                    long time = System.currentTimeMillis();
                    if (reportsByTime.isEmpty()) {
                        reportsByTime.put(time, rr);
                    } else {
                        ReceiverReport prev = reportsByTime.lastEntry().getValue();
                        // calculate fraction lost
                        long lostPackets = rr.getCumulativeLost() - prev.getCumulativeLost();
                        long seqDelta = rr.getHighestSeq() - prev.getHighestSeq();
                        long calculatedFrl = 0;
                        if (lostPackets != 0 && seqDelta != 0) {
                            // Fixed point in 1/256 units; example: 5 more lost over 100 more
                            // sequence numbers gives 5/100*256 = 12.8, truncated to 12. A zero
                            // delta on either side leaves 0.
                            calculatedFrl = (long) ((double) lostPackets / seqDelta * 256.0);
                        }
                        if (calculatedFrl != rr.getFractionLost()) {
                            logger.debug("Rtcp report lost, calculated frl " + calculatedFrl + " report frl " + rr.getFractionLost());
                        }
                        reportsByTime.put(time, rr);
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug(formatReport(time, rr));
                    }
                }
            }
        }
    }

    public void logReports() {
        StringBuilder s = new StringBuilder();
        s.append("\n");
        for (Map.Entry<Long, ReceiverReport> e : reportsByTime.entrySet()) {
            s.append(formatReport(e.getKey(), e.getValue())).append("\n");
        }
        logger.info(s.toString());
    }

    private String formatReport(long time, ReceiverReport report) {
        if (report != null) {
            StringBuilder s = new StringBuilder();
            Date date = new Date(time);
            DateFormat formatter = new SimpleDateFormat("HH:mm:ss,SSS");
            s.append("Time: ").append(formatter.format(date));
            s.append(" loss: ");
            if (report.getFractionLost() != 0) {
                // Converts the 8-bit fraction; 64 prints 0.25.
                s.append(report.getFractionLost() / (double) (1 << 8));
            } else {
                s.append(0);
            }
            s.append("%");
            s.append(" pkt_loss_total: ").append(report.getCumulativeLost());
            long hSeq = report.getHighestSeq();
            int highSeqNumber = (int)(hSeq >> 16 & 0xFFFF);
            // The upper 16 bits count cycles and the lower 16 hold the sequence; example
            // 0x00010005 gives 1*65535 + 5 = 65540.
            s.append(" highest_seq: ").append(highSeqNumber * ((int) Math.pow(2, 16) - 1) + (int)(hSeq & 0xFFFF));
            s.append(" jitter_ts: ").append(report.getJitter());
            long rtt = 0;
            long lastSr = report.getLastSr();
            long delaySinceLastSr = report.getDelaySinceLastSr();
            if (lastSr != 0 && delaySinceLastSr != 0) {
                rtt = computeRttMillis(time, lastSr, delaySinceLastSr);
            }
            s.append(" rtt_ms: ").append(rtt);
            return s.toString();
        } else {
            return "";
        }
    }

    private long computeRttMillis(long systimeMs, long lastSr, long delaySinceLastSr) {
        // Takes the middle 32 bits of the 64-bit NTP time, the same 16.16 format as lastSr and
        // delaySinceLastSr, then computes RTT as now minus delay minus lastSr.
        long ntpTime = (TimeStamp.getNtpTime(systimeMs).ntpValue() >>> 16) & 0xFFFFFFFFL;
        return ntpToMillis(ntpTime) - ntpToMillis(delaySinceLastSr) - ntpToMillis(lastSr);
    }

    private long ntpToMillis(long lastSr) {
        // Upper 16 bits are seconds and lower 16 are 1/65536 fractions; example 0x00018000 gives
        // 1000 + 500 = 1500 ms.
        return ((lastSr >> 16) & 0xFFFF) * 1000 + Math.round(1000 * (double)(lastSr & 0xFFFF) / 65536);
    }
}
