/*
 * Measures the timing of a packet stream from two clocks: the sender's timestamp and the local
 * wall-clock arrival time, both taken relative to the first packet. Each recordPacket call updates
 * a smoothed jitter estimate, inter-arrival deltas, threshold counters read from Publication,
 * per-minute maxima and optional table rows. The getters, buildTable, toString and createReport
 * only read this shared state. reset starts a new measurement window but keeps the first-packet
 * baselines, so relative times keep counting from the very first packet ever recorded.
 */
package com.norvanix.server.rtmfp.streams;

import com.norvanix.server.rtmfp.report.Report;
import com.norvanix.server.rtmfp.report.ReportFactory;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.ArrayList;
import java.util.List;

public class QualityOfService implements ReportFactory {
    private int droppedFrames;
    private double previousJitter = 0; // T
    /**
     * Relative arrival time (ms since the first packet's arrival) of the previous packet; reset
     * seeds it with the last arrival so the next delta still spans one gap.
     */
    private long previousArrived = 0L; // tl1
    /**
     * Relative sender timestamp of the previous packet.
     */
    private long previousTimestamp = 0L; // tt1
    private double minJitter = Double.MAX_VALUE;
    private double maxJitter = 0;
    private double sumJitter = 0;
    private int packetCount = 0;
    private int fragmentsCount = 0;
    private boolean firstPacketArrived = false;
    private long lastPacketArrived = 0;
    private long sumBytes = 0;
    private long sumDelta = 0L;
    private long deltaArrivedMax = 0;
    /**
     * Raw timestamp of the first packet, subtracted from every later timestamp.
     */
    private long tsDelta = 0;
    /**
     * Wall-clock millis of the first packet's arrival, subtracted from every later arrival.
     */
    private long arrivedDelta = 0;
    private long firstTimestamp = 0;
    /**
     * Relative timestamp of the most recent packet.
     */
    private long lastDelta = 0;
    private int jitterThresholdExceeded = 0;
    private int deltaThresholdExceeded = 0;
    private int maxJitterPacket = 0;
    private int maxDeltaPacket = 0;
    private long minuteStart;
    /**
     * Rows of {packet number, delta, jitter, bytes, relative arrival}, filled only while
     * Publication.printPublicationTables is set.
     */
    private List<Object[]> table = new ArrayList<Object[]>();
    private long minuteMaxJitter = 0L, minuteMaxDelta = 0L;
    /**
     * One entry per closed minute, holding that minute's largest rounded jitter or delta.
     */
    private List<Long> jitterMinutes = new ArrayList<Long>(), deltaMinutes = new ArrayList<Long>();

    public QualityOfService() {
    }

    public void reset() {
        previousJitter = 0L;
        // These two copies must run before lastPacketArrived is zeroed below, otherwise the next
        // delta would be measured from zero. Baselines, threshold counters, deltaArrivedMax,
        // droppedFrames and the minute lists are not cleared.
        previousArrived = lastPacketArrived;
        previousTimestamp = lastDelta;

        minJitter = Double.MAX_VALUE;
        maxJitter = 0L;
        sumJitter = 0;
        packetCount = 0;
        fragmentsCount = 0;
        lastPacketArrived = 0;
        sumBytes = 0;
        sumDelta = 0L;
        table.clear();
    }

    /**
     * tt - относительное время подачи кадра
     * <p/>
     * tl - относительное время прихода кадра
     * <p/>
     * jitter = |tl1 - tl2 - (tt1 - tt2)|, J = J + (|D(i-1,i)| - J) / 16
     */
    public void recordPacket(long timestamp, int fragments, int byteCount) {
        long now = System.currentTimeMillis();

        packetCount++;
        fragmentsCount += fragments;

        // The first packet fixes both baselines, so its tl1 and tt1 are 0 and its delta and jitter
        // are 0.
        if (!firstPacketArrived) {
            firstPacketArrived = true;
            tsDelta = timestamp;
            arrivedDelta = now;
            firstTimestamp = timestamp;

            minuteStart = System.currentTimeMillis();
        }

        long tl1 = relativeArrival(now);
        long tt1 = relativeTimestamp(timestamp);

        lastPacketArrived = tl1;

        // |tl1-tl2-(tt1-tt2)|
        long deltaArrived = tl1 - previousArrived;
        // Because the check uses equality, a tie moves maxDeltaPacket to the later packet; the
        // first packet, with delta 0, sets it to 1.
        deltaArrivedMax = Math.max(deltaArrivedMax, deltaArrived);
        if (deltaArrivedMax == deltaArrived) {
            maxDeltaPacket = packetCount;
        }
        // This equals the arrival gap minus the timestamp gap. For example, a packet arriving 45
        // ms after the previous one while its timestamp advanced 20 gives D = 25, and J rises from
        // 0 to 25/16 = 1.5625. The subtraction is done in double, so the smoothing is not
        // truncated.
        long absJitter = Math.abs(tl1 - tt1 - (previousArrived - previousTimestamp));
        // With J = 0 and D = 20 the step is 20/16 = 1.25.
        previousJitter = previousJitter + (absJitter - previousJitter) / 16;
        previousArrived = tl1;
        previousTimestamp = tt1;

        if (previousJitter >= Publication.jitterThreshold) {
            ++jitterThresholdExceeded;
        }

        if (deltaArrived >= Publication.deltaThreshold) {
            ++deltaThresholdExceeded;
        }

        // Zero readings, such as the first packet's, are skipped. If no nonzero reading ever
        // arrives, minJitter stays Double.MAX_VALUE.
        if (previousJitter != 0 && minJitter != 0) {
            minJitter = Math.min(previousJitter, minJitter);
        }
        maxJitter = Math.max(previousJitter, maxJitter);
        if (maxJitter == previousJitter) {
            maxJitterPacket = packetCount;
        }

        minuteMaxJitter = Math.max(minuteMaxJitter, Math.round(previousJitter));
        minuteMaxDelta = Math.max(minuteMaxDelta, deltaArrived);
        // A minute is closed only when a packet arrives more than 60000 ms after minuteStart, and
        // that packet counts toward the closed minute. Silent stretches add no entries, and the
        // last, partial minute is never added.
        if (System.currentTimeMillis() - minuteStart > 60000) {
            minuteStart = System.currentTimeMillis();
            jitterMinutes.add(minuteMaxJitter);
            deltaMinutes.add(minuteMaxDelta);
            minuteMaxJitter = 0;
            minuteMaxDelta = 0;
        }

        sumJitter += previousJitter;
        sumBytes += byteCount;
        sumDelta += deltaArrived;

        lastDelta = tt1;

        if (Publication.printPublicationTables) {
            table.add(new Object[]{packetCount, deltaArrived, previousJitter, byteCount, tl1});
        }
    }

    public void onDroppedFrame() {
        ++droppedFrames;
    }

    /**
     * Relative to start recording timestamp
     */
    private long relativeArrival(long arrived) {
        return arrived - arrivedDelta;
    }

    private long relativeTimestamp(long timestamp) {
        return timestamp - tsDelta;
    }

    public int getDroppedFrames() {
        return droppedFrames;
    }

    public double getPreviousJitter() {
        return previousJitter;
    }

    public long getPreviousArrived() {
        return previousArrived;
    }

    public long getPreviousTimestamp() {
        return previousTimestamp;
    }

    public double getMinJitter() {
        return minJitter;
    }

    public double getMeanJitter() {
        // Returns 0 before any packet instead of dividing by zero.
        if (packetCount == 0) {
            return 0;
        }
        return sumJitter / packetCount;
    }

    public double getMaxJitter() {
        return maxJitter;
    }

    public double getSumJitter() {
        return sumJitter;
    }

    public int getPacketCount() {
        return packetCount;
    }

    public int getFragmentsCount() {
        return fragmentsCount;
    }

    public boolean isFirstPacketArrived() {
        return firstPacketArrived;
    }

    public long getLastPacketArrived() {
        return lastPacketArrived;
    }

    public long getSumBytes() {
        return sumBytes;
    }

    public double getBandwidth() {
        // Bytes are turned into whole kilobits in long arithmetic, then divided by whole seconds.
        // For example, 180000 bytes become 1440 kbit, which over 60 s gives 24.0. Before a full
        // second has passed the divisor is 0.0, giving Infinity or NaN.
        return (sumBytes * 8 / 1000) / getDurationSeconds();
    }

    public String buildTable() {
        // Rows appear only if they were recorded while the print flag was set and no reset has run
        // since.
        StringBuffer sb = new StringBuffer();
        sb.append("num\tdelta\tjitter\tbytes\tts\n");

        for (Object[] it : table) {
            String num = it[0].toString();
            String delta = it[1].toString();
            String jitter = HexUtil.formatDouble(((Number) it[2]).doubleValue());
            String bytes = it[3].toString();
            String ts = it[4].toString();
            sb.append(String.format("%s\t%s\t%s\t%s\t%s\n", num, delta, jitter, bytes, ts));
        }
        return sb.toString();
    }

    public boolean hasPackets() {
        return packetCount != 0;
    }

    public Long getDeltaArrivedMax() {
        return deltaArrivedMax;
    }

    public double getDurationSeconds() {
        // Long division truncates to whole seconds, so 1999 ms gives 1.0.
        return lastPacketArrived / 1000;
    }

    public double getMeanDelta() {
        if (packetCount == 0) {
            return 0;
        }
        // Long division truncates before the conversion to double, so a sumDelta of 45 over 2
        // packets gives 22.0.
        return sumDelta / packetCount;
    }

    public long getStartTs() {
        // Returns the raw first timestamp, while getEndTs returns the last timestamp relative to
        // it.
        return firstTimestamp;
    }

    public long getEndTs() {
        return lastDelta;
    }

    public int getJitterThresholdExceeded() {
        return jitterThresholdExceeded;
    }

    public int getDeltaThresholdExceeded() {
        return deltaThresholdExceeded;
    }

    @Override
    public String toString() {
        return "QualityOfService{" +
                "droppedFrames=" + droppedFrames +
                ", previousJitter=" + previousJitter +
                ", previousArrived=" + previousArrived +
                ", previousTimestamp=" + previousTimestamp +
                ", minJitter=" + minJitter +
                ", maxJitter=" + maxJitter +
                ", sumJitter=" + sumJitter +
                ", meanJitter=" + (sumJitter / (packetCount != 0 ? packetCount : 0)) +
                ", packetCount=" + packetCount +
                ", fragmentsCount=" + fragmentsCount +
                ", firstPacketArrived=" + firstPacketArrived +
                ", lastPacketArrived=" + lastPacketArrived +
                ", sumBytes=" + sumBytes +
                ", deltaArrivedMax=" + deltaArrivedMax +
                ", tsDelta=" + tsDelta +
                ", arrivedDelta=" + arrivedDelta +
                ", table=\n" + buildTable() +
                '}';
    }

    @Override
    public Report createReport(String screenName, String publicationName) {
        // Duration, bandwidth and the means come from the current reset window. The threshold
        // counts, the maxima with their packet numbers and the minute lists span every packet
        // since creation.
        Report report = new Report(screenName, publicationName);
        report.addLine("packets", packetCount + "");
        report.addLine("bytes", sumBytes + "");
        report.addLine("bandwidth", HexUtil.formatDouble(getBandwidth()));
        report.addLine("mean_jitter", HexUtil.formatDouble(getMeanJitter()));
        report.addLine("max_jitter", HexUtil.formatDouble(getMaxJitter()) + String.format("(packet %s)", maxJitterPacket));
        report.addLine("delta_mean", HexUtil.formatDouble(getMeanDelta()));
        report.addLine("delta_max", getDeltaArrivedMax() + "" + String.format("(packet %s)", maxDeltaPacket));
        report.addLine("duration", HexUtil.formatDouble(getDurationSeconds()));
        report.addLine("start_ts", getStartTs() + "");
        report.addLine("end_ts", getEndTs() + "");
        report.addLine("jitter_thd", Publication.jitterThreshold + "");
        report.addLine("jitter_thd_ex", getJitterThresholdExceeded() + "");
        report.addLine("delta_thd", Publication.deltaThreshold + "");
        report.addLine("delta_thd_ex", getDeltaThresholdExceeded() + "");
        report.addLine("jitter_minutes", HexUtil.join(jitterMinutes, " "));
        report.addLine("delta_minutes", HexUtil.join(deltaMinutes, " "));

        return report;
    }
}
