package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.amf.AMFObjectWriter;
import com.norvanix.server.rtmfp.amf.AMFReader;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.streams.StreamRegistry;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The NetConnection flow of a session: it answers connect (through the client's handler),
 * createStream and deleteStream, keeps the addresses of setPeerInfo, and hands every other
 * command to the client as a remote call. Its writer is the client's writer and is critical:
 * when it closes, the session fails.
 */
public class ReaderVisitor extends RtmfpFlow {

    private static final Logger LOGGER = LoggerFactory.getLogger("ReaderVisitor");

    public static final byte[] READER_SIGNATURE = {0x00, 0x54, 0x43, 0x04, 0x00};
    public static final String READER_NAME = "NetConnection";

    public ReaderVisitor(int flowId, RtmfpClient client, Session session) {
        super(flowId, READER_SIGNATURE, READER_NAME, client, session);
        // Set at construction, so closing this writer, as a rejected connect does, fails the
        // session.
        flowWriter.setCritical(true);
    }

    @Override
    public void onReader(String name, AMFReader reader) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Command " + name + " on flow " + flowId);
        }
        switch (name) {
            case "connect":
                connect(reader);
                break;
            case "setPeerInfo":
                while (reader.available()) {
                    Object address = reader.read();
                    if (address instanceof String) {
                        // Values that are not strings are skipped.
                        client.getAddresses().add((String) address);
                    }
                }
                break;
            case "createStream": {
                FlowBuffer result = flowWriter.writeResult();
                // The new index is sent as a double, the only AMF0 number type.
                result.getWriter().writeObject(StreamRegistry.getInstance().nextIndex().doubleValue());
                result.markClosed();
                break;
            }
            case "deleteStream":
                // The first argument must be a number. Anything else throws ClassCastException,
                // and null throws NullPointerException.
                StreamRegistry.getInstance().destroyIndex(((Number) reader.read()).intValue());
                break;
            default:
                // false means nothing handled the call, so the caller gets Call.Failed.
                if (!client.onMessage(name, reader)) {
                    flowWriter.writeErrorResponse("Call.Failed", "Method '" + name + "' not found");
                }
        }
    }

    /**
     * The client's handler decides, maybe later on another thread; the answer then carries the
     * transaction id of the connect command.
     */
    private void connect(AMFReader reader) {
        // Set before onConnection so the handler can already write through the client.
        client.setFlowWriter(flowWriter);
        // Saved now because the answer may come after later commands have changed the start stage.
        final Double transactionId = flowWriter.getStartStage();
        CompletableFuture<Boolean> accepted;
        try {
            accepted = client.onConnection(reader, null);
        } catch (RuntimeException e) {
            LOGGER.error("Connect failed on session flow " + flowId, e);
            // A handler that throws counts as a rejection.
            accepted = CompletableFuture.completedFuture(false);
        }
        accepted.whenComplete((allowed, error) -> {
            // Restores the connect's transaction id so that the result answers connect.
            flowWriter.setStartStage(transactionId);
            if (error == null && Boolean.TRUE.equals(allowed)) {
                AMFObjectWriter response = flowWriter.resultWriter("Connect.Success", "Connection succeeded");
                response.write("objectEncoding", 3.0);
                response.endObject();
            } else {
                flowWriter.writeErrorResponse("Connect.Rejected", "Connection rejected");
                // Closing the critical writer after the rejection ends the session.
                flowWriter.close();
            }
        });
    }
}
