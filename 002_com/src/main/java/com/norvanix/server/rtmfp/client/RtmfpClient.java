/*
 * Binds the FlashClient lifecycle to an RTMFP flow: outgoing calls become command messages on the
 * flow writer, and incoming connect and remote-call messages are decoded from AMF into
 * CallArguments before passing through the inherited state checks. Media packets arrive as
 * PacketBuffers and are copied to byte arrays for the handler. The flow writer must be set before
 * disconnect or onMessage runs.
 */
package com.norvanix.server.rtmfp.client;

import com.norvanix.server.client.CallArguments;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.flow.FlowBuffer;
import com.norvanix.server.rtmfp.flow.FlowWriter;
import com.norvanix.server.rtmfp.amf.AMFObjectWriter;
import com.norvanix.server.rtmfp.amf.AMFReader;
import com.norvanix.server.rtmfp.streams.Publication;

import java.util.concurrent.CompletableFuture;

public class RtmfpClient extends FlashClient {

    /**
     * Null until setFlowWriter is called, and until then call drops messages silently.
     */
    protected FlowWriter flowWriter;
    private int sessionId;
    /**
     * Volatile, so a round-trip time stored by one thread is seen by readers on other threads.
     */
    private volatile int ping = -1;

    @Override
    public void call(String function, Object... args) {
        if (flowWriter != null) {
            FlowBuffer flowBuffer = flowWriter.newCommandMessage(function);
            // Arguments are written in order after the function name, then the message is closed
            // and flushed so that it is sent at once.
            for (Object arg : args)
                flowBuffer.getWriter().writeObject(arg);
            flowBuffer.markClosed();
            flowWriter.flushMessages();
        }
    }

    @Override
    public void disconnect(int id, String error) {
        // Runs the shared disconnect first, then closes the underlying session with the same error
        // text.
        super.disconnect(id, error);
        flowWriter.getSession().disconnect(error);
    }

    public CompletableFuture<Boolean> onConnection(AMFReader commandReader, AMFObjectWriter commandWriter) {
        // The connect command carries one AMF object, which becomes the only call argument, so its
        // token is argument 0.
        return onConnection(new CallArguments(commandReader.readSimpleObject()));
    }

    public boolean onMessage(String message, AMFReader commandReader) {
        try {
            Object response = executeMessage(message, new CallArguments(commandReader.readObjects()));
            FlowBuffer flowBuffer = flowWriter.writeResult();
            flowBuffer.getWriter().writeObject(response);
            flowBuffer.markClosed();
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (IllegalStateException e) {
            flowWriter.writeStatusResponse("Call.Failed", "Client must be connected before remote procedure calling");
            return true;
        }
    }

    public void onDataPacket(Publication publication, String message, PacketBuffer buff) {
        onDataPacket(publication, message, buff.toByteArray());
    }

    public void onAudioPacket(Publication publication, int timestamp, PacketBuffer buff) {
        onAudioPacket(publication, timestamp, buff.toByteArray());
    }

    public void onVideoPacket(Publication publication, int timestamp, PacketBuffer buff) {
        onVideoPacket(publication, timestamp, buff.toByteArray());
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @return the last round trip time measured on the session in ms, -1 when unknown
     */
    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public void setFlowWriter(FlowWriter flowWriter) {
        this.flowWriter = flowWriter;
    }
    public FlowWriter getFlowWriter() {
        return flowWriter;
    }

}
