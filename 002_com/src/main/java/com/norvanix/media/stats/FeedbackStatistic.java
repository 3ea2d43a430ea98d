/*
 * VideoStats subclass that counts RTCP feedback into the inherited nackCount and pliCount fields.
 * NACK messages and positive loss reports each add one to nackCount, while PLI and FIR messages
 * and keyframe requests each add one to pliCount. Receiver, sender and plain report callbacks do
 * nothing. advanceClock feeds timestamps into a MovingAverage whose average, minimum and maximum
 * back the three rate getters.
 */
package com.norvanix.media.stats;

import com.norvanix.rtcp.CongestionListener;
import com.norvanix.rtcp.RateFeedbackListener;
import com.norvanix.rtcp.RtcpPacketListener;
import com.norvanix.congestion.estimator.impl.BitrateController;
import com.norvanix.rtp.packet.RtcpReceiverReport;
import com.norvanix.rtp.packet.RtcpReport;
import com.norvanix.rtp.packet.RtcpSenderReport;
import com.norvanix.rtp.packet.feedback.RtcpFeedbackMessage;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.rtcp.feedback.RtcpMessage;

public class FeedbackStatistic extends VideoStats implements RtcpPacketListener, RateFeedbackListener {
    private BitrateController sink;
    private MovingAverage counters = new MovingAverage();

    public FeedbackStatistic(String name, String streamName) {
        super(name, streamName);
    }

    @Override
    public void onRtcpPacket(CongestionListener sink, RtcpReceiverReport rr) {
    }

    @Override
    public void onRtcpPacket(CongestionListener sink, RtcpMessage msg) {
        if (msg instanceof RtcpFeedbackMessage) {
            RtcpFeedbackMessage fb = (RtcpFeedbackMessage)msg;
            RtcpFeedbackType type = fb.getFeedbackType();
            // Feedback types other than NACK, PLI and FIR are ignored.
            switch (type) {
                case NACK:
                    nackCount++;
                    break;
                case PLI:
                case FIR:
                    pliCount++;
                    break;
            }
        }
    }

    @Override
    public void onRtcpPacket(CongestionListener sink, RtcpReport report) {
    }

    @Override
    public void onRtcpPacket(CongestionListener sink, RtcpSenderReport sr) {
    }

    public void setSink(BitrateController sink) {
        this.sink = sink;
    }

    @Override
    public void onFeedbackCount(int lost) {
        // One increment per report, regardless of how many packets were lost.
        if (lost > 0) {
            nackCount++;
        }
    }

    @Override
    public void onKeyframeRequest() {
        pliCount++;
    }

    public int getAverageBitrate() {
        return (int)counters.getAverage();
    }

    public int getFrameRate() {
        return counters.getMin();
    }

    public int getPacketRate() {
        return counters.getMax();
    }

    /**
     * The timestamp itself is the sample added to the moving average.
     */
    public void advanceClock(long now) {
        counters.add(now);
    }

}
