/*
 * Stands in as the Netty 3 handler context for a decoder fed from a packet capture. The message
 * carried by an upstream event is handed to the DataSink, stamped with the arrival time last set
 * with setArrivalTime, so callers set the time before each send. Downstream events and attachments
 * are ignored, and name and handler are null.
 */
package com.norvanix.tools.rtsp.pcap;

import com.norvanix.tools.rtsp.capture.DataSink;
import com.norvanix.tools.rtsp.capture.PcapChannel;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.UpstreamMessageEvent;

public class PacketChannelContext implements ChannelHandlerContext {

    private final Channel channel = new PcapChannel();


    private final DataSink sink;


    /**
     * Starts at 0, so a send before any setArrivalTime reports time 0; afterwards the value stays
     * until overwritten.
     */
    private long arrivalTime = 0;


    public PacketChannelContext(DataSink sink) {
        this.sink = sink;
    }

    public void setArrivalTime(long arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    @Override
    public ChannelPipeline getPipeline() {
        // Netty's Channels.pipeline() builds a new empty pipeline on every call.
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

    @Override
    public void sendUpstream(ChannelEvent e) {
        // Accepts only an UpstreamMessageEvent; any other event type fails this cast with a
        // ClassCastException.
        Object message = ((UpstreamMessageEvent) e).getMessage();
        sink.onData(message, arrivalTime);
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


}
