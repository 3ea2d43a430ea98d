/*
 * Provides a Netty 3 Channel with no transport beneath it, whose whole state is an open flag, an
 * id, a pipeline, a config, a close future and an attachment. Writing, binding, connecting and
 * changing interest ops have no effect and return futures that have already succeeded. Disconnect
 * and unbind both lead to close(), which clears the open flag and completes the close future.
 * isBound, isConnected, isReadable and isWritable all just report that open flag.
 */
package com.norvanix.server.rtmp.channel;

import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelConfig;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.DefaultChannelConfig;
import org.jboss.netty.channel.DefaultChannelFuture;
import org.jboss.netty.channel.SucceededChannelFuture;

/**
 * Channel that has no socket of its own: it stands for a client that reaches the server by other
 * means (a call shown as a stream, a client whose transport is elsewhere). It is open until
 * closed; writes are dropped and reported done. Subclasses override what they carry over.
 */
public abstract class BaseChannel implements Channel {

    /**
     * Shared by every instance of every subclass, so ids are unique across all of them and start
     * at 1 because incrementAndGet runs before the first read.
     */
    private static final AtomicInteger ids = new AtomicInteger();

    /**
     * Fixed when the instance is constructed; compareTo and toString both rely on it.
     */
    private final Integer id = ids.incrementAndGet();
    private final ChannelConfig config = new DefaultChannelConfig();
    private final ChannelPipeline pipeline = Channels.pipeline();
    /**
     * Created as not cancellable; only close() completes it.
     */
    private final ChannelFuture closeFuture = new DefaultChannelFuture(this, false);
    /**
     * Volatile so that a close on one thread is seen by isOpen and the other state checks on other
     * threads.
     */
    private volatile boolean open = true;
    private volatile Object attachment;

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public ChannelFactory getFactory() {
        return null;
    }

    @Override
    public Channel getParent() {
        return null;
    }

    @Override
    public ChannelConfig getConfig() {
        return config;
    }

    @Override
    public ChannelPipeline getPipeline() {
        return pipeline;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public boolean isBound() {
        return isOpen();
    }

    @Override
    public boolean isConnected() {
        return isOpen();
    }

    @Override
    public SocketAddress getLocalAddress() {
        return null;
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return null;
    }

    @Override
    public ChannelFuture write(Object message) {
        // The message is ignored; the returned future has already succeeded, so any listener added
        // to it runs at once.
        return new SucceededChannelFuture(this);
    }

    @Override
    public ChannelFuture write(Object message, SocketAddress remoteAddress) {
        return write(message);
    }

    @Override
    public ChannelFuture bind(SocketAddress localAddress) {
        return new SucceededChannelFuture(this);
    }

    @Override
    public ChannelFuture connect(SocketAddress remoteAddress) {
        return new SucceededChannelFuture(this);
    }

    @Override
    public ChannelFuture disconnect() {
        // Disconnecting has no separate state and simply closes the channel.
        return close();
    }

    @Override
    public ChannelFuture unbind() {
        return close();
    }

    @Override
    public ChannelFuture close() {
        // The flag is cleared before the future completes, so close listeners already see isOpen()
        // as false; a later close returns the same future, which has already completed.
        open = false;
        closeFuture.setSuccess();
        return closeFuture;
    }

    @Override
    public ChannelFuture getCloseFuture() {
        return closeFuture;
    }

    @Override
    public int getInterestOps() {
        // Reports read and write interest even after close, because it does not look at the open
        // flag.
        return OP_READ_WRITE;
    }

    @Override
    public boolean isReadable() {
        return isOpen();
    }

    @Override
    public boolean isWritable() {
        return isOpen();
    }

    @Override
    public ChannelFuture setInterestOps(int interestOps) {
        return new SucceededChannelFuture(this);
    }

    @Override
    public ChannelFuture setReadable(boolean readable) {
        return new SucceededChannelFuture(this);
    }

    @Override
    public Object getAttachment() {
        return attachment;
    }

    @Override
    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    @Override
    public int compareTo(Channel other) {
        // Orders channels by id, which means by the order in which they were created.
        return getId().compareTo(other.getId());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id;
    }
}
