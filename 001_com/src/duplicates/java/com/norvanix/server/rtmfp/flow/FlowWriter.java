/*
 * Queues outgoing messages for one flow and turns them into packets for a Flash client. The create
 * methods add a Message to the queue and write a header into it. Callers then write the body and
 * finish it. flush() takes every ready message, cuts it into fragments, gives each fragment the
 * next stage number and packs the fragments into packets sized by Limits.PACKET_SIZE. Each
 * fragment is also handed to the RequestSender, and each full packet goes out through the Sender.
 * The queue is guarded by synchronizing on the list, the stage counter is atomic, and once closed
 * is set, addMessage only returns the discard message.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.Limits;
import com.norvanix.server.rtmfp.amf.AMFObjectWriter;
import com.norvanix.server.rtmfp.flow.exception.FlowClosedException;
import com.norvanix.server.rtmfp.flow.request.RequestChunk;
import com.norvanix.server.rtmfp.flow.request.RequestSender;
import com.norvanix.server.rtmfp.io.AmfOutput;
import com.norvanix.server.rtmfp.net.session.RtmfpSession;
import com.norvanix.server.rtmfp.net.session.message.Chunk;
import com.norvanix.server.rtmfp.net.session.message.FirstChunkMessage2;
import com.norvanix.server.rtmfp.net.session.message.Message2;
import com.norvanix.server.rtmfp.net.session.message.MessageList;
import com.norvanix.server.rtmfp.net.session.message.Packet2;
import com.norvanix.server.rtmfp.packet.PacketReader;
import com.norvanix.server.rtmfp.report.Report;
import com.norvanix.server.rtmfp.report.ReportSource;
import com.norvanix.server.rtmfp.streams.MediaStream;
import com.norvanix.server.rtmfp.streams.StreamReader;
import com.norvanix.server.rtmfp.streams.StreamSource;
import com.norvanix.server.rtmfp.streams.StreamWriter;
import com.norvanix.server.rtmfp.util.ByteUtils;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Для отправки данных во Flash клиент.
 */
public class FlowWriter implements ReportSource {
    private static final Logger log = LoggerFactory.getLogger(FlowWriter.class.getSimpleName());
    private static final Logger dumpLog = LoggerFactory.getLogger("dump." + FlowWriter.class.getSimpleName());
    private static final Logger sendLog = LoggerFactory.getLogger("send." + FlowWriter.class.getSimpleName());
    private static final Logger incStageLog = LoggerFactory.getLogger("incStage." + FlowWriter.class.getSimpleName());
    /**
     * Returned by addMessage instead of a queued message when the writer is closed, has no data or
     * its session is closed. Its output is a private AmfBuffer, so anything written to it is never
     * sent.
     */
    private SizedMessage discardMessage = new SizedMessage();
    private int writerId;
    private int flowId;
    private byte[] data;
    private RtmfpSession session;
    /**
     * Volatile so that a close made on one thread is seen by readers such as isDone() on another
     * thread without locking.
     */
    private volatile boolean closed;
    private Window window;
    /** Очередь сообщений на отправку */
    private final List<Message> messages = new ArrayList<>();
    /**
     * Sequence number for fragments, incremented once per fragment by nextStage(). Zero means no
     * fragment has been numbered since the last reset, which hasStage(), clear() and close() test.
     */
    private AtomicInteger stage = new AtomicInteger(0);
    private Double timestamp;
    private String connectionName;
    private boolean critical = false;
    private RequestSender sender;
    private Sender acknowledger;

    /**
     * A value of -1 or 0 turns the limit off. When it is positive, flush() closes the current
     * packet once that many messages have been packed in the same flush call.
     */
    private int fragmentLimit = -1;

    public FlowWriter() {
    }

    /**
     * The window takes its settings from the session config. Both the Sender and the RequestSender
     * are bound to this writer and the stream source, and writerId stays 0 until setWriterId is
     * called.
     */
    public FlowWriter(byte[] data, RtmfpSession session, int flowId, StreamSource streamSource) {
        this.writerId = 0;
        this.closed = false;
        this.timestamp = 0.0;
        this.flowId = flowId;
        this.session = session;
        this.window = new Window(session.getConfig());
        acknowledger = new Sender(session, this, streamSource);
        this.data = data;
        this.session.registerFlow(this);
        sender = new RequestSender(session, this, streamSource);
    }

    public void setFragmentLimit(int limit) {
        this.fragmentLimit = limit;
    }

    public StreamReader createReader() {
        StreamReader reader = new StreamReader(data, session, flowId);
        return reader;
    }

    public StreamWriter createStream() {
        StreamWriter stream = new StreamWriter(data, session, flowId);
        return stream;
    }

    /**
     * closed is set before clear(), so the empty end message that clear() would add becomes the
     * discard message. Only a pending acknowledgement can still go out in the flush that follows.
     */
    public void terminate() {
        closed = true;
        clear();
    }

    /**
     * sendPending() stops sending once the writer is closed and every queued message has been
     * flushed or cleared.
     */
    public boolean isDone() {
        return closed && messages.isEmpty();
    }

    public boolean isClosed() {
        return closed;
    }

    public void onFailure(String message) {
        log.warn("FlowWriter " + writerId + " has failed : " + message);
        // A closed writer only logs the failure. Otherwise the queue is dropped, stage numbering
        // restarts at 0, the sender is reset and the writer registers itself with the session
        // again.
        if (closed) {
            return;
        }
        // clear() runs before resetStage(). If any stage was used, it queues and flushes an empty
        // finished message, which takes one more stage number before the counter goes back to
        // zero.
        clear();
        resetStage();
        sender.reset();
        session.registerFlow(this);
    }

    /**
     * Пометить, что все не обработанное можно сбросить
     */
    public void clear() {
        if (log.isDebugEnabled()) {
            log.debug("clear id - " + writerId);
        }
        // Stage numbers are kept here. Only the queue, the sender state and, after the end
        // message, the window are reset.
        synchronized (messages) {
            messages.clear();
        }
        sender.reset();
        // A flow that never numbered a fragment has nothing to end, so no end message is sent and
        // the window is left as it is.
        if (stage.get() > 0) {
            addMessage(0).finish();
            flush();
            window.reset();
        }
    }

    /**
     * Закрыть поток. Все сообщения дошедшие до этого будут отправлены.
     * После этого поток нельзя будет использовать
     */
    public void close() {
        if (log.isDebugEnabled()) {
            log.debug("close this: " + this);
        }
        if (closed) {
            return;
        }
        // The empty end message must be queued before closed is set, because addMessage returns
        // the discard message once the writer is closed. It is added only when nothing else is
        // still queued.
        if (hasStage() && getPendingCount() == 0) {
            addMessage(0).finish();
        }
        closed = true;
        // Messages that are not finished yet stay queued after this flush, so isDone() stays false
        // until they are flushed or cleared.
        flush();
        // For a critical writer, close only logs here. The FlowClosedException is thrown by the
        // next sendPending() call.
        if (critical) {
            log.warn("FlowWriter closed for FlowConnection flow. The session must be closed here. this: " + this);
        }

    }

    protected AMFObjectWriter createResultResponse(String code, String description) {
        // The returned writer still has its object open, so the caller must call endObject() as
        // writeStatus and writeError do.
        return createAmfResponse("_result", code, description);
    }

    /**
     * Записать статусный ответ
     */
    public void writeStatus(String code, String description) {
        if (log.isDebugEnabled()) {
            log.debug("writeStatusResponse code: " + code + " description: " + description);
        }
        AMFObjectWriter writer = createAmfResponse("onStatus", code, description);
        writer.endObject();

    }

    /**
     * Записать ошибку
     */
    public void writeError(String code, String description) {
        AMFObjectWriter writer = createAmfResponse("_error", code, description);
        writer.endObject();
    }


    /**
     * Отправка клиенту данных.
     */
    public void sendPending() throws FlowClosedException {
        // Nothing is sent for a closed session or a finished writer. Otherwise the acknowledger is
        // always prepared, but the acknowledger and the current stage are sent only when the
        // window allows it.
        if (!session.isClosed() && !isDone()) {
            acknowledger.prepare();
            if (window.canSend()) {
                acknowledger.send();
                sender.sendStage(stage.get(), writerId, data, flowId);
            }
        }
        // This check runs even when nothing was sent, so every call on a closed critical writer
        // throws.
        if (critical && closed) {
            throw new FlowClosedException();
        }
    }

    public void sendMessage(Chunk message) {
        acknowledger.send();
        sender.send(message);
    }

    public void cancelMessages(int count) {
        // Keeps the first count queued messages and removes the rest. For example, with 5 pending
        // and count 2, indexes 2 to 4 are removed and 2 remain. A count of 5 or more only logs an
        // error.
        if (count >= getPendingCount()) {
            log.error("Impossible to cancel " + count + " message on flowWriter " + writerId);
            return;
        }
        synchronized (messages) {
            // удаляем все сообщения начиная с позиции count
            while (messages.size() > count) {
                messages.remove(count);
            }
        }
    }

    /**
     * size is passed to the Message constructor. The message goes to the end of the queue, but it
     * is only sent once it is ready.
     */
    private Message addMessage(int size) {
        if (closed || data == null || session.isClosed()) {
            return discardMessage;
        }
        Message message = new Message(size);
        synchronized (messages) {
            if (log.isDebugEnabled()) {
                log.debug("add message: " + message);
            }
            messages.add(message);
        }
        return message;
    }

    private Message addSystemMessage() {
        return addMessage(5000);
    }

    /**
     * Layout: 0x14, int 0, 0x02, a two-byte length and the command bytes in the platform default charset, 0x00, the
     * timestamp as a double, then 0x05.
     */
    private void writeConnectHeader(AmfOutput output, String command, double timestamp) {
        output.writeByte((byte) 0x14);

        output.writeInt(0);
        output.writeByte((byte) 0x02);
        // getBytes() uses the platform default charset. The length is written high byte first and
        // only its low 16 bits are kept, so "_result" (7 bytes) gives 0x00 0x07.
        byte[] commandBytes = command.getBytes();
        output.writeByte((byte) (commandBytes.length >> 8));
        output.writeByte((byte) commandBytes.length);
        output.writeBytes(commandBytes);
        output.writeByte((byte) 0x00);

        output.writeDouble(timestamp);
        output.writeByte((byte) 0x05);
    }

    public Message createMessage(boolean typedData, int size) {
        Message message;
        // Untyped data gets a 5-byte prefix (0x04 and an int 0), which is why size is raised by 5.
        // Typed data gets no prefix, so the caller writes its own.
        if (!typedData) {
            message = addMessage(size + 5);
            message.getOutput().writeByte((byte) 0x04);
            message.getOutput().writeInt(0);
        } else {
            message = addMessage(size);
        }
        return message;
    }

    public Message createCommandMessage(String subject, int size) {
        // The 6 extra bytes cover the 0x0F byte, the 0x00 byte and the int 0 written before the
        // subject, which is written as an AMF value.
        Message message = addMessage(size + 6);
        message.getOutput().writeByte((byte) 0x0F);
        message.getOutput().writeByte((byte) 0x00);
        message.getOutput().writeInt(0);
        message.getAmf().write(subject);
        return message;
    }

    public Message createStringMessage(String value) {
        Message message = addMessage(10000);
        // The value is written in the command name position of the header, with a timestamp of 0.
        writeConnectHeader(message.getOutput(), value, 0);
        return message;
    }

    public Message createResultMessage() {
        Message message = addSystemMessage();
        // The timestamp field is unboxed here, so it must not be null. The full constructor sets
        // it to 0.0, but the no-argument constructor leaves it null until setTimestamp is called.
        writeConnectHeader(message.getOutput(), "_result", timestamp);
        return message;
    }

    AMFObjectWriter createAmfResponse(String command, String code, String description) {
        if (log.isDebugEnabled()) {
            log.debug("writeAMFResponse " + "name: " + command + " code: " + code + " description: " + description);
        }
        Message message = addSystemMessage();

        writeConnectHeader(message.getOutput(), command, timestamp);

        // The code is appended after a dot, so connectionName "A" with code "Success" gives
        // "A.Success". An empty or null code leaves connectionName unchanged.
        String name = connectionName;
        if (!Strings.isNullOrEmpty(code)) {
            name += ".";
            name += code;
        }


        // AMF0 is forced only while level, code and description are written, and the caller's
        // preference is restored afterwards. Fields the caller adds later use the restored
        // preference.
        boolean amf0Preference = message.getAmf().isAmf0Preference();
        message.getAmf().setAmf0Preference(true);
        AMFObjectWriter writer = new AMFObjectWriter(message);
        // Only "_error" gets level "error". Both "onStatus" and "_result" get "status".
        if (command.equals("_error")) {
            writer.write("level", "error");
        } else {
            writer.write("level", "status");
        }
        writer.write("code", name);
        if (!Strings.isNullOrEmpty(description)) {
            writer.write("description", description);
        }
        message.getAmf().setAmf0Preference(amf0Preference);

        if (log.isDebugEnabled()) {
            log.debug("writeAMFResponse message: " + message);
        }
        return writer;
    }

    public void flush() {
        if (log.isDebugEnabled()) {
            String type = "";
            if (this instanceof MediaStream) {
                byte mediaType = ((MediaStream)this).getMediaType();
                if (mediaType == 0x08) {
                    type = "audio";
                } else if (mediaType == 0x09) {
                    type = "video";
                }
            }
            log.debug("flush id: " + getWriterId() + " messages: " + messages.size() + " type: " + type);
        }

        // The room for each packet is PACKET_SIZE less 16 bytes, and less the acknowledgement
        // chunk that may open the packet.
        int maxPacketLen = Limits.PACKET_SIZE - 0x10;
        boolean needFirstChunk = true;

        MessageList batch = new MessageList();
        int packetLen = appendAcknowledgement(batch, maxPacketLen);

        int fragNum = 0;
        synchronized (messages) {
            for (Iterator<Message> i = messages.iterator(); i.hasNext(); ) {
                Message message = i.next();
                // A message that is not ready stays in the queue in its place, but ready messages
                // behind it are still sent in this flush.
                if (!message.isReady()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Message not ready for send to flash. FlowWriter:" + writerId + "; Message:" + message.toString());
                    }
                    continue;
                }
                i.remove();
                if (log.isDebugEnabled()) {
                    log.debug("flush message: " + message);
                }
                // startMessage and window.record are called once per message, not once per
                // fragment.
                sender.startMessage();
                window.record();
                int fragmentIndex = 0;

                PacketReader reader = message.getReader();

                int remaining = reader.remaining();
                do {
                    int size = remaining;
                    // Each fragment costs its payload plus 4 bytes. The first chunk of a packet
                    // also adds the FirstChunkMessage2 header size.
                    int infoLength = size + 4;
                    byte flags = 0;
                    int headerSize = 12;
                    if (fragmentIndex > 0) {
                        flags |= Flow.FLAG_HAS_PREVIOUS.intValue();
                    }

                    // Every fragment takes a new stage number before it is placed, so a message
                    // split in three uses three consecutive stages.
                    int stage = nextStage();

                    // A new packet starts when fewer than 12 bytes of room are left or the
                    // fragment limit is reached. fragNum is not reset when a packet is sent, so
                    // once the limit is hit every later fragment in this call starts its own
                    // packet.
                    if (packetLen < headerSize || (fragNum >= fragmentLimit && fragmentLimit > 0)) {
                        sendPacket(batch);
                        needFirstChunk = true;
                        maxPacketLen = Limits.PACKET_SIZE - 16;
                        batch = new MessageList();
                        packetLen = appendAcknowledgement(batch, maxPacketLen);
                    }
                    Message2 messageChunk;
                    // Only the first chunk of each packet is a FirstChunkMessage2, and it carries
                    // the flow's data bytes.
                    if (needFirstChunk) {
                        final FirstChunkMessage2 firstChunkMessage = new FirstChunkMessage2();
                        firstChunkMessage.setData(data);
                        messageChunk = firstChunkMessage;
                    } else {
                        messageChunk = new Message2();
                    }
                    needFirstChunk=false;
                    messageChunk.setSenderId(sender.getSenderId());
                    messageChunk.setFlowId(flowId);
                    messageChunk.setWriterId(writerId);
                    messageChunk.setStage(stage);
                    messageChunk.setRemoteAddress(session.getRemoteAddress());
                    messageChunk.setFlowWriter(this);

                    if (messageChunk instanceof FirstChunkMessage2) {
                        FirstChunkMessage2 firstChunkMessage2 = (FirstChunkMessage2) messageChunk;
                        infoLength += firstChunkMessage2.getHeaderSize();
                    }

                    // не помещается в текущий пакет: берем только часть сообщения
                    if (infoLength > packetLen) {
                        size = packetLen - (infoLength - size);
                        infoLength = packetLen;
                        packetLen = infoLength - packetLen;
                        flags |= Flow.FLAG_HAS_NEXT.intValue();
                    } else {
                        packetLen -= infoLength;
                    }
                    final byte[] buffer = reader.readBytes(size);


                    messageChunk.setFlags(flags);
                    messageChunk.setPayload(buffer);
                    // The size recorded on the chunk is 3 less than the bytes it takes up in the
                    // packet.
                    messageChunk.setSize(infoLength - 3);
                    batch.add(messageChunk);
                    if (sendLog.isDebugEnabled())
                        sendLog.debug("SEND(Construct RequestList): flowWriter id:" + writerId + " SN:" + stage + " fragmentIndex: " + fragmentIndex);
                    // fragmentIndex is the byte offset of this fragment inside the message. The
                    // RequestSender keeps every fragment together with its flags and stage.
                    sender.addChunk(new RequestChunk(fragmentIndex, flags, stage, buffer));

                    remaining -= size;
                    // The index moves forward by bytes, so a second fragment after a 96-byte first
                    // one has index 96.
                    fragmentIndex += size;
                } while (remaining > 0);
                fragNum++;
                if (sendLog.isDebugEnabled()){
                    sendLog.debug("SEND(Constructed RequestList): flowWriter id:" + writerId + " message: " + message.toString());
                }
                if (dumpLog.isDebugEnabled()) {
                    dumpLog.debug(ByteUtils.formatLog("id:" + writerId + " message: " + message.toString()));
                }
            }
        }
        // The last batch is sent only if it has something in it. An acknowledgement alone counts
        // as an item.
        if (batch.getItems().size() > 0) {
            sendPacket(batch);
        }
    }

    /**
     * Takes the control flow's next acknowledgement, if there is one, and returns the room left
     * after subtracting its size. With no control flow or no acknowledgement, packetLen comes back
     * unchanged.
     */
    private int appendAcknowledgement(MessageList batch, int packetLen) {
        final Flow flow = session.getControlFlow();
        if (flow != null) {
            Chunk acknowledgement = flow.nextAcknowledgement();
            if (acknowledgement != null) {
                packetLen -= acknowledgement.getSize();
                batch.add(acknowledgement);
            }
        }
        return packetLen;
    }

    public void acknowledge() {
        // Passes the highest stage numbered so far, not a stage taken from the peer.
        sender.onAcknowledge(stage.get());
    }

    public void sendPacket(Packet2 packet) {
        acknowledger.send(packet);
    }

    public int getPendingCount() {
        synchronized (messages) {
            return messages.size();
        }
    }

    public void setWriterId(int id) {
        writerId = id;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public void setTimestamp(Double timestamp) {
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    public void setSession(RtmfpSession session) {
        this.session = session;
    }

    public int getFlowId() {
        return flowId;
    }

    public void setSender(RequestSender sender) {
        this.sender = sender;
    }

    public int nextStage() {
        // The counter is incremented before it is read, so the first stage after a reset is 1.
        int s = stage.incrementAndGet();
        if (incStageLog.isDebugEnabled()) {
            incStageLog.debug("incStage: " + s);
        }
        return s;
    }

    public void resetStage() {
        stage.set(0);
    }

    public boolean hasStage() {
        return stage.get() > 0;
    }

    public void addStage(int count) {
        stage.addAndGet(count);
    }

    public int getWriterId() {
        return writerId;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Double getTimestamp() {
        return timestamp;
    }

    public void setStage(int i) {
        stage.set(i);
    }

    public int getStage() {
        return stage.get();
    }

    RequestSender getSender() {
        return sender;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public boolean isCritical() {
        return critical;
    }

    /**
     * Returns the live queue, not a copy. Callers must synchronize on it as this class does.
     */
    public List<Message> getMessages() {
        return messages;
    }

    public void setFlowId(int flowId) {
        this.flowId = flowId;
    }

    @Override
    public String toString() {
        return "FlowWriter{" +
                "id=" + writerId +
                ", flowId=" + flowId +
                ", closed=" + closed +
                ", stage=" + stage +
                ", critical=" + critical +
                ", nameConnection='" + connectionName + '\'' +
                ", session=" + (session != null ? session.getId(): null) +
                '}';
    }

    public Window getWindow() {
        return window;
    }

    public RtmfpSession getSession() {
        return session;
    }

    @Override
    public Report createReport(String name, String value) {
        return sender.createReport(name, value);
    }

    public boolean isBusy() {
        return sender.isBusy();
    }
}
