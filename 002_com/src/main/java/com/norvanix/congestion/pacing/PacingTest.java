/*
 * Pushes six generated packets 30 ms apart into a TrafficShaper backed by NullCongestionListener,
 * then stops it. Nothing is asserted, so the test passes unless enqueue or stop throws.
 */
package com.norvanix.congestion.pacing;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.congestion.estimator2.TrafficShaper;
import com.norvanix.rtp.header.extension.TransportWideCcExtension;

import org.junit.Test;

public class PacingTest {


    int packetCount=100;
    int timestampStep=456;
    int ssrcBase=10;
    long startTime=123;
    long sendDelay=63;
    PacketGenerator generator=new PacketGenerator();
    @Test
    public void testPacing() throws InterruptedException{
        TrafficShaper pacer=new TrafficShaper(new NullCongestionListener());

        for(int i=0;i<6;i++) {
            RtpPacket packet = generator.createPacket();

            pacer.enqueue(packet);
            Thread.sleep(30);
        }
        pacer.stop();
    }

    class PacketGenerator {
        int sequence=0;
        long timestamp=3000;
        int timestampStep=3000;
        boolean withExtension=true;
        long ssrc=9584769;
        public PacketGenerator() {

        }

        public RtpPacket createPacket() {
            RtpPacket packet=new RtpPacket();
            packet.setSsrc(ssrc);
            // Sequence numbers wrap at 16 bits: 65535 is followed by 0.
            packet.setSequenceNumber((sequence++)&0xFFFF);
            // The timestamp advances before use, so the first packet carries 6000.
            timestamp+=timestampStep;
            packet.setTimestamp(timestamp);
            packet.setArrivalTime(System.currentTimeMillis());
            if (withExtension) {
                // Receives the already incremented counter, so the first packet has RTP sequence 0
                // and transport-wide sequence 1.
                packet.addExtension(new TransportWideCcExtension(sequence, 5));

            }
            return packet;
        }
    }
}
