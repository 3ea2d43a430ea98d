/*
 * A Netty ordered, memory-aware thread pool that groups events by sender address instead of by
 * channel. The superclass runs events that share a child-executor key in order. Keying message
 * events on their remote address lets events from different senders run in parallel while each
 * sender's events keep their order. The constructors pass their arguments straight to the
 * superclass.
 */
package com.norvanix.server.rtmfp;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.jboss.netty.util.ObjectSizeEstimator;

public class RtmfpOrderedExecutor extends OrderedMemoryAwareThreadPoolExecutor {

    public RtmfpOrderedExecutor(int corePoolSize, long maxChannelMemorySize, long maxTotalMemorySize) {
        super(corePoolSize, maxChannelMemorySize, maxTotalMemorySize);
    }

    public RtmfpOrderedExecutor(int corePoolSize, long maxChannelMemorySize, long maxTotalMemorySize, long keepAliveTime, TimeUnit unit) {
        super(corePoolSize, maxChannelMemorySize, maxTotalMemorySize, keepAliveTime, unit);
    }

    public RtmfpOrderedExecutor(int corePoolSize, long maxChannelMemorySize, long maxTotalMemorySize, long keepAliveTime, TimeUnit unit, ThreadFactory threadFactory) {
        super(corePoolSize, maxChannelMemorySize, maxTotalMemorySize, keepAliveTime, unit, threadFactory);
    }

    public RtmfpOrderedExecutor(int corePoolSize, long maxChannelMemorySize, long maxTotalMemorySize, long keepAliveTime, TimeUnit unit, ObjectSizeEstimator objectSizeEstimator, ThreadFactory threadFactory) {
        super(corePoolSize, maxChannelMemorySize, maxTotalMemorySize, keepAliveTime, unit, objectSizeEstimator, threadFactory);
    }

    @Override
    protected ConcurrentMap<Object, Executor> newChildExecutorMap() {
        // A plain ConcurrentHashMap holds one child executor per key. An entry stays until it is
        // removed with that key.
        return new ConcurrentHashMap<Object, Executor>();
    }

    @Override
    protected Object getChildExecutorKey(ChannelEvent e) {
        // Events that are not message events use the channel as key. They stay ordered with each
        // other, but not with message events from any address.
        if (e instanceof MessageEvent) {
            return ((MessageEvent)e).getRemoteAddress();
        } else {
            return e.getChannel();
        }
    }

    @Override
    public boolean removeChildExecutor(Object key) {
        // Removes the child executor kept for a key, such as a remote address returned by
        // getChildExecutorKey.
        return super.removeChildExecutor(key);
    }
}
