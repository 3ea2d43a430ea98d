package com.norvanix.rtcp;

import com.norvanix.rtp.util.Clock;

import org.slf4j.Logger;

/**
 * Calclulates RTCP timer
 */
public class RtcpScheduler {

    /**
     * Scheduler state is kept per instance and changed by each computeInterval call.
     */
    private final Logger logger;
    private double avgPacketSize = 44;
    private double senderBandwidth = 0;
    private double nextTime = 0;
    private double rtcpBandwidth;
    private boolean initial = true;
    private double rtcpInterval = 0;
    protected double lastInterval = 0;


    /**
     * Scheduler constructor
     * @param rtcpBandwidth RTP channel bandwidth in kilobit per second
     * @param logger
     */
    public RtcpScheduler(double rtcpBandwidth, Logger logger) {
        this.logger = logger;
        // Keeps 5% of the channel rate, in bytes per second: 64 kbit/s gives 0.05 * 8000 = 400
        // bytes/s.
        this.rtcpBandwidth = 0.05*(rtcpBandwidth*1000./8.);
    }

    /**
     * Calclucates next RTCP interval
     * @param we_sent currently we are RTCP sender or not
     * @return interval in miliseconds
     */
    public long computeInterval(boolean we_sent, boolean sender, boolean receiver) {
        /*8.3 Calculating the RTCP Transmission Interval*/
        int members = 2;  // dirty hack instead of having a list of members
        int senders = 0;
        double quarter = 0.25;
        double threequarters = 0.75;
        if (sender) senders++;
        if (receiver) senders++;

        double n;
        double t;

        double rtcp_min_time = 0.3;

        // Only the first call halves the minimum to 0.15 s; the flag is cleared here, so later
        // calls use 0.3 s.
        if (initial) {
            rtcp_min_time /= 2;
            initial = false;
        }

        /*
         * Very first call at application start-up uses half the min
         * delay for quicker notification while still allowing some time
         * before reporting for randomization and to learn about other
         * sources so the report interval will converge to the correct
         * interval more quickly.
         */

        /*
         * Dedicate a fraction of the RTCP bandwidth to senders unless
         * the number of senders is large enough that their share is
         * more than that fraction.
         */
        n = members;
        // With members fixed at 2, senders < 0.5 never holds for a positive count, so this branch
        // is never taken and n stays 2.
        if (senders > 0 && senders < members * quarter) {
            if (sender) {
                rtcpBandwidth *= quarter;
                n = senders;
            } else {
                rtcpBandwidth *= threequarters;
                n = members - senders;
            }
        }

        /**
         * The effective number of sites times the average packet size is
         * the total number of octets sent when each site sends a report.
         * Dividing this by the effective bandwidth gives the time
         * interval over which those packets must be sent in order to
         * meet the bandwidth target, with a minimum enforced.  In that
         * time interval we send one report so this time is also our
         * average time between reports.
         */
        t = avgPacketSize*n/rtcpBandwidth;
        // Every participant is held to the minimum; a non-sender gets t in the return value but
        // does not store it.
        if (t < rtcp_min_time) {
            t = rtcp_min_time;
        }

        if (we_sent) {
            rtcpInterval = t;
            lastInterval = t;
        }

        if (logger.isDebugEnabled())
            logger.debug("t "+t+" avgRtcpSize "+avgPacketSize+" n "+n+" rtcpBw "+rtcpBandwidth+" rtcp_min_time "+rtcp_min_time);

        // nextTime uses lastInterval, which only changes when we_sent, so a non-sender call
        // schedules from the last sender interval, or 0 if there was none.
        nextTime = Clock.now()+lastInterval;
        // Seconds to milliseconds: with the default 44-byte size, n 2 and 400 bytes/s, t = 0.22 s,
        // which returns 220 on the first call and is raised to the 0.3 s minimum (300) after that.
        return Math.round(t*1000);
    }

    public double getSenderBandwidth() {
        return senderBandwidth;
    }

    public double getNextTime() {
        return nextTime;
    }

    public double getRtcpBandwidth() {
        return rtcpBandwidth;
    }

    public boolean isInitial() {
        return initial;
    }

    public double getRtcpInterval() {
        return rtcpInterval;
    }

    public double getLastInterval() {
        return lastInterval;
    }

    public void setSenderBandwidth(double senderBandwidth) {
        this.senderBandwidth = senderBandwidth;
    }

    public void updateAvgPacketSize(double size) {
        // Moving average with weight 1/16: at an average of 44, a 200-byte packet gives 12.5 +
        // 41.25 = 53.75.
        avgPacketSize = (1/16.) * size + (15/16.) * avgPacketSize;
    }
}
