/*
 * Builds outbound messages for one flow and turns the closed ones into sequenced fragments.
 * Factory methods append messages to a shared list. flushMessages removes the closed ones in
 * order, cuts each into fragments that fit the packet room and numbers every fragment from the
 * stage counter. It records each fragment with the SentMessageControl and hands request lists to
 * the BurstAvoidanceWriter. flush ticks the sender, flushes, and lets the flow channel raise its
 * messages whenever the AdaptiveTimer fires, while acknowledge passes acks to the channel.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.HandshakeCrypto;
import com.norvanix.server.rtmfp.amf.AMFObjectWriter;
import com.norvanix.server.rtmfp.io.ByteReader;
import com.norvanix.server.rtmfp.flow2.SentFragment;
import com.norvanix.server.rtmfp.flow2.SentMessageControl;
import com.norvanix.server.rtmfp.exceptions.RtmfpException;
import com.norvanix.server.rtmfp.io.BinaryStream;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.message.AckMessage;
import com.norvanix.server.rtmfp.message.InSessionRequest;
import com.norvanix.server.rtmfp.message.RequestList;
import com.norvanix.server.rtmfp.message.RequestNormal;
import com.norvanix.server.rtmfp.message.RequestSpecial;
import com.norvanix.server.rtmfp.report.Report;
import com.norvanix.server.rtmfp.report.ReportFactory;
import com.norvanix.server.rtmfp.streams.AudioStream;
import com.norvanix.server.rtmfp.streams.StreamWriter;
import com.norvanix.server.rtmfp.streams.TriState;
import com.norvanix.server.rtmfp.streams.VideoStream;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Class for creating messages and writing to the client flow.
 *
 */
public class FlowWriter implements ReportFactory {
    private static final Logger log = LoggerFactory.getLogger("FlowWriter");
    /**
     * Separate logger categories let hex dumps, per-fragment send traces and sequence increments
     * be switched on independently of the main log.
     */
    private static final Logger dumpLog = LoggerFactory.getLogger("dump.FlowWriter");
    private static final Logger sendLog = LoggerFactory.getLogger("send.FlowWriter");
    private static final Logger incStageLog = LoggerFactory.getLogger("incStage.FlowWriter");

    /**
     * Returned by newMessage in place of a new buffer when the writer is closed, has no data or
     * the session is closed; it is never queued, so anything written into it is not sent.
     */
    private DefaultMessage emptyMessage = new DefaultMessage();
    private int flowWriterId;
    private int flowId;
    private byte[] data;
    private Session session;
    /**
     * Once true, newMessage hands out only emptyMessage, close returns early and fail does nothing
     * after logging.
     */
    private volatile boolean closed;
    /**
     * Started for every flushed message and stopped by resetFlow; flush uses its tick to decide
     * when the flow channel raises messages.
     */
    private AdaptiveTimer timer;
    /**
     * Pending outgoing messages in creation order; every change this class makes to the list (add,
     * clear, remove) happens while holding the list's own lock.
     */
    private final List<FlowBuffer> messages = new ArrayList<>();
    /**
     * Last sequence number handed out; hasStage and resetFlow treat any value above 0 as meaning
     * fragments have already been numbered.
     */
    private AtomicInteger stage = new AtomicInteger(0);
    /**
     * Written as the stage number of _result and AMF responses; it is 0 after the full constructor
     * but null after the no-argument one, where writeCommand's unboxing needs setStartStage first.
     */
    private Double startStage;

    /**
     * Prefix of the code in AMF responses; a non-empty code is appended after a dot.
     */
    private String nameConnection;
    /**
     * When set, close logs a warning and flush throws RtmfpException once the writer is closed.
     */
    private boolean critical = false;
    private SentMessageControl flowChannel;
	
    private BurstAvoidanceWriter sender;
	/**
	 * Compared with the number of messages already fragmented in the current flushMessages call;
	 * any value of 0 or below, such as the default -1, turns the check off.
	 */
	private int messagesPerPacket=-1;
	

    /**
     * Leaves session, timer, sender and flow channel null; timer and sender have no setters, so
     * flushing and acknowledging need the full constructor.
     */
    public FlowWriter() {
    }

    public void setMessagesPerPacket(int n){
        messagesPerPacket=n;
    }
    public FlowWriter(byte[] data, Session session, int flowId, TriState tristate) {
        // The id stays 0 until setFlowWriterId; the sender and flow channel receive this writer
        // and the same tristate.
        flowWriterId = 0;
        closed = false;
        startStage = 0d;
        this.flowId = flowId;
        this.session = session;
        this.timer = new AdaptiveTimer(session.getState());
        
            this.sender = new BurstAvoidanceWriter(session, this, tristate);
        
        this.data = data;
        session.addFlowWriter(this);
        flowChannel = new SentMessageControl(session, this,tristate);
    }

    public AudioStream audioStream() {
        // Each call builds a new stream over this writer's data, session and flow id; nothing is
        // cached here or in videoStream.
        return new AudioStream(data, session, flowId);
    }

    public VideoStream videoStream() {
        return new VideoStream(data, session, flowId);
    }
    /**
     * Stop writing to FlowWriter
     */
    public void stop() {
        closed = true;
        // Because closed is already true, the end marker that resetFlow creates is the shared
        // emptyMessage and is not queued; pending messages are still cleared, the channel reset
        // and, with stage above 0, the timer stopped.
        resetFlow();
    }

    public boolean isDone() {
        // Holds only when closed and every queued message has been removed by a flush; flush skips
        // its sending work from then on.
        return closed && messages.isEmpty();
    }

    public boolean isClosed() {
        return closed;
    }
    public void fail(String reason){
        log.warn("FlowWriter "+flowWriterId+" has failed : "+reason);
        if (closed)
            return;
        resetFlow();
        // The stage is reset only after resetFlow, so the end marker it flushes is numbered after
        // the fragments already sent; later fragments restart at 1.
        resetStage();
        flowChannel.reset();
        session.addFlowWriter(this);
    }
    /**
     * Clear buffer. If anything was sent before, flushes an empty closed message and stops the timer.
     */
    public void resetFlow() {
        if (log.isDebugEnabled()) log.debug("clear id - " + flowWriterId);
        synchronized (messages) {
            messages.clear();
        }
        flowChannel.reset();
        // Since the list was just cleared, the end marker is the only queued message: capacity 0,
        // marked closed so flushMessages sends it at once, after which the timer stops.
        if (stage.get() > 0) {
            newMessage(0).markClosed();
            flushMessages();
            timer.stop();
        }

    }

    /**
     * Stop accepting new messages to the buffer, make buffer ready for processing by other threads and trying to flush
     * what is currently in it.
     */
    public void close() {
        if (log.isDebugEnabled()) log.debug("close this: " + this);

        if (closed) return;
        // A close marker is added only when something was sequenced and nothing is queued; if
        // messages are still queued, none is added.
        if (hasStage() && messageCount() == 0) {
            newMessage(0).markClosed();
        }
        // Set after the marker is queued, because newMessage refuses new messages once closed is
        // true.
        closed = true;
        flushMessages();
        if (critical) {
            log.warn("FlowWriter closed for FlowConnection flow. The session must be closed here. this: " + this);
        }
    }

    /**
     * Create result answer message with params
     * 
     * @see #writeAmfResponse(String, String, String)
     */
    protected AMFObjectWriter resultWriter(String id, String description) {
        return writeAmfResponse("_result", id, description);
    }

    public void writeStatusResponse(String code, String description) {
        if (log.isDebugEnabled()) log.debug("writeStatusResponse code: " + code + " description: " + description);
        // The object is ended at once, so a status carries only level, code and, if given,
        // description.
        writeAmfResponse("onStatus", code, description).endObject();
    }

    public void writeErrorResponse(String code, String description) {
        writeAmfResponse("_error", code, description).endObject();
    }

    /**
     * Ticks the sender and resends the messages when the timer fires
     */
    public void flush() throws RtmfpException {
        // Nothing is sent for a closed session or a finished writer, but the critical check below
        // still runs.
        if (!session.isClosed() && !isDone()) {

            sender.tick();
            // closed messages written since the last tick go out now
            flushMessages();
            // The sender is reset before the channel raises its messages with the current stage,
            // writer id, extra data and flow id.
            if (timer.tick()) {
                sender.reset();
                flowChannel.raiseMessages(stage.get(), flowWriterId, data, flowId);
            }
        }
        // A critical writer that is closed makes every flush throw, even when the session is
        // already closed.
        if (critical && closed) {
            throw new RtmfpException();
        }
    }

    /**
     * get ack message and begin analyse
     */
    public void acknowledge(AckMessage ack) {
        sender.reset();
        flowChannel.processAck(ack);

    }

    /**
     * Cancel the messages from the given index on
     */
    public void cancelMessages(int size) {
        // Keeps the first size messages and drops the rest, e.g. with 5 queued, cancelMessages(2)
        // removes index 2 three times and leaves 2; a size equal to or above the count only logs
        // an error.
        if (size >= messageCount()) {
            log.error("Impossible to cancel " + size + " message on flowWriter " + flowWriterId);
            return;
        }
        synchronized (messages) {
            while (messages.size() > size) {
                messages.remove(size);
            }
        }
    }

    /**
     * Create new message and add it to the buffer; returns the empty message if the writer can't take it
     */
    private FlowBuffer newMessage(int capacity) {
        // The capacity goes to FlowBuffer as given; callers add room for the header bytes they
        // write themselves (5 unaligned, 6 named).
        if (closed || data == null || session.isClosed()) return emptyMessage;
        FlowBuffer message = new FlowBuffer(capacity);
        synchronized (messages)        {           
            if (log.isDebugEnabled()) log.debug("add message: " + message);
            messages.add(message);
        }

        return message;
    }

    private FlowBuffer newDefaultMessage() {
        return newMessage(5000);
    }

    /**
     * Writes default first bytes of amf-command data
     */
    private void writeCommand(BinaryStream writer, String action, double stage) {
        // Header layout: type byte 20, a zero int, AMF0 string marker 2 with the action, number
        // marker 0 with the stage as an 8-byte double, then 5 (AMF0 null) for the command object.
        writer.writeByte((byte) 20);
        writer.writeInt(0);
        writer.writeByte((byte) 2);
        writer.writeString(action.getBytes());

        writer.writeByte((byte) 0);// stage
        writer.writeDouble(stage);
        writer.writeByte((byte) 5);
    }

    public FlowBuffer allocateMessage(boolean aligned, int size) {
        FlowBuffer message;
        // Unaligned messages get a 5-byte prefix, type byte 4 and a zero int, plus 5 bytes of
        // capacity for it; aligned ones start empty for the caller to fill.
        if (!aligned) {
            message = newMessage(size + 5);
            message.getStream().writeByte((byte) 4);
            message.getStream().writeInt(0);
        } else {
            message = newMessage(size);
        }
        return message;
    }

    public FlowBuffer newNamedMessage(String name, int size) {
        FlowBuffer message = newMessage(size + 6);
        message.getStream().writeByte((byte) 15);
        message.getStream().writeByte((byte) 0);// stage
        message.getStream().writeInt(0);
        message.getWriter().write(name);
        return message;
    }

    public FlowBuffer newCommandMessage(String command) {
        // Uses stage 0 instead of startStage, unlike writeResult and writeAmfResponse, with a
        // fixed capacity of 10000.
        FlowBuffer message = newMessage(10000);
        writeCommand(message.getStream(), command, 0);
        return message;
    }

    public FlowBuffer writeResult() {
        FlowBuffer message = newDefaultMessage();
        writeCommand(message.getStream(), "_result", startStage);
        return message;
    }

    /**
     * Create stage for amf-command packet. See AMFOBjectWriter for complete create message from returned object.
     * 
     * @param name
     *            - name.
     * @param code
     *            - code state. If null, in the answer returned the full name of connection
     * @param description
     *            - description of the server command. Can return the state of the program.
     * @see AMFObjectWriter
     */
    AMFObjectWriter writeAmfResponse(final String name, String code, final String description) {
        if (log.isDebugEnabled()) log.debug("writeAMFResponse name: " + name + " code: " + code + " description: " + description);
        final FlowBuffer message = newDefaultMessage();
        writeCommand(message.getStream(), name, startStage);
        // nameConnection "A" with code "B" gives "A.B"; a null or empty code leaves "A".
        String _code = nameConnection;
        if (!Strings.isNullOrEmpty(code)) _code += "." + code;
        // AMF0 is forced while the level, code and description fields are written, and the
        // writer's earlier preference is put back afterwards.
        boolean preference = message.getWriter().isAmf0Preference();
        message.getWriter().setAmf0Preference(true);

        AMFObjectWriter metaData = new AMFObjectWriter(message);
        // Only _error responses carry level "error"; every other name, including onStatus and
        // _result, carries "status".
        if (name.equals("_error"))
            metaData.write("level", "error");
        else
            metaData.write("level", "status");
        metaData.write("code", _code);

        if (!Strings.isNullOrEmpty(description)) metaData.write("description", description);
        message.getWriter().setAmf0Preference(preference);
        if (log.isDebugEnabled()) log.debug("writeAMFResponse message: " + message);
        return metaData;
    }


    /**
     * Writes the closed messages from the buffer to the sender, split into fragments that fit into the packets
     */
    public void flushMessages() {
        if (log.isDebugEnabled()) {
            String type = "";
            if (this instanceof StreamWriter) {
                byte mediaType = ((StreamWriter) this).getMediaType();
                switch (mediaType) {
                    case 8:
                        type = "audio";
                        break;
                    case 9:
                        type = "video";
                        break;

                }
            }

            log.debug("flush id: " + getFlowWriterId() + " messages: " + messages.size() + " type: " + type);
        }

        // Each request list starts with MAX_MESSAGE_SIZE minus 16 bytes of room, reduced by any
        // pending ack placed at its head.
        int capacity = HandshakeCrypto.MAX_MESSAGE_SIZE - 16;
        // True while the next fragment is the first in the current list; that fragment gets a
        // RequestNormal with the extra data, and later ones in the list a RequestSpecial.
        boolean init = true;
        RequestList requests = new RequestList();
        capacity = addPendingAck(requests, capacity);

        int nbWindows = 0;
        synchronized (messages) {
            Iterator<FlowBuffer> iterator = messages.iterator();            
            while (iterator.hasNext()) {
                FlowBuffer message = iterator.next();
                // Open messages stay queued in place while closed ones behind them are still
                // removed and sent.
                if (!message.isClosed()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Message not ready for send to flash. FlowWriter:" + flowWriterId + "; Message:" + message.toString());
                    }
                }
                else {
                    iterator.remove(); // remove only closed packet

                    if (log.isDebugEnabled()) log.debug("flush message: " + message);


                    flowChannel.addInFlight();
                    timer.start();
                    int fragmentPosition = 0;

                    ByteReader bodyReader = message.toBuffer();
                    int remaining = bodyReader.remaining();
                    // split the message into fragments
                    do {
                        int fragmentSize = remaining;
                        byte flags = 0;
                        // Each fragment is counted as its bytes plus 4; a RequestNormal adds its
                        // computeSize on top.
                        int size = fragmentSize + 4;
                        if (fragmentPosition > 0) flags |= RtmfpFlow.FLAG_HAS_PREVIOUS_FRAGMENT.intValue();
                        // Every fragment, not every message, takes a new sequence number.
                        int sequence = incrementStage();
                        RequestSpecial request;
                        // A new list starts when fewer than 12 bytes remain or the message limit
                        // is reached; && binds tighter than ||, so the limit applies only when
                        // messagesPerPacket is positive.
                        if (capacity < 12 || nbWindows >= messagesPerPacket && messagesPerPacket>0) {
                            send(requests);
                            init = true;
                            capacity = HandshakeCrypto.MAX_MESSAGE_SIZE - 16;
                            requests = new RequestList();
                            capacity = addPendingAck(requests, capacity);
                        }
                        if (init) {
                            request = new RequestNormal();
                            ((RequestNormal) request).setExtraData(data);
                            init = false;
                        }
                        else {
                            request = new RequestSpecial();
                        }
                        request.setDeltaNAck(flowChannel.getAckStage());
                        request.setFlowId(flowId);
                        request.setFlowWriterId(flowWriterId);
                        request.setSequenceNumber(sequence);
                        request.setEchoTime(session.getTimeOffset());
                        request.setFlowWriter(this);
                        if (request instanceof RequestNormal) size += ((RequestNormal) request).computeSize();
                        // A fragment that does not fit is cut to the room left: with capacity 100
                        // and 300 bytes plus 4, fragmentSize becomes 100 - 4 = 96, size 100, and
                        // capacity drops to 0, so the next fragment opens a new list.
                        if (size > capacity) {
                            fragmentSize = capacity - (size - fragmentSize);
                            size = capacity;
                            capacity = size - capacity;
                            flags |= RtmfpFlow.FLAG_HAS_NEXT_FRAGMENT.intValue();
                        }
                        else {
                            capacity -= size;
                        }
                        byte[] fragment = bodyReader.readBytes(fragmentSize);
                        request.setFlags(flags);
                        request.setFragment(fragment);
                        request.setSize(size - 3);
                        requests.addMessage(request);

                        if (sendLog.isDebugEnabled()) {
                            sendLog.debug("SEND(Construct RequestList): " + "flowWriter id:" + flowWriterId + " SN:" + sequence + " fragmentIndex: " + fragmentPosition);
                        }

                        // Each fragment is recorded with the flow channel before its list is sent.
                        flowChannel.addFragment(new SentFragment(fragmentPosition, flags,
                                sequence, fragment));

                        remaining -= fragmentSize;
                        // fragmentPosition is a byte offset rather than an index, so it is above 0
                        // for every fragment after the first and sets the has-previous flag.
                        fragmentPosition += fragmentSize;
                    }while (remaining > 0);

                    nbWindows++;
                    if (sendLog.isDebugEnabled()) {
                        sendLog.debug("SEND(Constructed RequestList): " + "flowWriter id:" + flowWriterId + " message: " + message.toString());
                    }
                    if (dumpLog.isDebugEnabled()) {
                        dumpLog.debug(HexUtil.hexDump("id:" + flowWriterId + " message: " + message.toString()));
                    }
                }
            }
        }

        // The last list is sent only if it holds something, which may be just the pending ack.
        if(requests.getMessages().size() > 0) {
            send(requests);
        }
    }

    private int addPendingAck(RequestList request, int capacity) {
        // Polls the session for a served flow; if that flow produces an ack, it goes first in the
        // list and the returned capacity is reduced by its size, otherwise capacity comes back
        // unchanged.
        RtmfpFlow flow = session.pollServedFlow();
        AckMessage ack = null;
        if (flow != null) {
            if ((ack = flow.createAck()) != null) {
                capacity -= ack.getSize();
                request.addMessage(ack);
            }
        }
        return capacity;

    }

    /**
     * Updates the acknowledgement state of the flow channel with the current stage.
     */
    public void flushFlowChannel() {
        flowChannel.updateAck(stage.get());
    }

    /**
     * Passes the request to the sender.
     */
    public void send(InSessionRequest m) {
        sender.send(m);
    }

    /**
     * @return count of messages in the buffer
     */
    public int messageCount() {
        synchronized (messages)        {
            return messages.size();
        }        
    }

    public void setFlowWriterId(int flowWriterId) {
        this.flowWriterId = flowWriterId;
    }

    public void setNameConnection(String nameConnection) {
        this.nameConnection = nameConnection;
    }

    public void setStartStage(Double startStage) {
        this.startStage = startStage;
    }

    public byte[] getData() {
        return data;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public int getFlowId() {
        return flowId;
    }

    public void setFlowChannel(SentMessageControl flowChannel) {
        this.flowChannel = flowChannel;
    }

    public int incrementStage() {
        // Returns the new value, so the first fragment after a reset gets 1.
        int st=stage.incrementAndGet();
        if(incStageLog.isDebugEnabled()) {
            incStageLog.debug("incStage: "+st);
        }
        return st;
    }

    public void resetStage() {
        this.stage.set(0);
    }

    public boolean hasStage() {
        return stage.get() > 0;
    }

    public void addStage(int stage) {
        this.stage.addAndGet(stage);
    }

    public int getFlowWriterId() {
        return flowWriterId;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Double getStartStage() {
        return startStage;
    }

    public void setStage(int st) {
        this.stage.set(st);
    }

    public int getStage() {
        return stage.get();
    }

    SentMessageControl getFlowChannel() {
        return this.flowChannel;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public boolean isCritical() {
        return critical;
    }

    public List<FlowBuffer> getMessages() {
        // Returns the list itself; this class changes it only while holding its lock.
        return messages;
    }

    public void setFlowId(int flowId) {
        this.flowId = flowId;
    }

    @Override
    public String toString() {
        return "FlowWriter{" + "id=" + flowWriterId + ", flowId=" + flowId + ", closed=" + closed
                + ", stage=" + stage + ", critical=" + critical + ", nameConnection='" + nameConnection + '\'' + ", session=" + (session != null ? Integer.valueOf(session.getSessionId()) : null)
                + '}';
    }
    public AdaptiveTimer getStats(){
        // Returns the adaptive timer itself, not a separate statistics object.
        return timer;
    }

    public Session getSession() {
        return session;
    }
    
    @Override
    public Report createReport(String sessionId, String from) {
        return this.flowChannel.createReport(sessionId, from);
    }

    public boolean hasSentFragments() {

        return flowChannel.hasSentFragments();
    }
}
