/*
 * Simulates a bursty link on its own thread. enqueue offers packets to a bounded queue, and run
 * takes them one at a time, stamps their arrival time and passes them to the listener. Within a
 * batch packets leave 1 ms apart; between batches there is a random pause of minBurst to maxWait
 * ms. shutdown clears the loop flag, and the loop exits after its current poll or sleep.
 */
package com.norvanix.congestion.pacing;

import com.norvanix.rtp.packet.RtpPacket;

import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Pacer extends Thread implements PacketQueue{

    /**
     * Holds at most 500 packets; enqueue's offer drops a packet when the queue is full.
     */
    ArrayBlockingQueue<RtpPacket> queue=new ArrayBlockingQueue<RtpPacket>(500);
    Random random=new Random();
    boolean running=true;

    int minBurst=20;
    int maxWait=100;
    int minDelay=200;
    int maxDelay=400;

    PacketListener listener;

    public Pacer(PacketListener listener, int minBurst, int maxWait, int minDelay, int maxDelay) {
        this.listener=listener;
        this.minBurst=minBurst;
        this.maxWait=maxWait;
        this.minDelay=minDelay;
        this.maxDelay=maxDelay;
    }

    public void setWaitRange(int minBurst, int maxWait) {
        this.minBurst=minBurst;
        this.maxWait=maxWait;
    }

    public void setDelayRange(int minDelay, int maxDelay) {
        this.minDelay=minDelay;
        this.maxDelay=maxDelay;
    }

    @Override
    public void run() {
        long nextBatchTime=System.currentTimeMillis();
        while(running) {
            try {
                // Waits at most maxWait ms, so the running flag is rechecked even without traffic.
                RtpPacket packet=queue.poll(maxWait, TimeUnit.MILLISECONDS);
                if (packet!=null) {
                    final long time=System.currentTimeMillis();
                    packet.setArrivalTime(time);
                    listener.onPacket(this, packet);
                    // The batch length is redrawn for every packet from [minDelay, maxDelay).
                    // Until it is exceeded, packets leave 1 ms apart.
                    if (time-nextBatchTime>=nextInRange(maxDelay, minDelay)) {
                        nextBatchTime=time;
                    }else{
                        Thread.sleep(1);
                        continue;
                    }
                    Thread.sleep(nextInRange(maxWait, minBurst));
                }

            } catch (InterruptedException e) {
                // An interrupt is only printed; the loop continues until shutdown.
                System.out.println("Interrupted");
            }

        }
    }

    private int nextInRange(int upper, int lower){
        // Returns lower to upper−1, so 400 and 600 give 400–599. Random.nextInt throws
        // IllegalArgumentException unless upper is greater than lower.
        return random.nextInt(upper-lower)+lower;
    }

    public void shutdown() {
        running=false;
    }

    @Override
    public void enqueue(RtpPacket packet) {
        queue.offer(packet);
    }
}
