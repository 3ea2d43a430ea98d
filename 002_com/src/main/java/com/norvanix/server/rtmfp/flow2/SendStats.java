/*
 * Tallies send-side events for one flow and turns them into a report. Each on* hook bumps its own
 * counter, and onRaise, onWrite and onRejected also add one loss unit. approxLoss divides those
 * units by the fragment count to give a percentage. onFragment also acts as the clock: it keeps a
 * running peak of that percentage and appends it to a per-minute list.
 */
package com.norvanix.server.rtmfp.flow2;

import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.server.rtmfp.message.AckMessage;
import com.norvanix.server.rtmfp.message.InSessionRequest;
import com.norvanix.server.rtmfp.report.Report;
import com.norvanix.server.rtmfp.report.ReportFactory;

import java.util.ArrayList;
import java.util.List;

public class SendStats implements ReportFactory {
	private int fragments;
	private int acks;
	private int requiredByAck;
	private int raised;
	private int repeatedByAck;
	private int rejectedByBa;

	/**
	 * Numerator of approxLoss; each raise, write and rejection event adds one.
	 */
	private double lossUnits = 0;

	private long windowStart = 0;

	private List<String> lossMinutes = new ArrayList<String>();

	/**
	 * Only ever raised through Math.max, never cleared, so each minute sample is the peak since
	 * creation rather than the peak of that minute.
	 */
	private double maxApproxLoss;
	public SendStats() {
	}

	public void onFragment(SentFragment fragment) {
		fragments++;

		// Zero means no fragment has been seen yet, so the first fragment opens the first
		// one-minute window.
		if (windowStart == 0)
			windowStart = System.currentTimeMillis();

		maxApproxLoss = Math.max(maxApproxLoss, approxLoss());
		
		// one loss sample per minute
		if (System.currentTimeMillis() - windowStart > 60 * 1000) {
			windowStart = System.currentTimeMillis();
			lossMinutes.add(HexUtil.format(maxApproxLoss));
		}
	}

	public void onAck(AckMessage ack) {
		acks++;
		requiredByAck += ack.totalLostCount();
	}

	public void onRaise(int stage, int flowWriterId, byte[] data, int flowId) {
		raised++;
		lossUnits++;
	}

	public void onWrite(byte[] data, int stage, byte flags) {
		repeatedByAck++;
		lossUnits++;
	}

	public void onRejected(InSessionRequest sessionRequest) {
		rejectedByBa++;
		lossUnits++;
	}
	
	private double approxLoss() {
		if (fragments == 0)
			return 0;

		// Example: 3 loss units over 200 fragments gives 3 / 200 * 100 = 1.5. Loss events are
		// counted apart from fragments, so the result can pass 100.
		double approxLost = lossUnits / fragments * 100;

		return approxLost;
	}
	
	@Override
	public Report createReport(String reportName, String prefix) {
		Report report = new Report(reportName, prefix);
		report.addLine("fragments", fragments+"");
		report.addLine("ack_received", acks+"");
		report.addLine("required_by_ack", requiredByAck+"");
		report.addLine("raised", raised+"");
		report.addLine("repeated_by_ack", repeatedByAck+"");
		report.addLine("rejected_by_ba", rejectedByBa+"");

		report.addLine("approx_lost", HexUtil.format(approxLoss()));

		report.addLine("approx_lost_minutes", HexUtil.join(lossMinutes, " "));

		return report;
	}

	public boolean hasFragments() {
		return fragments != 0;
	}

}
