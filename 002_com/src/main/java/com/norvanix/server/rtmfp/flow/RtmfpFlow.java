/*
 * Receives the fragments of one flow and turns them into dispatched messages. handleFragment feeds
 * each fragment to the packet handler until the flow is completed. release then parses the
 * assembled payload, dispatches non-empty messages back to this flow through accept, clears the
 * handler's part buffer and completes the flow when the end bit is set. createAck and sendAcks
 * build acknowledgements from the handler's stage, window and lost ranges, batching acks of other
 * served flows into one request list. The FlowWriter built in the constructor handles outgoing
 * data and records the current command's transaction id as its start stage.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.HandshakeCrypto;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.stats.RtmfpPacketHandler;
import com.norvanix.server.rtmfp.stats.errors.ErrorCodeException;
import com.norvanix.server.rtmfp.stats.errors.ProtocolException;
import com.norvanix.server.rtmfp.stats.errors.RtmfpException;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.command.Amf0Command;
import com.norvanix.server.rtmfp.command.EmptyMessage;
import com.norvanix.server.rtmfp.command.Message;
import com.norvanix.server.rtmfp.command.exception.ParseException;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.message.AckMessage;
import com.norvanix.server.rtmfp.message.FlowIdMessage;
import com.norvanix.server.rtmfp.message.InSessionRequest;
import com.norvanix.server.rtmfp.message.RequestList;
import com.norvanix.server.rtmfp.report.Report;
import com.norvanix.server.rtmfp.report.ReportFactory;
import com.norvanix.server.rtmfp.streams.TriState;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtmfpFlow extends FlowListenerAdapter implements ReportFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger("Flow");
    private static final Logger RELEASE_LOGGER = LoggerFactory.getLogger("release.Flow");
    private static final Logger PAYLOAD_LOGGER = LoggerFactory.getLogger("handlePayload.Flow");
    private static final Logger FLOW_LOGGER = LoggerFactory.getLogger(HexUtil.prefixed("Flow"));

    /**
     * Each named flag below is an alias of one of these bits, so pairs such as COMMAND_FLAG and
     * FLAG_EXTRA_HEADER, or FLAG_CLOSED and END_FLAG, test the same bit.
     */
    public static final Integer FLAG_128 = 0x80;
    public static final Integer FLAG_16 = 0x10;
    public static final Integer FLAG_32 = 0x20;
    public static final Integer FLAG_2 = 0x02;
    public static final Integer FLAG_1 = 0x01;
    /** Options (the flow signature) follow the header: the fragment opens a flow. */
    public static final Integer COMMAND_FLAG = FLAG_128;
    public static final Integer FLAG_EXTRA_HEADER = FLAG_128;
    /** More fragments of the message follow. */
    public static final Integer FLAG_HAS_NEXT_FRAGMENT = FLAG_16;
    public static final Integer ACK_ONLY_FLAG = FLAG_16;
    /** Earlier fragments of the message came before. */
    public static final Integer FLAG_HAS_PREVIOUS_FRAGMENT = FLAG_32;
    public static final Integer BEFORE_PART_FLAG = FLAG_32;
    /** The message is abandoned (sent without data). */
    public static final Integer FLAG_EMPTY_FRAGMENT = FLAG_2;
    public static final Integer RESET_FLAG = FLAG_2;
    /** Last fragment of the flow. */
    public static final Integer FLAG_CLOSED = FLAG_1;
    public static final Integer END_FLAG = FLAG_1;
    /** Reserved bit of the user data flags; nothing sets it. */
    public static final Integer ORDERED_FLAG = 0x04;
    /**
     * Identifier of this flow within its session; acks carry it both as header flow id and as flow
     * id.
     */
    protected int flowId;

    protected RtmfpClient client;

    /**
     * volatile. Once true, handleFragment stops feeding the packet handler and complete returns
     * early; nothing in this class sets it back to false.
     */
    private volatile boolean completed = false;

    private Session session;

    protected FlowWriter flowWriter;

    protected RtmfpPacketHandler packetHandler;


    /**
     * Leaves every field unset; ParsedFlow uses it and supplies the writer and handler through
     * setters.
     */
    public RtmfpFlow() {
    }

    public RtmfpFlow(int id, byte[] handler, String name, RtmfpClient conn, Session session) {
        this.flowId = id;
        this.client = conn;
        this.session = session;
        this.flowWriter = new FlowWriter(handler, session, id, TriState.on);
        this.flowWriter.setNameConnection(name);
        // The handler receives this flow, so its stats and reports refer back to this flow.
        this.packetHandler = new RtmfpPacketHandler(this);
    }

    /**
     * Parses a whole message only to read its type; ParseException reaches the caller.
     */
    public byte parseType(PacketBuffer data) throws ParseException {
        Message message = Message.parse(data);
        return message.getType();
    }


    /**
     * The space budget starts at PACKET_SIZE - 16 and each ack subtracts its size. Space is
     * checked before each poll, so the last ack added can take the budget below 12. For example,
     * with 20 left, an ack of size 10 is added, 10 remains and the loop stops. If no flow has a
     * pending ack, an empty list is still sent.
     */
    public void sendAcks() {
        RequestList list = new RequestList();
        int size = HandshakeCrypto.PACKET_SIZE - 16;
        // This flow's ack goes first, and only when the session still held it among its served
        // flows.
        if (session.removeServedFlow(this) != null) {
            AckMessage ack = createAck();
            size -= ack.getSize();
            list.addMessage(ack);
        }
        // pack acks of other served flows while space remains
        RtmfpFlow flow;
        while (size > 12 && (flow = session.pollServedFlow()) != null) {
            AckMessage ack = flow.createAck();
            size -= ack.getSize();
            list.addMessage(ack);
        }
        session.send((InSessionRequest) list);
    }


    /**
     * countLostBytes fills lostRanges and returns their encoded length. The ack size is the
     * varIntLength of flowId, bufferSize and stage plus that length, so with no lost ranges it is
     * the three varint lengths alone.
     */
    public AckMessage createAck() {
        ArrayList lostRanges = new ArrayList<>();

        int lostRangesLength = packetHandler.countLostBytes(lostRanges);

        int bufferSize = packetHandler.availableWindow();
        int stage = packetHandler.getStage();

        // A writer with no data advertises a buffer size of 0, whatever window the handler
        // reports.
        if (flowWriter.getData() == null) {
            bufferSize = 0;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.info("constructAck flowId: " + flowId + " stage: " + stage + " bufferSize: " + bufferSize + " lostRanges: " + lostRanges + " size: " + lostRangesLength);
        }

        AckMessage r = new AckMessage();
        r.setEchoTime(session.getTimeOffset());
        r.setFlowIdHeader(getFlowId());
        r.setFlowId(flowId);
        r.setBufferSize(bufferSize);
        r.setSequenceNumberConfirmedByAck(stage);
        r.setLostRanges(lostRanges);
        r.setSize(
                HexUtil.varIntLength(flowId) +
                        HexUtil.varIntLength(bufferSize) +
                        HexUtil.varIntLength(stage) +
                        lostRangesLength);
        return r;
    }

    /**
     * The result is false only when the flags are ack-only without end-of-message and the handler
     * did not report an end. A completed flow, a caught RtmfpException or a caught
     * ProtocolException leaves the handler's result at false, so the flags alone decide. Any other
     * flags force true.
     */
    public boolean handleFragment(int id, int counter, PacketBuffer data, byte flags) throws ErrorCodeException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("fragmentHandler remoteStage: %d deltaNAck: %d flags: %s data: %s",
                    id, counter, HexUtil.toHex(flags), HexUtil.toHex(data.toByteArray()), 30));
        }
        boolean endMessage = false;

        if (!completed) {
            try {
                endMessage = packetHandler.handle(data, id, counter, flags);
            } catch (RtmfpException m) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.info("MessageEnd detected");
                }
            } catch (ProtocolException e) {
                LOGGER.warn(e.getMessage());
            }
        }
        if (RtmfpPacketHandler.isEndOfMessage(flags) || !RtmfpPacketHandler.isAckOnly(flags)) {
            endMessage = true;
        }
        return endMessage;
    }

    /**
     * handlePayload dispatches first, so the start stage it sets from a command's transaction id
     * holds only during dispatch and is reset to 0 right after. The FLAG_1 bit then completes the
     * flow.
     */
    public void release(PacketBuffer data, byte flags) {
        if (RELEASE_LOGGER.isDebugEnabled()) {
            RELEASE_LOGGER.debug(HexUtil.logLine(String.format("release|%d|%s|%s|%s", flowId, HexUtil.toHex(flags), HexUtil.toHex(data.toByteArray(), 30), this.getClass().getSimpleName())));
        }
        handlePayload(data);
        if (RELEASE_LOGGER.isDebugEnabled()) {
            int position = data.getPosition();
            String payload = HexUtil.toHex(data.toByteArray(), 30);
            RELEASE_LOGGER.debug(HexUtil.logLine(String.format("handled|%d|%s|%s", position, payload, this.getClass().getSimpleName())));
        }

        flowWriter.setStartStage(0.0);
        packetHandler.clearPartBuffer();
        if ((flags & FLAG_1) != 0) {
            complete();
        }

    }

    /**
     * A parse failure is logged and the payload dropped. An EmptyMessage is neither dispatched nor
     * allowed to touch the start stage.
     */
    public void handlePayload(PacketBuffer data) {
        Message message;
        try {
            message = Message.parse(data);
        } catch (ParseException e) {
            LOGGER.warn(e.getMessage());
            return;
        }
        boolean isEmptyMessage = message instanceof EmptyMessage;
        if (!isEmptyMessage) {
            // Non-command messages dispatch with a start stage of 0, while an Amf0Command with
            // transaction id 2 dispatches with 2.0.
            flowWriter.setStartStage(0.0);
            if (message instanceof Amf0Command) {
                flowWriter.setStartStage(((Amf0Command) message).getTransactionId());
            }
            message.accept(this);
        }
    }

    /**
     * Only logs the loss; it does not change any flow state.
     */
    protected void onFragmentsLost(int count) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.info(count + " fragments lost on flow id: " + flowId);
        }
    }

    /**
     * Idempotent: the packet handler is reset only on the first call, and later calls just log.
     */
    public void complete() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.info("complete id: " + flowId);
        }
        if (completed) {
            return;
        }
        packetHandler.reset();
        if (flowWriter.getData() != null) {
            LOGGER.debug("Flow " + flowId + " isCompleted");
        }
        completed = true;
    }

    /**
     * Sends a FlowIdMessage sized 1 plus the varint length of flowId, but only while the flow is
     * not completed. It does not mark the flow completed, so each call before completion sends
     * another message.
     */
    protected void fail(String errorMessage) {
        LOGGER.error("Flow " + flowId + " failed : %s" + errorMessage);
        if (!completed) {
            FlowIdMessage f = new FlowIdMessage();
            f.setSessionId(session.getSessionId());
            f.setEchoTime(session.getTimeOffset());
            f.setFlowId(flowId);
            f.setSize(1 + HexUtil.varIntLength(flowId));
            session.send(f);
        }
    }

    /**
     * Completes the flow first, which is a no-op if already done, then closes the writer.
     */
    public void destroy() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.info("destroy id: " + flowId);
        }
        complete();
        flowWriter.close();
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getFlowId() {
        return flowId;
    }

    public void setPacketHandler(RtmfpPacketHandler packetHandler) {
        this.packetHandler = packetHandler;
    }

    public FlowWriter getFlowWriter() {
        return flowWriter;
    }

    /**
     * Each nested reference is null-checked, so this also works on flows built with the
     * no-argument constructor.
     */
    @Override
    public String toString() {
        return "Flow{" +
                "id=" + flowId +
                ", peer=" + (client != null ? client.getClientId() : null) +
                ", completed=" + completed +
                ", session=" + (session != null ? session.getSessionId() : null) +
                ", flowWriter=" + (flowWriter != null ? flowWriter.getFlowWriterId() : null) +
                ", fragmentHandler=" + (packetHandler != null ? packetHandler.getStage() : null) +
                '}';
    }

    /**
     * Delegates to the packet handler, which must be set.
     */
    @Override
    public Report createReport(String prefix, String suffix) {
        return packetHandler.createReport(prefix, suffix);
    }
}
