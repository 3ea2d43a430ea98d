/*
 * Generates synthetic RTP frames on its own thread at a settable bit rate. Every 1000/fps ms it
 * builds one frame of bytesPerTick/30 bytes. The frame is split into packets of at most 1400 bytes
 * that share one timestamp, and each goes to the sink. At 30 fps the output roughly matches the
 * configured bits per second.
 */
package com.norvanix.congestion.pacing;

import com.norvanix.rtp.packet.RtpPacket;

import java.util.ArrayList;
import java.util.List;

public class PacketSender extends Thread {

    PacketSink listener;
    boolean running=true;

    int seqNum=0;
    long timestamp=3000;
    int timestampIncrement=3000;
    int intervalMs=33;
    int bytesPerTick=0;
    int packetsPerTick=30;
    long ssrc=987654;
    public PacketSender(int rate, int fps, PacketSink listener) {
        // Stored in bytes: a rate of 128000 gives 16000, sent as 533 bytes per frame.
        this.bytesPerTick=rate/8;
        // Uses a 90 kHz RTP clock: 30 fps gives 3000 ticks per frame and a 33 ms interval.
        this.timestampIncrement=90000/fps;
        this.intervalMs=1000/fps;
        this.listener=listener;
    }

    public void setRate(int rate){
        this.bytesPerTick=rate/8;
    }

    public int getRate() {
        // setRate's integer division rounds down to a multiple of 8, so setRate(1001) reads back
        // as 1000.
        return bytesPerTick*8;
    }

    @Override
    public void run() {

        while(running) {
            int size=bytesPerTick/packetsPerTick;
            List<RtpPacket> packets=buildPackets(size);
            for(RtpPacket packet: packets) {
                listener.sendPacket(packet);
            }
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }


    private List<RtpPacket> buildPackets(int size){
        List<RtpPacket> list=new ArrayList<RtpPacket>();
        int left=size;
        // Splits the frame into full 1400-byte packets plus a remainder: 4266 bytes become 1400,
        // 1400, 1400 and 66. A size of 0 yields no packets, but the timestamp still advances.
        while(left!=0) {
            RtpPacket packet=null;
            if (left>1400) {
                packet=createPacket(1400);
                left-=1400;
            }else{
                packet=createPacket(left);
                left=0;
            }
            packet.setTimestamp(timestamp);
            list.add(packet);
        }
        timestamp+=timestampIncrement;
        return list;
    }

    private RtpPacket createPacket(int size) {
        RtpPacket packet=new RtpPacket();
        packet.setSsrc(ssrc);
        packet.setSequenceNumber(seqNum++&0xFFFF);
        packet.setArrivalTime(System.currentTimeMillis());
        packet.setPayload(new byte[size]);
        return packet;
    }

    public void shutdown() {
        running=false;
    }
}
