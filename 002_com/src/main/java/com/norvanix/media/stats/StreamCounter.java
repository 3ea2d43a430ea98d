/*
 * Adds resource and RTCP callbacks to the video statistics. A loss report with a positive count
 * adds one NACK and the count to the lost total; each PLI adds one.
 */
package com.norvanix.media.stats;

import com.norvanix.media.ResourceListener;
import com.norvanix.rtcp.listener.RtcpListener;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;

public class StreamCounter extends VideoStats implements ResourceListener, RtcpListener {

	public StreamCounter(String streamName, String clientId) {
		super(streamName, clientId);
	}

	@Override
	@Deprecated
	public void handle(RtcpFeedbackType feedback) {
	}

	@Override
	public void recordLoss(int count) {
		// Counts of zero or below are ignored.
		if (count > 0) {
			nackCount++;
			lostCount += count;
		}
	}

	@Override
	public void recordPli() {
		pliCount++;
	}

}
