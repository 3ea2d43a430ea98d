/*
 * Background thread that sends queued RTMP media messages to the server with their captured
 * spacing. Each pass takes the next data message and its delay from the shared context, spins
 * until the delay has passed and hands video or audio to the publisher. stopPublishing lets the
 * loop end, but only once the context holds no packets.
 */
package com.norvanix.tools.pcap;

import com.norvanix.server.rtmp.rtmp.MessageType;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;

public class PublishThread extends Thread {
    private ChannelHandlerContextImpl ctx;
    private PcapRtmpPublisher publisher;
    /**
     * Volatile so that the flag set by stopPublishing on another thread is seen by the loop.
     */
    private volatile boolean stop;
    private Logger logger;


    @Override
    public void run() {
        logger.info("Start", 1);
        logger.info("Publish stream...", 1);
        while (true) {
            // The stop check sits at the top of each pass, so after stopPublishing the thread
            // still drains every remaining packet.
            if (stop && ctx.getAllPackets().isEmpty()) {
                logger.info("Stop", 1);
                break;
            }
            try {
                RtmpMessage dataMessage = ctx.getDataMessage();
                // The context's delta is multiplied by 1000 to get nanoseconds; a delta of 40000
                // waits 40,000,000 ns, or 40 ms.
                long deltaTime = ctx.getDeltaTime() * 1000L;
                long waitingTill = System.nanoTime() + deltaTime;
                logger.info("Delta time = " + deltaTime + " nano sec", 3);
                // busy-wait to keep the original packet timing
                while (waitingTill > System.nanoTime()) {
                }
                // Messages of any other type are still taken from the queue but are dropped
                // without being sent.
                if (dataMessage.getHeader().getType() == MessageType.VIDEO) {
                    logger.info("Is video, time=" + dataMessage.getHeader().getTimestamp(), 3);
                    publisher.playVideo(dataMessage);
                } else if (dataMessage.getHeader().getType() == MessageType.AUDIO) {
                    logger.info("Is audio, time=" + dataMessage.getHeader().getTimestamp(), 3);
                    publisher.playAudio(dataMessage);
                }

            } catch (InterruptedException e) {
                logger.error(e.getMessage());
            }
        }

        logger.info("Stopped", 1);

    }

    PublishThread(ChannelHandlerContextImpl ctx, PcapRtmpPublisher publisher, Logger logger) {
        setName("PublishThread");
        this.ctx = ctx;
        this.publisher = publisher;
        this.logger = logger;
    }

    public void setCtx(ChannelHandlerContextImpl ctx) {
        this.ctx = ctx;
    }

    public void setPublisher(PcapRtmpPublisher publisher) {
        this.publisher = publisher;
    }

    void stopPublishing() {
        this.stop = true;
    }
}
