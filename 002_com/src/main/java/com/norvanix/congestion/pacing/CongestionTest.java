/*
 * Closes a loop for manual observation. PacketSender calls sendPacket, which queues packets in a
 * Pacer thread. The Pacer hands them back through onPacket with bursty timing, and there they feed
 * the DelayController and a rate counter. The controller reports bandwidth through onEstimate.
 * Both tests vary the send rate over time and print estimates rather than asserting on them.
 */
package com.norvanix.congestion.pacing;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.stats.BitrateWindow;
import com.norvanix.webrtc.rtcp.congestion.EstimateListener;
import com.norvanix.congestion.estimator2.DelayController;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class CongestionTest implements PacketSink, EstimateListener, PacketListener {

    DelayController congestionController=new DelayController(this, LoggerFactory.getLogger("TEST"));
    /**
     * Pacer pauses of 10–19 ms, with batches spaced 400–599 ms apart.
     */
    Pacer pacer=new Pacer(this, 10, 20, 400, 600);
    BitrateWindow rateCounter=new BitrateWindow();
    /**
     * Set by onEstimate; it ends the ramp loop in testDropRate.
     */
    boolean estimated=false;
    boolean hasEstimate=false;



    @Test
    public void testDropRate() throws InterruptedException {
        long startTime=System.currentTimeMillis();
        long duration=30000;
        int maxRate=1024000;
        int step=128000;
        int stepLength=500;
        int fps=30;
        int maxDrop=15000;
        pacer.start();
        PacketSender sender=new PacketSender(step, fps, this);

        sender.start();

        // Ramps up by 128 kbit/s every 500 ms until the first estimate arrives or the rate reaches
        // 1,024,000.
        while(!estimated) {
            Thread.sleep(stepLength);
            if (sender.getRate()>=maxRate) break;
            sender.setRate(sender.getRate()+step);
        }
        // Half the remaining time goes to the low rate. If the ramp ends at 4 s, left is 26000 and
        // segment is 13000, so the drop lasts until 17 s have elapsed.
        long left=duration-(System.currentTimeMillis()-startTime);
        long segment=left/2;
        sender.setRate(maxDrop);
        System.out.println("Drop rate");
        while(true) {
            if (System.currentTimeMillis() - startTime > duration - segment) break;
            Thread.sleep(10);
        }
        System.out.println("Increase rate");
        // The last phase sends at twice the ramp ceiling until 30 s in total have elapsed.
        sender.setRate(2*maxRate);
        while(true) {
            if (System.currentTimeMillis() - startTime > duration) break;
            Thread.sleep(10);
        }
        sender.shutdown();


        pacer.shutdown();
    }

    @Test
    public void testIncreaseRate() throws InterruptedException {
        long startTime=System.currentTimeMillis();
        long duration=60000;
        int baseRate=10000;
        long baseTime=3000;
        int peakRate=1024000;
        long peakTime=300;



        // Set before the Pacer starts, so its first batch already uses the wider ranges.
        pacer.setWaitRange(500, 700);
        pacer.setDelayRange(1000, 2000);
        int fps=30;
        PacketSender sender=new PacketSender(baseRate, fps, this);
        pacer.start();
        sender.start();
        boolean base=true;

        // Alternates 3 s at 10 kbit/s with 300 ms peaks at 1,024 kbit/s. The 60 s limit is checked
        // only between phases, so the run can overshoot by one phase.
        while(true) {
            if (System.currentTimeMillis()-startTime>duration) break;
            if(base) {
                System.out.println("Ordinary");
                sender.setRate(baseRate);
                Thread.sleep(baseTime);
                base=false;
            }else {
                System.out.println("Peak");
                sender.setRate(peakRate);
                Thread.sleep(peakTime);
                base=true;
            }
        }

        sender.shutdown();

        pacer.shutdown();
    }

    @Override
    public void sendPacket(RtpPacket packet) {
        pacer.enqueue(packet);
    }

    @Override
    public void onEstimate(long rate) {
        estimated=true;
        hasEstimate=true;
        long time=System.currentTimeMillis();
        System.out.println("Estimate "+rate+" rate "+rateCounter.getRate(System.currentTimeMillis())+" time "+time);
    }

    @Override
    public void onPacket(PacketQueue queue, RtpPacket packet) {
        congestionController.onPacket(packet);
        rateCounter.record(packet.getSequenceNumber(), System.currentTimeMillis());
        // A zero or negative delay from the controller resets it before the next packet.
        if (congestionController.getDelay()<=0) congestionController.reset();
    }
}
