/*
 * Fallback FlashHandler that accepts every connect, publish and subscribe request, logs each
 * lifecycle and media callback without acting on it, and relays text messages between clients. Its
 * only shared state is a static name-to-client map that sendMessage reads, and every instance sees
 * the same map. Each future it returns is already completed, so callers carry on synchronously.
 */
package com.norvanix.server.rtmfp.client;

import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.FlashHandler;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.rtmfp.amf.AMFReader;
import com.norvanix.server.rtmfp.streams.StreamDescriptor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHandler implements FlashHandler {

    private static final Logger log = LoggerFactory.getLogger("DefaultHandler");


    /**
     * Static, so recipients are looked up across all handler instances, keyed by the name a sender
     * passes as the first value of a sendMessage request.
     */
    private static Map<String, IClient> clients = new HashMap<>();

    /**
     * Protected, so instances come only from subclasses or this package.
     */
    protected DefaultHandler() {
    }


    public CompletableFuture<Boolean> connect(IClient client, CallArguments callArguments) {
        log.info("connect client: " + client);
        return CompletableFuture.completedFuture(true);
    }

    /**
     * Returns false whatever client or connection is offered.
     */
    public boolean connection(IClient client, Connection connection) {
        return false;
    }

    public void fail(IClient client, String error) {
        log.trace("fail client: " + client + " error: " + error);
    }

    /**
     * Returns itself, so reflective calls aimed at the parent invoker resolve against this
     * handler's own public methods.
     */
    public Invoker getParent() {
        return this;
    }

    public CompletableFuture<Boolean> disconnect(IClient client, String id) {
        return CompletableFuture.completedFuture(true);
    }

    public void initStream(IClient client, CallArguments callArguments) {
        log.trace("initStream client: " + client + " callArguments: " + callArguments);
    }

    public CompletableFuture<Boolean> onPublish(IClient client, StreamDescriptor publication) {
        log.trace("onPublish client: " + client + " publication: " + publication);
        return CompletableFuture.completedFuture(true);
    }

    public void onUnpublish(IClient client, StreamDescriptor publication) {
        log.trace("onUnpublish client: " + client + " publication: " + publication);
    }

    public CompletableFuture<Boolean> onSubscribe(IClient client, IStreamPromise callback) {
        log.trace("onSubscribe client: " + client + " callback: " + callback);
        // Resolves the subscription at once with a null stream name, before acceptance is
        // reported.
        callback.created(null);
        return CompletableFuture.completedFuture(true);
    }

    public void onUnsubscribe(IClient client, IStreamPromise callback) {
        log.trace("onUnsubscribe client: " + client + " callback: " + callback);
    }

    public void onDataPacket(IClient client, StreamDescriptor publication, String name, byte[] data) {
        log.trace("onDataPacket client: " + client + " publication: " + publication + ": publication name: " + name);
    }

    public void onAudioPacket(IClient client, StreamDescriptor name, int time, byte[] data) {
        log.trace("onAudioPacket client: " + client + " publication: " + name + ": publication time: " + time);
    }

    public void onVideoPacket(IClient client, StreamDescriptor name, int time, byte[] data) {
        log.trace("onVideoPacket client: " + client + " publication: " + name + ": publication time: " + time);
    }

    public void sendMessage(IClient client, AMFReader request) {
        // Reads two values in order: the recipient name first, then the message text; swapping
        // them would look up the text as a name.
        String recipientName = request.read();
        String message = request.read();
        IClient recipientClient = clients.get(recipientName);
        log.info("sendMessage to: " + recipientName + " text: " + message + " recipient: " + recipientClient);
        // An unknown recipient is only logged, and the sender gets no error back.
        if (recipientClient == null) {
            log.warn("sendMessage recipient not found: " + recipientName);
            return;
        }
        // Delivers the text by calling receiveMessage on the recipient with an empty string before
        // it, e.g. a request ("peerA", "hi") becomes call("receiveMessage", "", "hi") on peerA's
        // client.
        recipientClient.call("receiveMessage", "", message);
    }


}
