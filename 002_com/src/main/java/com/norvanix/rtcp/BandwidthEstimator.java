package com.norvanix.rtcp;

import com.norvanix.participant.JitterBuffer;
import com.norvanix.rtp.util.Clock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * Holds estimated available bandwidth
 */
public class BandwidthEstimator {

    private static final int GATHER_TIME_MS = 2000;
    private static final double DECREASE_RATIO = 0.1;
    /**
     * Bounds, in bits per second, on each result of estimateBandwidth: 384,000 and 10,240,000.
     */
    private static final double MIN_BANDWIDTH = 384 * 1000.;
    private static final double MAX_BANDWIDTH = 10 * 1024 * 1000.;

    enum EstimatorState { GATHER, RUNNING, DECREASE, INCREASE, HOLD };

    private final List<SourceReport> reports = new ArrayList<>();
    private long lastSampleTime = 0;
    private double bandwidth = 0;
    private EstimatorState previousState;
    private EstimatorState state;
    private long stateTime;
    private final JitterBuffer statsSource;
    private Logger logger;
    private double prevLoss = 0, loss = 0;

    /**
     * BandwidthEstimator constructor
     * @param query JitterBuffer which provides source of media statistics
     * @param logger Logger which writes debugging information
     */
    public BandwidthEstimator(JitterBuffer query, Logger logger) {
        this.statsSource = query;
        this.logger = logger;
        state = EstimatorState.GATHER;
        stateTime = Clock.now();
    }

    /**
     * Update bandwidth information and estimated bandwidth statistics
     * @return true if estimation has changed in process of ths update
     */
    public boolean update() {

        // One sample is appended per call, so the time a state lasts depends on how often this is
        // called.
        reports.add(new SourceReport(statsSource));

        switch(state) {

            case GATHER:
                // gather information about network
                if (reportSpan()>= GATHER_TIME_MS) {
                    changeState(EstimatorState.RUNNING);
                }
                break;

            case RUNNING:
                /*
                 * After the first second in RUNNING state check for losses
                 * to decide whether to stay RUNNING or go to DECREASE
                 */
                if (isStateOlderThan(1000)) {
                    // Loss is the average over roughly the last 500 ms, counted only if at least
                    // 80% of those samples show loss.
                    if (!checkLoss(500)) {
                        // if no losses, try to increase bandwidth
                        if (isStateOlderThan(60000)) {
                            // Leaving RUNNING after 60 s without loss resets stateTime even at the
                            // maximum, which starts another 60 s wait.
                            if (bandwidth<MAX_BANDWIDTH) {
                                changeState(EstimatorState.INCREASE);
                            } else {
                                changeState(EstimatorState.RUNNING);
                            }
                        }
                    } else {
                        if (isLossIncreasing()) {
                            double newBandwidth = estimateBandwidth();
                            bandwidth = newBandwidth;
                            logger.info("Increasing loss in RUNNING state, before "+prevLoss+" current "+loss+" bw "+newBandwidth);
                            changeState(EstimatorState.DECREASE);
                            return true;
                        }
                    }
                }
                break;

            case DECREASE:
                if (isStateOlderThan(4000)) {
                    if (!checkLoss(1000)) {
                        logger.info("No loss in DECREASE state, move to hold state");
                        changeState(EstimatorState.HOLD); // no loss in decrease state, move to hold state
                    } else {
                        if (!isLossDecreasing()) {
                            // A 10% cut: 1,000,000 becomes 900,000. It repeats every 4 s while
                            // loss is not falling.
                            bandwidth -= bandwidth * DECREASE_RATIO;
                            logger.info("Loss in DECREASE state, before "+prevLoss+" current "+loss+" bw "+bandwidth);
                            // Re-entering DECREASE makes previousState DECREASE and restarts the 4
                            // s timer.
                            changeState(EstimatorState.DECREASE);
                            return true;
                        }
                    }
                }
                break;

            case HOLD:
                if (isStateOlderThan(6000)) {
                    if (checkLoss(2000)) {
                        logger.info("Loss in HOLD state, before "+prevLoss+" current "+loss);
                        changeState(EstimatorState.DECREASE); // loss detected, move to decrease state
                    } else {
                        /**
                         * If no losses are detected in 12 seconds, leave hold state:
                         *   back to running after increase, otherwise try to increase
                         */
                        if (isStateOlderThan(12000)) {
                            // HOLD reached from INCREASE returns to RUNNING; HOLD reached any
                            // other way moves on to INCREASE.
                            if (EstimatorState.INCREASE.equals(previousState)) {
                                changeState(EstimatorState.RUNNING);
                            } else {
                                changeState(EstimatorState.INCREASE);
                            }
                        }
                    }
                }
                break;

            case INCREASE:
                if (isStateOlderThan(10000)) {
                    // The first INCREASE reached from HOLD raises the bandwidth by 10% at once and
                    // sets previousState to INCREASE, so the checks below apply from then on.
                    if (EstimatorState.HOLD.equals(previousState)) {
                        // Raising a bandwidth of 0 leaves it 0; nothing here sets a starting value
                        // before INCREASE.
                        bandwidth += bandwidth * DECREASE_RATIO;
                        changeState(EstimatorState.INCREASE);
                        return true;
                    } else
                    if (checkLoss(500)) {
                        // Loss appeared in last 500 milliseconds, move to hold state
                        bandwidth -= bandwidth * DECREASE_RATIO * 2; // decrease bandwidth estimation
                        changeState(EstimatorState.HOLD); // switch to HOLD state to recover losses
                        return true;
                    } else
                    if (isStateOlderThan(4000)) {
                        // calc bandwidth again
                        double newBandwidth = estimateBandwidth();
                        // Holds when the current figure exceeds 1.5 times the measured rate, for
                        // example above 600,000 when 400,000 is measured.
                        if (bandwidth>newBandwidth+newBandwidth*0.5) {
                            changeState(EstimatorState.HOLD);
                        } else {

                            bandwidth += bandwidth * DECREASE_RATIO;
                            changeState(EstimatorState.INCREASE);
                            return true;
                        }
                    }
                }
                break;
        }

        /*
         * Lets cut reports
         */
        if (!EstimatorState.GATHER.equals(state) && reportSpan()>8000) {
            long fromTime = findReportAt(8000).getTimestamp();
            Iterator<SourceReport> iterator = reports.iterator();
            while (iterator.hasNext() && iterator.next().getTimestamp() < fromTime) {
                iterator.remove();
            }
        }

        return false;
    }

    private void changeState(EstimatorState newState) {
        previousState = state;
        state = newState;
        stateTime = Clock.now();
        logger.info("MOVED STATE FROM "+previousState+" TO "+state);
    }

    private boolean isStateOlderThan(long interval) {
        // Strictly greater, so exactly interval ms after the change is not yet older.
        return Clock.now() > stateTime+interval;
    }

    /**
     * Calculates span of reports collected
     * @return difference between first and last report times
     */
    private long reportSpan() {
        if (reports.size()>1) {
            return reports.get(reports.size()-1).getTimestamp()-reports.get(0).getTimestamp();
        } else {
            return 0;
        }
    }

    /**
     * Checks if network stream receiver-->sender from source is lossy
     * @param from time offset before latest report to check losses from
     * @return true if average loss above zero has appeared since that report
     */
    private boolean checkLoss(long from) {
        // The base sample is the one closest to `from` ms before the latest, so the window is at
        // least that sample plus the latest one.
        SourceReport prevReport = findReportAt(from);
        SourceReport lastReport = reports.get(reports.size()-1);
        double totalLoss = 0;
        int count = 0;
        int cntLoss = 0;
        logger.info("latest "+lastReport);
        logger.info("base "+prevReport);
        for(int i=reports.indexOf(prevReport); i<reports.size(); i++) {
            SourceReport st = reports.get(i);
            double loss = st.getLostFraction();
            logger.info("Report lost "+loss);
            totalLoss += loss;
            count++;
            if (loss>0) cntLoss++;
        }
        // When 4 of 5 samples show loss (80%), the loss is averaged over all five; when only 3 of
        // 5 do, it counts as 0.
        if (cntLoss/(double)count<0.8) {
            logger.info("Not a loss, "+(double)cntLoss/count);
            totalLoss = 0;
        } else {
            totalLoss = totalLoss/count;
        }
        // Each call shifts the previous result into prevLoss, so the increasing and decreasing
        // checks compare the last two calls.
        prevLoss = loss;
        loss = totalLoss;
        return totalLoss>0;
    }

    /**
     * Checks if loss stat indicates degradation of network
     * @return true if loss has increased since previous report
     */
    private boolean isLossIncreasing() {
        return prevLoss-loss<0;
    }

    /**
     * Checks if loss stat indicates improvement of network
     * @return true if loss has decreased since previous report
     */
    private boolean isLossDecreasing() {
        return prevLoss-loss>0;
    }

    /**
     * Calculates estimated bandwidth
     * @return estimated bps
     */
    private double estimateBandwidth() {
        SourceReport baseStat = findReportAt(GATHER_TIME_MS); // determine starting sample for now, assume minimum to be 2 seconds
        SourceReport lastStat = reports.get(reports.size()-1);
        // In milliseconds despite the name. If the base sample is the latest one, this is 0 and
        // the division gives infinity or NaN.
        double seconds = (lastStat.getTimestamp()-baseStat.getTimestamp()); // determine samples time difference
        // Octets are turned into bits per second: 500,000 bytes over 2000 ms gives 2,000,000.
        double bw = ((lastStat.getReceivedOctets()-baseStat.getReceivedOctets())/(seconds/1000))*8; // current stream bandwidth, bits per second
        if (bw<MIN_BANDWIDTH) {
            bw = MIN_BANDWIDTH; // adjust to minimum
        }
        if (bw>MAX_BANDWIDTH) {
            bw = MAX_BANDWIDTH;
        }
        return bw;
    }

    /**
     * Finds the report closest to the given age
     * @param time required report age in milliseconds relative to the latest report
     * @return closest report
     */
    private SourceReport findReportAt(long time) {
        // Returns the sample nearest to `time` ms before the latest one, and the earlier of two
        // when they are equally near. Needs at least one sample.
        long fromTime = reports.get(reports.size()-1).getTimestamp()-time;
        SourceReport prevSt = null;
        for (SourceReport st : reports) {
            if (prevSt==null) {
                prevSt = st;
            }
            if (st.getTimestamp()<fromTime) {
                prevSt = st;
                continue;
            }
            // The earlier sample is replaced only when the later one is strictly nearer to the
            // target time.
            if (fromTime-prevSt.getTimestamp()>st.getTimestamp()-fromTime) {
                prevSt = st;
            }
            break;
        }
        return prevSt;
    }

    class SourceReport {
        /**
         * Timestamp taken when the sample is created; every age above is measured from it.
         */
        private long timestamp = Clock.now();
        private long bandwidth;
        private long rtt;
        private long receivedPackets;
        private long expectedPackets;
        private long cumulativeLoss;
        private double lostFraction;
        private long receivedOctets;

        public SourceReport(JitterBuffer query) {
            bandwidth = (long) query.getBitrate();
            rtt = query.getRemoteSsrc();
            receivedPackets = query.getPacketCount();
            expectedPackets = query.getExpectedCount();
            cumulativeLoss = query.getCumulativeLost();
            lostFraction = query.getFractionLost();
            receivedOctets = query.getTotalBytes();
        }

        public long getTimestamp() {
            return timestamp;
        }

        public long getBandwidth() {
            return bandwidth;
        }

        public long getRtt() {
            return rtt;
        }

        public long getReceivedPackets() {
            return receivedPackets;
        }

        public long getExpectedPackets() {
            return expectedPackets;
        }

        public long getCumulativeLoss() {
            return cumulativeLoss;
        }

        public double getLostFraction() {
            return lostFraction;
        }

        public long getReceivedOctets() {
            return receivedOctets;
        }

        @Override
        public String toString() {
            return "SourceState{" +
                    "time=" + timestamp +
                    ", bw=" + bandwidth +
                    ", rtt=" + rtt +
                    ", receivedPackets=" + receivedPackets +
                    ", expectedPackets=" + expectedPackets +
                    ", cumulativeLoss=" + cumulativeLoss +
                    ", lostFraction=" + lostFraction +
                    ", receivedOctest=" + receivedOctets +
                    '}';
        }
    }

    public JitterBuffer getStatsSource() {
        return statsSource;
    }

    public double getBandwidth() {
        return bandwidth;
    }
}
