/*
 * A minimal Netty ChannelHandlerContext that ParsingThread hands to the RTMP decoder, acting as a
 * buffer between the parsing thread and a consumer. Each RtmpMessage event reaching sendUpstream
 * is queued together with one time delta. The delta comes from the arrival time that ParsingThread
 * sets through setCurrentTime before decoding each segment. The message queue is bounded with wait
 * and notify on this object: producers wait while more than 500 messages are queued, and
 * getDataMessage waits while the queue is empty. The other context methods return null, false or a
 * fresh empty pipeline, and sendDownstream does nothing.
 */
package com.norvanix.tools.pcap;

import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.server.rtmp.rtmp.message.VideoPacket;
import com.norvanix.server.rtmp.rtmp.message.AudioPacket;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;

import java.util.ArrayDeque;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.UpstreamMessageEvent;

/**
 * Handles RTMP stream messages and make them available for using for encoder
 * Also it provides features like calculating delta time and measures of each chunk of the stream
 *
 */
class ChannelHandlerContextImpl implements ChannelHandlerContext {
    Channel channel;
    private volatile ArrayDeque<RtmpMessage> allPackets = new ArrayDeque<RtmpMessage>();
    private volatile ArrayDeque<Long> deltaTimeList = new ArrayDeque<Long>();
    private long currentTime = 0;
    private long prevTime = 0;
    private Logger logger;
    ChannelHandlerContextImpl(Channel channel, Logger logger){
        this.logger = logger;
        this.channel = channel;
    }

    /**
     * This method give access to the next RTMP message for encoder
     * @return RTMP message
     * @throws InterruptedException
     */
    synchronized RtmpMessage getDataMessage() throws InterruptedException {
        // Blocks until a message is queued, then removes the oldest one. With fewer than 100
        // queued it also calls notify, which wakes one thread waiting on this object, such as a
        // producer held in addDataMessage.
        logger.debug("Get DataMessage");
        while (allPackets.size() < 1) {
            logger.info("Wait packets...", 2);
            this.wait();
        }
        if (allPackets.size() < 100){
            this.notify();
        }
        return allPackets.poll();
    }

    private synchronized void addDataMessage(RtmpMessage msg) throws InterruptedException {
        logger.debug("Add DataMessage =" + msg.getMessageType());
        // Producer side: waits while more than 500 messages are queued, and the notify after offer
        // wakes one thread waiting on this object, such as a consumer in getDataMessage.
        while (allPackets.size() > 500) {
            this.wait();
        }
        allPackets.offer(msg);
        this.notify();
    }

    /**
     * A delta must already be queued: on an empty queue poll returns null, and unboxing that null
     * to long throws NullPointerException.
     */
    synchronized long getDeltaTime() {
        return deltaTimeList.poll();
    }

    private synchronized void addDeltaTime(long time) {
        this.deltaTimeList.offer(time);
    }

    void setCurrentTime(long time) {
        currentTime = time;
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    @Override
    public ChannelPipeline getPipeline() {
        return Channels.pipeline();
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public ChannelHandler getHandler() {
        return null;
    }

    @Override
    public boolean canHandleUpstream() {
        return false;
    }

    @Override
    public boolean canHandleDownstream() {
        return false;
    }

    /**
     * Receives RTMP stream messages and adds them to the listing
     */
    @Override
    public void sendUpstream(ChannelEvent e) {

        // Only UpstreamMessageEvent is expected here; any other event type fails the cast, and
        // messages that are not RtmpMessage are ignored.
        UpstreamMessageEvent event = (UpstreamMessageEvent) e;

        Object messageFound = event.getMessage();

        if (messageFound instanceof RtmpMessage) {

            RtmpMessage msg = (RtmpMessage) messageFound;
            // Example: with prevTime 1000 and currentTime 1500 the delta is 500, while a message
            // that arrives when prevTime is still 0 gets 0. If one segment yields several
            // messages, all but the first get 0, since prevTime already equals currentTime.
            long time = currentTime - prevTime;
            logger.debug("Delta time=" + time);

            if(prevTime == 0){
                  addDeltaTime(0);
            }else {
                  addDeltaTime(time);
            }
            try {
                addDataMessage(msg);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            prevTime = currentTime;
            printRtmpInfo(msg);
            rtmpDebugExitOnPacket(msg, "");
        }
    }

    @Override
    public void sendDownstream(ChannelEvent e) {
    }

    @Override
    public Object getAttachment() {
        return null;
    }

    @Override
    public void setAttachment(Object attachment) {
    }

    synchronized ArrayDeque<RtmpMessage> getAllPackets() {
        return allPackets;
    }

    // Exits the process when the hex dump of a media packet body contains the given text after its first position
    private void rtmpDebugExitOnPacket(RtmpMessage msg, String search) {
        if (msg instanceof AudioPacket) {
            byte[] body = ((AudioPacket) msg).getData();

            if (HexUtil.toHexString(body).indexOf(search) > 0) {
                logger.debug("Is audio");
                logger.debug("body = " + HexUtil.toHexString(body));
                logger.debug("body.length=" + body.length);
                System.exit(0);
            }
        }

        if (msg instanceof VideoPacket) {
            byte[] body = ((VideoPacket) msg).getData();
            if (HexUtil.toHexString(body).indexOf(search) > 0) {
                logger.debug("Is video");
                logger.debug("body = " + HexUtil.toHexString(body));
                logger.debug("body.length=" + body.length);
                System.exit(0);
            }
        }
    }

    private void printRtmpInfo(RtmpMessage msg){
        // These lines print only at verbose level 3 or above.
        logger.info("Message type=" + msg.getMessageType(), 3);
        logger.info("Rtmp size=" + msg.getHeader().getSize(), 3);
        logger.info("Rtmp time=" + msg.getHeader().getTimestamp(), 3);
    }
}
