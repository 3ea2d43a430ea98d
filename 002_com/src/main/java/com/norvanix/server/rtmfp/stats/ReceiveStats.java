/*
 * Gathers receive-side figures for incoming fragments. The record methods bump the total, lost,
 * unordered and released counters, and recordFragment also tracks the gap between arrivals and a
 * per-minute peak of buffered fragments. recordFragment is the only clock: its first call just
 * stamps the arrival and opens the first window, and later calls add to the gap figures.
 * createReport lays the counters and samples out as report lines.
 */
package com.norvanix.server.rtmfp.stats;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.server.rtmfp.report.Report;
import com.norvanix.server.rtmfp.report.ReportFactory;

import java.util.ArrayList;
import java.util.List;

public class ReceiveStats implements ReportFactory {
	private int total;

	private int lost;
	private int unordered;
	private int released;

	private long lastArrival = 0;

	private boolean started = false;
	private double sumDelta;
	private double deltaMax;
	private double deltaMean;

	private long maxBufferedInWindow;

	private List<Long> bufferMinutes = new ArrayList<Long>();

	private long windowStart;

	public ReceiveStats() {
	}

	public void recordFragment(PacketBuffer packet, int sequence, int stage, int pcId, long bufferedFragments) {
		total++;

		long now = System.currentTimeMillis();
		// Skipped on the first fragment, so gaps and buffer peaks are tracked only from the second
		// arrival on.
		if (lastArrival != 0) {
			long delta = now - lastArrival;
			sumDelta += delta;
			deltaMax = Math.max(deltaMax, delta);
			// The divisor includes the first fragment, which had no gap: arrivals at 0, 100 and
			// 300 ms give a sum of 300 and a mean of 100, not 150.
			deltaMean = sumDelta / total;

			maxBufferedInWindow = Math.max(maxBufferedInWindow, bufferedFragments);
			// one buffer sample per minute
			if (now - windowStart > 60 * 1000) {
				windowStart = System.currentTimeMillis();

				bufferMinutes.add(maxBufferedInWindow);

				// Cleared after each sample, so each list entry is the peak of its own window
				// only.
				maxBufferedInWindow = 0;
			}
		}

		lastArrival = now;

		if (!started) {
			started = true;
			windowStart = now;
		}
	}

	/**
	 * Gives a fraction, not a percentage: 5 lost of 200 is 0.025 before formatting. A zero total
	 * returns "0.0" without dividing.
	 */
	public String getLossRatio() {
		if (total == 0)
			return "0.0";
		return HexUtil.format((double) lost / total);
	}

	public int getTotal() {
		return total;
	}

	/**
	 * Truncated integer percentage: 3 lost of 200 gives 1. Needs at least one recorded fragment,
	 * since with a zero total the integer division throws ArithmeticException.
	 */
	public int getLostPercent() {
		return lost * 100 / total;
	}

	public int getLost() {
		return lost;
	}

	public int getUnordered() {
		return unordered;
	}

	public int getReleased() {
		return released;
	}

	public double getDeltaMax() {
		return deltaMax;
	}

	public void setDeltaMax(double deltaMax) {
		this.deltaMax = deltaMax;
	}

	public double getDeltaMean() {
		return deltaMean;
	}

	public void setDeltaMean(double deltaMean) {
		this.deltaMean = deltaMean;
	}

	/**
	 * The sequence number is ignored here and in the two methods below; only the count changes.
	 */
	public void recordLost(int sequenceNumber) {
		lost++;
	}

	public void recordUnordered(int sequenceNumber) {
		unordered++;
	}

	public void recordReleased(int sequenceNumber) {
		released++;
	}

	@Override
	public Report createReport(String reportName, String prefix) {
		Report r = new Report(reportName, prefix);
		r.setName("Flash to server fragments");

		r.addLine("total", total + "");
		r.addLine("lost", lost + "");
		r.addLine("unordered", unordered + "");
		r.addLine("released", released + "");
		r.addLine("delta_mean", HexUtil.format(deltaMean));
		r.addLine("delta_max", HexUtil.format(deltaMax));
		r.addLine("buffer_minutes", HexUtil.join(bufferMinutes, " "));

		return r;
	}
}
