/*
 * Pairs a Netty channel with the time it was last used, set at construction and refreshed by
 * touch; the timestamp accessors synchronize so other threads see each update.
 */
package com.norvanix.server.hls;

import org.jboss.netty.channel.Channel;

/**
 * Channel holder for checking activity
 */
public class ChannelHolder {
    private long lastActivity;
    private Channel channel;

    public ChannelHolder(Channel channel) {
        this.channel = channel;
        this.lastActivity = System.currentTimeMillis();
    }

    public synchronized void touch() {
        lastActivity = System.currentTimeMillis();
    }

    public synchronized long getLastActivity() {
        return lastActivity;
    }

    public Channel getChannel() {
        return channel;
    }
}
