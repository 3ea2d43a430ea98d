package com.norvanix.rtp.packet.feedback;

import com.norvanix.rtp.packet.RtcpSenderReport;

/**
 * Asks the RTP session to send its receiver report now instead of waiting for the next RTCP
 * interval. Handed to the session like any RTCP packet; it carries the local SSRC and no report
 * blocks.
 */
public class ReceiverReportRequest extends RtcpSenderReport {
}
