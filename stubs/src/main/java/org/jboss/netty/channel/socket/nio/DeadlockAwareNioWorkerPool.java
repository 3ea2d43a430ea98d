/*
 * Stand-in for a netty worker pool that is not served with netty 3.9 (outside code): a plain
 * NioWorkerPool whose third argument turns netty's dead lock checker on or off, so that a
 * ChannelFuture.await() on an I/O thread is reported instead of hanging.
 */
package org.jboss.netty.channel.socket.nio;

import java.util.concurrent.Executor;

import org.jboss.netty.channel.DefaultChannelFuture;

public class DeadlockAwareNioWorkerPool extends NioWorkerPool {

    public DeadlockAwareNioWorkerPool(Executor workerExecutor, int workerCount, boolean deadLockChecker) {
        super(workerExecutor, workerCount);
        DefaultChannelFuture.setUseDeadLockChecker(deadLockChecker);
    }
}
