/*
 * Runs one encrypted RTMFP session with a client. processRequestList dispatches each decoded
 * message in a received packet to flows, flow writers, acknowledgement, keepalive or teardown
 * handling, and outgoing messages leave through send on the Netty channel. Incoming data is routed
 * by flow id to RtmfpFlow instances created on demand from their signature. Outgoing data goes
 * through FlowWriter instances keyed by their own ids, which processAck and updateFlowWriters
 * reach. SessionManager drives keepAlive and updateFlowWriters, which share the timers, counters
 * and closed/died flags with the receive path. fail and disconnect both make a session closed, but
 * only disconnect makes it died, after which SessionManager drops it.
 */
package com.norvanix.server.rtmfp.session;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.HandshakeCrypto;
import com.norvanix.server.rtmfp.packet.RtmfpPacket;
import com.norvanix.server.rtmfp.crypto.RtmfpCipher;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.server.rtmfp.util.SessionState;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.flow.BufferVisitor;
import com.norvanix.server.rtmfp.flow.FlowWriter;
import com.norvanix.server.rtmfp.flow.NetGroupFlow;
import com.norvanix.server.rtmfp.flow.ReaderVisitor;
import com.norvanix.server.rtmfp.flow.RtmfpFlow;
import com.norvanix.server.rtmfp.flow.data.FlagUtils;
import com.norvanix.server.rtmfp.exceptions.RtmfpException;
import com.norvanix.server.rtmfp.stats.errors.ProtocolException;
import com.norvanix.server.rtmfp.message.AckMessage;
import com.norvanix.server.rtmfp.message.FlowIdMessage;
import com.norvanix.server.rtmfp.message.InSessionRequest;
import com.norvanix.server.rtmfp.message.RequestList;
import com.norvanix.server.rtmfp.message.RequestNormal;
import com.norvanix.server.rtmfp.message.RequestSpecial;
import com.norvanix.server.rtmfp.message.TypeOneMessage;
import com.norvanix.server.rtmfp.message.TypeSixtyFiveMessage;
import com.norvanix.server.rtmfp.message.TypeSeventySixMessage;
import com.norvanix.server.rtmfp.message.TypeTwelveMessage;
import com.norvanix.server.rtmfp.message.TypeTwentyFourMessage;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.ws.client.KeepAliveAlgorithm;
import com.norvanix.util.Throttle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only servedFlows is guarded by a lock: flowWriters is a concurrent map and died and
 * keepAliveProbes are volatile, while the other fields are plain.
 */
public class Session implements SessionHandler {
    private final static Logger logger = LoggerFactory.getLogger("RTMFP-Session");
    private final static Logger ackLogger = LoggerFactory.getLogger("handleAck.Session");
    private final static Logger packetLogger = LoggerFactory.getLogger("packetHandler.Session");
    private final static Logger requestLogger = LoggerFactory.getLogger("processRequestNormal.Session");
    private final static Logger sessionLogger = LoggerFactory.getLogger(HexUtil.loggerName("Session"));
    /**
     * Local id taken from SessionManager's counter and stamped on every outgoing message by send.
     */
    private int sessionId;
    private int farId;
    protected RtmfpClient client;
    /**
     * Final state, set only at the end of disconnect. It is volatile so SessionManager's reads in
     * getSession and processAction see it. Once it is set, signalFailure, disconnect, keepAlive
     * and createFlow return early.
     */
    volatile boolean died = false;

    private RtmfpCipher decryptCipher;
    private RtmfpCipher encryptCipher;

    private Channel channel;

    private SessionState state = new SessionState();
    private Throttle peerTimer = new Throttle();
    private Throttle recvTimer = new Throttle();

    /**
     * Echo time recomputed from each received request list and copied into every keepalive,
     * failure, close and ack message this class builds.
     */
    private short timeOffset;
    /**
     * Set when received data should be acknowledged and cleared only when acks are actually sent
     * in processNormalRequest, so it can carry over to a later request or list.
     */
    private boolean ackRequired = false;
    /**
     * Counts signalFailure calls; reaching 10 disconnects the session.
     */
    private int failCount;
    /**
     * Number of keepalive probes sent without a reply; the session is disconnected when it reaches
     * the configured probe limit.
     */
    private volatile int keepAliveProbes;

    /**
     * Insertion-ordered, so addFlowWriter can take the oldest flow still registered as a new
     * writer's default flow id.
     */
    private Map<Integer, RtmfpFlow> flows = new LinkedHashMap<Integer, RtmfpFlow>();

    /**
     * Flows that received data, queued for pollServedFlow and removeServedFlow; every access
     * synchronizes on this map.
     */
    private final LinkedHashMap<Integer, RtmfpFlow> servedFlows = new LinkedHashMap<Integer, RtmfpFlow>();
    /**
     * Request lists carrying data since acks were last sent; two or more force an ack on the next
     * non-append data request.
     */
    private int stalledCount = 0;
    /**
     * Last flow writer id handed out; because it starts at 1, the first id assigned is 2.
     */
    private int flowWriterCounter = 1;
    /**
     * Set by fail and disconnect. Unlike died, it still lets keepAlive run, and on a closed
     * session keepAlive only repeats signalFailure.
     */
    private boolean closed = false;
    /**
     * Concurrent map, so iterating it in fail, disconnect and updateFlowWriters does not throw if
     * it changes meanwhile.
     */
    private Map<Integer, FlowWriter> flowWriters = new ConcurrentHashMap<Integer, FlowWriter>();
    /**
     * Messages the burst avoidance held back instead of sending.
     */
    private final List<InSessionRequest> dropList = java.util.Collections.synchronizedList(new ArrayList<InSessionRequest>());


    public Session() {
    }

    public Session(int sessionCount, int farId, byte[] decryptKey, byte[] encryptKey) {
        this(sessionCount, farId, decryptKey, encryptKey, new RtmfpClient());
    }

    /**
     * Registers the session id on the client before building the two ciphers; the debug line
     * prints both keys in hex.
     */
    public Session(int sessionCount, int farId, byte[] decryptKey, byte[] encryptKey, RtmfpClient client) {
        sessionId = sessionCount;
        this.farId = farId;
        this.client = client;
        client.setSessionId(sessionId);
        decryptCipher = new RtmfpCipher(decryptKey, RtmfpCipher.CipherMode.DECRYPT);
        encryptCipher = new RtmfpCipher(encryptKey, RtmfpCipher.CipherMode.ENCRYPT);
        if (logger.isDebugEnabled()) {
            logger.debug("session id: " + sessionCount + " farId: " + farId + " peer: " + client + " decryptKey: " + HexUtil.toHex(decryptKey) + " encryptKey: " + HexUtil.toHex(encryptKey));
        }
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * Drops the message until setChannel has been called; otherwise it stamps this session's id
     * and writes to the client's address.
     */
    @Override
    public void send(InSessionRequest request) {
        if (channel != null) {
            request.setSessionId(getSessionId());
            channel.write(request, client.getAddress());
        }
    }

    /**
     * A re-registered writer first loses its entry under its old id and then gets a fresh one. The
     * loop pre-increments until it finds an id that is non-zero and unused: with the counter at 1
     * and id 2 taken, it tries 2 and settles on 3. Past Integer.MAX_VALUE the counter wraps to
     * negative ids, and zero is skipped.
     */
    @Override
    public void addFlowWriter(FlowWriter flowWriter) {
        flowWriters.remove(flowWriter.getFlowWriterId());
        // find the next free non-zero flow writer id
        while (++flowWriterCounter == 0 || flowWriters.get(flowWriterCounter) != null) {
        }
        flowWriter.setFlowWriterId(flowWriterCounter);
        // A new writer defaults to the oldest registered flow's id; with no flows, its flow id is
        // left unchanged.
        if (!flows.isEmpty()) {
            RtmfpFlow firstFlow = flows.values().iterator().next();
            flowWriter.setFlowId(firstFlow.getFlowId());
        }
        flowWriters.put(flowWriterCounter, flowWriter);
    }

    /**
     * Unless the session died, each call sends one TypeTwelveMessage and counts it. The session is
     * disconnected on the tenth call, or once recvTimer reports expiry for 360000.
     */
    public void signalFailure() {
        logger.info("failSignal on session id: " + sessionId + " timesfailed: " + failCount);
        if (died) return;
        failCount++;
        TypeTwelveMessage typeTwelveMessage = new TypeTwelveMessage();
        typeTwelveMessage.setSessionId(sessionId);
        typeTwelveMessage.setEchoTime(timeOffset);
        send(typeTwelveMessage);
        if (failCount >= 10 || (recvTimer.isExpired(360000L))) {
            logger.info("kill session due max times failed has been achieved: " + failCount + " recvTimestamp: " + recvTimer.getTime() + " session: " + sessionId);
            disconnect("Disconnected by error");
        }
    }

    /**
     * Teardown runs at most once, guarded by closed: it closes every writer, detaches the client's
     * writer and groups, then notifies the client. It does not set died. The trailing
     * signalFailure counts as the first failure, and later keepAlive ticks on the closed session
     * call signalFailure again until the tenth call forces disconnect.
     */
    public void fail(String error) {
        logger.info("fail error: " + error + " this: " + this);
        if (closed) return;
        for (Integer flowWriterId : flowWriters.keySet()) {
            FlowWriter flowWriter = flowWriters.get(flowWriterId);
            flowWriter.close();
        }
        client.setFlowWriter(null);
        client.unsubscribeGroups();
        closed = true;
        logger.warn("Session failed id : " + sessionId);
        client.onFailed(error);
        signalFailure();
    }


    /**
     * Guarded by died rather than closed, so it still runs after fail. Flows are destroyed and
     * writers stopped before the close message is sent. died is set last, which lets
     * SessionManager remove the session on its next pass.
     */
    public void disconnect(String reason) {
        logger.info("kill id: " + sessionId);
        if (died) return;
        client.onDisconnection(reason);
        closed = true;
        client.setFlowWriter(null);
        client.unsubscribeGroups();
        for (RtmfpFlow flow : flows.values()) {
            flow.destroy();
        }
        flows.clear();
        for (FlowWriter flowWriter : flowWriters.values()) {
            flowWriter.stop();
        }
        flowWriters.clear();

        //Send close session message to the recipient
        TypeSeventySixMessage typeSeventySixMessage = new TypeSeventySixMessage();
            // The TypeSeventySixMessage tells the client the session is closed; send drops it if
            // no channel was ever set.
            typeSeventySixMessage.setSessionId(sessionId);
            typeSeventySixMessage.setEchoTime(timeOffset);
            send(typeSeventySixMessage);
        died = true;
        logger.info("Session " + sessionId + " died");
    }

    /**
     * Handles one packet's messages in order. Data messages feed flows and may trigger acks,
     * control messages drive keepalive and teardown, and a close message from the client stops
     * processing at once.
     */
    public void processRequestList(RequestList requestList) {
        if (packetLogger.isDebugEnabled()) {
            packetLogger.debug("Received request list with size: " + requestList.getMessages().size());
        }
        // any received packet resets the idle timer
        recvTimer.update();

        long sentTimeStamp = requestList.getTimestamp();
        long receivedTimeStamp = new Date().getTime();
        long currentTimeDiff = receivedTimeStamp - sentTimeStamp;
        // The echo time becomes 0 when the list's timestamp lags the local Date clock by more than
        // 30000. Otherwise it is the low 16 bits of the list time plus the low 16 bits of the
        // computed offset, cut to a short, so 0xFFF0 + 0x0020 = 0x10010 wraps to 0x0010.
        if (currentTimeDiff > 30000) {
            timeOffset = 0;
        } else {
            timeOffset = (short) ((requestList.getTime() & 0xFFFF) + (HandshakeCrypto.computeTimeOffset(currentTimeDiff) & 0xFFFF));
        }

        // Holds the last RequestNormal seen in this list. Following RequestSpecial messages reuse
        // it as the carrier for their fragment and flags, so the flow id and other header fields
        // come from it.
        RequestSpecial requestNormal = null;
        List<InSessionRequest> inSessionRequests = requestList.getMessages();
        int size = inSessionRequests.size();
        // Becomes 1 if any message carried data, so stalledCount grows once per list, not once per
        // fragment.
        int stalledCountRequired = 0;
        for (int i = 0; i < size; i++) {
            boolean isLastRequest = (i == size - 1);
            InSessionRequest request = inSessionRequests.get(i);
            if (packetLogger.isTraceEnabled() && (request instanceof RequestSpecial) && ((RequestSpecial)request).getFlowId() == 2) {
                packetLogger.trace("packetHandler request flowConnection: "+request);
            }
            boolean isAppend = false;

            // isAppend is true when the next message is a RequestSpecial continuation, which holds
            // acks back until the last piece of the chain.
            if (!isLastRequest) {
                RtmfpPacket rtmfpPacket = inSessionRequests.get(i + 1);
                if (rtmfpPacket instanceof RequestSpecial) {
                    isAppend = true;
                }
            }

            if (packetLogger.isDebugEnabled()) {
                packetLogger.debug("request: " + request);
            }

            if (request instanceof RequestNormal) {
                requestNormal = (RequestSpecial) request;
                stalledCountRequired = 1;
                processNormalRequest(requestNormal, isAppend);
            } else if (request instanceof RequestSpecial && null != requestNormal) {
                // Only a RequestSpecial that follows a RequestNormal in the same list gets here;
                // without one, it is not processed as data.
                RequestSpecial requestSpecial = (RequestSpecial) request;
                requestNormal.setFragment(requestSpecial.getFragment());
                requestNormal.setFlags(requestSpecial.getFlags());
                stalledCountRequired = 1;
                processNormalRequest(requestNormal, isAppend);
            } else if (request instanceof AckMessage) {
                AckMessage ackMessage = (AckMessage) request;
                processAck(ackMessage);
            } else if (request instanceof TypeTwelveMessage) {
                // The client's failure signal; fail answers it with this side's own
                // TypeTwelveMessage through signalFailure.
                fail("Failed on client side");
            } else if (request instanceof TypeSeventySixMessage) {
                packetLogger.info("session died on client, probably when we does not send response on client's keep alive request id: " + sessionId);
                disconnect("Disconnected by error");
                // Leaving here skips the remaining messages and the stalled-count update below.
                return;
            } else if (request instanceof TypeOneMessage) {
                // keep alive from the client
                if (packetLogger.isDebugEnabled()) {
                    packetLogger.debug("KeepAlive this: " + this);
                }
                // If the client is no longer connected, its keepalive fails the session instead of
                // being answered; either way the probe count is reset.
                if (!client.isConnected()) {
                    fail("Timeout connection client");
                } else {
                    TypeSixtyFiveMessage typeSixtyFiveKeepAliveMessage = new TypeSixtyFiveMessage();
                    typeSixtyFiveKeepAliveMessage.setSessionId(getSessionId());
                    typeSixtyFiveKeepAliveMessage.setEchoTime(timeOffset);
                    send(typeSixtyFiveKeepAliveMessage);
                }
                resetKeepAlive(true);
            } else if (request instanceof TypeSixtyFiveMessage) {
                // This answers a probe sent from keepAlive, so it only clears the unanswered probe
                // count.
                if (packetLogger.isDebugEnabled()) {
                    packetLogger.debug("timeskeepalive reset this: " + this);
                }
                resetKeepAlive(false);
            } else if (request instanceof FlowIdMessage) {
                // Names a writer the client rejected; only that writer is failed, and the session
                // stays up.
                int flowWriterId = ((FlowIdMessage) request).getFlowId();
                packetLogger.info("Flow error detected flowWriterId: " + flowWriterId);
                FlowWriter flowWriter = flowWriters.get(flowWriterId);
                if (flowWriter != null) {
                    flowWriter.fail("FlowWriter rejected on session " + sessionId);
                } else {
                    packetLogger.info("FlowWriter " + flowWriterId + " not found for failed signal on session " + sessionId);
                }
            } else if (request instanceof TypeTwentyFourMessage) { // ack negative from server
                fail("Ack negative from server");
            }

        }
        // Once two data-bearing lists have passed since acks were last sent, ackRequired is forced
        // true, so the next non-append data request sends acks even if its flow asked for none.
        if (stalledCountRequired == 1) {
            stalledCount++;
            if (stalledCount >= 2) {
                ackRequired = true;
            }
        }
    }

    /**
     * Routes one data fragment to its flow by flow id, creating the flow when the command flag is
     * set and none exists, and decides whether to send acks now.
     */
    private void processNormalRequest(RequestSpecial requestSpecial, boolean isAppend) {
        if (requestLogger.isDebugEnabled()) {
            requestLogger.debug("processRequestNormal " + requestSpecial);
        }
        //find flow
        RtmfpFlow servedFlow = flows.get(requestSpecial.getFlowId());
        if ((requestSpecial.getFlags() & RtmfpFlow.COMMAND_FLAG.intValue()) != 0) {
            if (requestLogger.isDebugEnabled()) {
                requestLogger.debug("processRequestNormal command: " + requestSpecial);
            }
            if (null == servedFlow) {
                // Every caller passes the RequestNormal kept in processRequestList, so this cast
                // holds, and its extra data is the signature that picks the flow type. If
                // createFlow returns null, because the session died or the signature is unknown,
                // the fragment falls into the no-flow branch below.
                servedFlow = createFlow(requestSpecial.getFlowId(), ((RequestNormal) requestSpecial).getExtraData());
                ackRequired = true;
            }
        }

        if (null != servedFlow) {
            try {
                // A true result from handleFragment asks for an ack. Queueing the flow again under
                // a key that already exists keeps its original place in the served queue.
                if (servedFlow.handleFragment(requestSpecial.nextSequenceNumber(), requestSpecial.nextDeltaNAck(), new PacketBuffer(requestSpecial.getFragment()), requestSpecial.getFlags())) {
                    ackRequired = true;
                }
                synchronized (servedFlows) {
                    servedFlows.put(requestSpecial.getFlowId(), servedFlow);
                }
            } catch (ProtocolException e) {
                if (requestLogger.isDebugEnabled()) {
                    requestLogger.info("processRequestNormal : " + e.getMessage() + "\ncontext:" + describeContext(requestSpecial, isAppend, servedFlow));
                }
                // A protocol error still forces an ack. Other exceptions are only logged and leave
                // ackRequired as it was.
                ackRequired = true;
            } catch (Exception e) {
                requestLogger.error("commit exception\ncontext: " + describeContext(requestSpecial, isAppend, servedFlow), e);
            }
            // Acks wait while continuation fragments follow; sending them resets both ack
            // triggers.
            if (!isAppend && ackRequired) {
                servedFlow.sendAcks();
                ackRequired = false;
                stalledCount = 0;
            }
            // A completed flow is destroyed and dropped from flows, so a later message with the
            // same id needs the command flag to create a new flow.
            removeIfComplete(servedFlow);
        } else {
            // For data on an unknown flow, request and response messages get a standalone ack
            // confirming their sequence number, with buffer size 16383 and no lost ranges. Other
            // messages are only logged.
            requestLogger.info("No such flow by id: " + requestSpecial.getFlowId() + "\ncontext: " + describeContext(requestSpecial, isAppend, servedFlow));
            byte flags = requestSpecial.getFlags();
            if (FlagUtils.isRequest(flags) || FlagUtils.isResponse(flags)) {
                AckMessage ackMessage = new AckMessage();
                ackMessage.setEchoTime(getTimeOffset());
                ackMessage.setSessionId(getSessionId());
                ackMessage.setFlowId(requestSpecial.getFlowId());
                ackMessage.setBufferSize(16383);
                ackMessage.setSequenceNumberConfirmedByAck(requestSpecial.getSequenceNumber());
                ackMessage.setLostRanges(new ArrayList<>());
                ackMessage.setChecksum(HexUtil.computeChecksum(requestSpecial.getFlowId() + HexUtil.encodeInt(16383) + HexUtil.encodeInt(requestSpecial.getSequenceNumber())));
                send(ackMessage);
                ackRequired = false;
                stalledCount = 0;
            }
        }
    }

    /**
     * Removes and returns the flow that has been queued longest. It returns null on an empty queue
     * by catching the iterator's NoSuchElementException.
     */
    public RtmfpFlow pollServedFlow() {
        synchronized (servedFlows) {
            try{
            Integer key = servedFlows.keySet().iterator().next();
            return servedFlows.remove(key);
            }catch (NoSuchElementException ne){
                return null;
            }
        }
    }

    /**
     * Drops a flow from the served queue by its id, returning the removed entry or null.
     */
    public RtmfpFlow removeServedFlow(RtmfpFlow flow){
        synchronized (servedFlows) {
            return servedFlows.remove(flow.getFlowId());
        }
    }

    private String describeContext(RequestSpecial requestSpecial, boolean isAppend, RtmfpFlow servedFlow) {
        return "this: " + this + " +requestSpecial: " + requestSpecial + " nextRequestIsSpecial: " + isAppend + " served Flow: " + servedFlow;
    }

    private void removeIfComplete(RtmfpFlow servedFlow) {
        if (servedFlow.isCompleted()) {
            //finish and unload flow
            servedFlow.destroy();
            if (logger.isDebugEnabled()) {
                logger.info("removeIfComplete flow: " + servedFlow.getFlowId());
            }
            flows.remove(servedFlow.getFlowId());
        }
    }

    /**
     * The ack's flow id selects one of this session's flow writers, not an RtmfpFlow; acks for
     * unknown writers are ignored.
     */
    public void processAck(AckMessage ack) {
        if (ackLogger.isDebugEnabled()) {
            ackLogger.debug("--> ACK " + ack);
        }

        int flowWriterId = ack.getFlowId();
        FlowWriter flowWriter = flowWriters.get(flowWriterId);
        if (flowWriter != null) {
            flowWriter.acknowledge(ack);
        } else if (logger.isDebugEnabled()) {
            logger.info("FlowWriter " + flowWriterId + " unfound for acknowledgment on session " + sessionId);
        }
    }


    /**
     * A repeated id returns the existing flow instead of replacing it. Otherwise the signature is
     * tested against the reader, net group and buffer types in that order, and the first match
     * wins. An unknown signature is logged and yields null, and nothing is registered.
     */
    public RtmfpFlow createFlow(int flowId, byte[] signature) {
        if (died) {
            logger.error("Session " + sessionId + " is died, no more Flow creation possible");
            return null;
        }

        RtmfpFlow flow = flows.get(flowId);
        if (flow != null) {
            logger.warn("Flow " + flowId + " has already been created");
            return flow;
        }

        if (HexUtil.hasSignature(signature, ReaderVisitor.READER_SIGNATURE)) {
            flow = new ReaderVisitor(flowId, client, this);
        } else if (HexUtil.hasSignature(signature, NetGroupFlow.NET_GROUP_TAG)) {
            flow = new NetGroupFlow(flowId, client, this);
        } else if (HexUtil.isSignedBy(BufferVisitor.BUFFER_SIGNATURE, signature)) {
            flow = new BufferVisitor(flowId, signature, client, this);
        } else {
            logger.error("New unknown flow '" + Arrays.toString(signature) + "' on session " + sessionId);
        }

        if (flow != null) {
            logger.debug("New flow " + flowId + " on session " + sessionId);
            flows.put(flowId, flow);
        }
        return flow;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    public RtmfpCipher getEncryptCipher() {
        return encryptCipher;
    }

    public int getFarId() {
        return farId;
    }

    public int getSessionId() {
        return sessionId;
    }


    public RtmfpCipher getDecryptCipher() {
        return decryptCipher;
    }

    public RtmfpClient getClient() {
        return client;
    }

    public Map<Integer, RtmfpFlow> getFlows() {
        return flows;
    }

    /**
     * Called once per keepalive pass, with the checks in a fixed order. A died session is skipped
     * and a closed one only repeats signalFailure. The session then fails on idle timeout, and is
     * disconnected when the peer has been disconnected past peerTimer or the probe limit is
     * reached. Only after all of these is a probe sent.
     */
    public void keepAlive() {
        if (logger.isTraceEnabled()) {
            logger.trace("KeepAlive from server to Flash timeskeepalive: " + keepAliveProbes);
        }
        if (died) return;
        if (closed) {
            signalFailure();
            return;
        }

        // check if recvTimestamp was not elapsed and client is connected, if not, destroy session
        long maxRecvTimeout = Settings.SESSION_IDLE_TIMEOUT.getValue().intValue();
        boolean isIdleElapsed = recvTimer.isExpired(maxRecvTimeout);
        if (logger.isTraceEnabled()) {
            logger.trace("check recvTimestamp elapsed: " + isIdleElapsed);
        }
        if (isIdleElapsed) {
            logger.info("Idle timeout is achieved recvTimestamp: " + recvTimer.getTime());
            fail("Timeout no client message");
            return;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("check peer connected: " + client.isConnected());
        }
        if (!client.isConnected() && peerTimer.isExpired(10000L)) {
            logger.info("kill session due the peer is not connected peer: " + client);
            disconnect("Disconnected by error");
            return;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("check timeskeepalive: " + keepAliveProbes + " died: " + died);
        }

        KeepAliveAlgorithm keepAliveAlgorithm = Settings.KEEP_ALIVE_ALGORITHM.getValue();
        boolean isRTMFPSupported = Settings.KEEP_ALIVE_PROTOCOLS.getValue().contains("rtmfp");

        // Probes rise by one from 0, so equality hits exactly at the limit. With a limit of 3,
        // three ticks send probes and the fourth disconnects, unless a TypeOne or TypeSixtyFive
        // message resets the count in between.
        if (keepAliveProbes == Settings.KEEP_ALIVE_PROBES.getValue()) {
            logger.info("Timeout keepalive attempts: " + keepAliveProbes + "; keepAlive algorithm - " + keepAliveAlgorithm);
            disconnect("Disconnected by keep alive");
            return;
        }

        // With algorithm NONE, or when rtmfp is not among the keepalive protocols, no probe is
        // sent and the count never rises, so the limit cannot trigger.
        if (KeepAliveAlgorithm.NONE.equals(keepAliveAlgorithm)) return;

        if (isRTMFPSupported) {
            // INTERNAL sends a protocol-level TypeOneMessage; any other algorithm makes an
            // application-level ping call on the client.
            if (KeepAliveAlgorithm.INTERNAL.equals(keepAliveAlgorithm)) {
                TypeOneMessage typeOneMessage = new TypeOneMessage();
                typeOneMessage.setSessionId(getSessionId());
                typeOneMessage.setEchoTime(timeOffset);
                send(typeOneMessage);
            } else {
                logger.debug("send ping");
                client.call("ping");
            }
            keepAliveProbes++;
            if (logger.isDebugEnabled()) {
                logger.debug("KeepAlive " + keepAliveAlgorithm + " probes - " + keepAliveProbes);
            }
        }
    }

    /**
     * The flag only changes the debug message; both sources clear the count the same way.
     */
    public void resetKeepAlive(boolean fromClient){
        if(logger.isDebugEnabled()) {
            logger.debug("Reset keepalive probes by " + (fromClient?"client":"server"));
        }
        keepAliveProbes = 0;
    }


    /**
     * Flushes each writer in map order and removes it once it is done. The first RtmfpException
     * fails the whole session and ends the pass, leaving later writers unflushed this round.
     */
    public void updateFlowWriters() {
        Set<Map.Entry<Integer, FlowWriter>> entries = flowWriters.entrySet();
        Iterator<Map.Entry<Integer, FlowWriter>> it = entries.iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, FlowWriter> entry = it.next();
            FlowWriter flowWriter = entry.getValue();
            try {
                flowWriter.flush();
            } catch (RtmfpException e) {
                fail("CriticalFlowWriterClosedEvent");
                break;
            }
            if (flowWriter.isDone()) {
                it.remove();
            }
        }
    }


    public List<InSessionRequest> getDropList() {
        return dropList;
    }

    public SessionState getState() {
        return state;
    }

    public short getTimeOffset() {
        return timeOffset;
    }

    public void setClient(RtmfpClient client) {
        this.client = client;
    }

    public void setDecryptCipher(RtmfpCipher rtmfpCipher) {
        this.decryptCipher = rtmfpCipher;
    }

    public boolean isDied() {
        return died;
    }

    @Override
    public String toString() {
        return "Session{" +
                "id=" + sessionId +
                '}';
    }

}
