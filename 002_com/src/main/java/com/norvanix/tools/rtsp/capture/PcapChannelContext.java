/*
 * Stands in for a Netty handler context so the RTSP decoder can run on captured packets outside a
 * live pipeline. Only sendUpstream does real work: it passes each message to the sink with the
 * arrival time most recently set. The caller must therefore set the time before every decode. The
 * other members return null, false or empty values, and downstream events are dropped.
 */
package com.norvanix.tools.rtsp.capture;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.UpstreamMessageEvent;

public class PcapChannelContext implements ChannelHandlerContext {
    private final Channel channel = new PcapChannel();
    private final DataSink sink;
    private long arrivalTime = 0l;

    public PcapChannelContext(DataSink sink) {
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
        // Builds a new empty pipeline on each call, so nothing is shared between calls.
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
    public void sendUpstream(ChannelEvent channelEvent) {
        Object message = ((UpstreamMessageEvent)channelEvent).getMessage();
        sink.onData(message, arrivalTime);
    }

    @Override
    public void sendDownstream(ChannelEvent channelEvent) {

    }

    @Override
    public Object getAttachment() {
        return null;
    }

    @Override
    public void setAttachment(Object o) {

    }
}
