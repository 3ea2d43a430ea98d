package com.norvanix.server.client;

import com.norvanix.server.commons.rmi.data.impl.Connection;

import java.util.concurrent.CompletableFuture;

/**
 * Base interface for RMI handlers
 */
public interface Invoker {

    /**
     * Connect client
     * @return future completed with connection result
     */
    CompletableFuture<Boolean> connect(IClient client, CallArguments arguments);

    /**
     * New connection to the device established
     * @param client            client instance
     * @param connection        established connection
     * @return                  connection result
     */
    boolean connection(IClient client, Connection connection);

    /**
     * Gets parent handler
     * @return parent handler
     */
    Invoker getParent();

    /**
     * Completes with the disconnect result; msg carries the reason or identifier given by the
     * caller.
     */
    CompletableFuture<Boolean> disconnect(IClient client, String msg);
}
