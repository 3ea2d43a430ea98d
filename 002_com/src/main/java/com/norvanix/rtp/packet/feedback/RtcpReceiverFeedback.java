package com.norvanix.rtp.packet.feedback;

/**
 * The name the video player gives a {@link ReceiverReportRequest}: handed to the RTP session, it
 * makes the session send its receiver report now.
 */
public class RtcpReceiverFeedback extends ReceiverReportRequest {
}
