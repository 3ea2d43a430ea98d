/*
 * Runs ICE connectivity checks for one component over STUN, then sends incoming RTP and RTCP to
 * the attached media sinks. startConnectivityEstablishment starts two periodic tasks, keep-alive
 * checks and pair selection, and replays any STUN messages queued before it ran. handleStunMessage
 * answers binding requests, adds unknown senders as remote candidates and marks pairs succeeded
 * when responses arrive. nominatePair then fixes the first selectable pair as the component's
 * selected pair, and completion is reported on a separate thread once the agent is ready.
 * attachRtpSession fills three lookup maps that the routing methods read, and subclasses supply
 * local candidate lookup, session setup and the reaction to sinks becoming ready.
 */
package com.norvanix.ice.stun2;

import com.norvanix.concurrent.Scheduler;
import com.norvanix.ice.Component;
import com.norvanix.ice.IStunSocket;
import com.norvanix.ice.IceAgent;
import com.norvanix.rtp.packet.ReceiverReport;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtcpSenderReport;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.packet.RtcpBye;
import com.norvanix.rtp.packet.RtcpSdes;
import com.norvanix.rtp.packet.SdesChunk;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.header.extension.SdesExtension;
import com.norvanix.rtcp.feedback.GenericNackMessage;
import com.norvanix.rtcp.feedback.PictureLossIndication;
import com.norvanix.rtp.packet.feedback.RtcpFeedbackMessage;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.rtp.packet.feedback.TransportFeedback;
import com.norvanix.media.session.handler.MediaDataHandler;
import com.norvanix.media.session.api.MediaSession;
import com.norvanix.srtp.MuxParams;
import com.norvanix.sdk.setting.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import org.ice4j.StunException;
import org.ice4j.TransportAddress;
import org.ice4j.attribute.Attribute;
import org.ice4j.attribute.AttributeFactory;
import org.ice4j.attribute.MessageIntegrityAttribute;
import org.ice4j.attribute.PriorityAttribute;
import org.ice4j.attribute.UsernameAttribute;
import org.ice4j.ice.CandidatePair;
import org.ice4j.ice.CandidatePairState;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.IceProcessingState;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.message.Message;
import org.ice4j.message.MessageFactory;
import org.ice4j.message.Request;
import org.ice4j.message.Response;
import org.ice4j.stack.TransactionID;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the Netty upstream handler so that subclasses can receive channel events and pass
 * decoded STUN, RTP and RTCP into the handle and route methods.
 */
public abstract class AbstractStunSocket extends SimpleChannelUpstreamHandler implements IStunSocket {

    private static final Logger LOG = LoggerFactory.getLogger("AbstractStunSocket");

    /**
     * Period of checkCandidatePairs. It is multiplied by checkCount to estimate how long selection
     * has been waiting, so 30 rounds count as 3000 ms.
     */
    private static final int CHECK_PERIOD_MS = 100;

    protected Component component;

    /**
     * Set once nominatePair selects a pair. After that, further nominations are ignored and the
     * controlled side stops sending keep-alive checks.
     */
    protected boolean connected;

    /**
     * Assigned by nominatePair while not yet connected, before the pair is validated.
     */
    protected InetSocketAddress remoteAddress;

    // TODO use merged sinks or hash maps with rwlocks
    protected final HashMap<Long, SinkBinding> sinksBySsrc = new HashMap<>();
    /**
     * Keyed by the first token of each RID line given at attach. When a lookup succeeds here, the
     * entry is copied into sinksBySsrc under the packet's SSRC.
     */
    protected final HashMap<String, SinkBinding> sinksByRid = new HashMap<>();
    /**
     * Keyed by the rtcpSsrc given at attach. Used for RTCP packets that name a reported media
     * source rather than the sender.
     */
    protected final HashMap<Long, SinkBinding> sinksByRtcpSsrc = new HashMap<>();

    /**
     * Header extension id map used to parse RTP packets. It is taken from the first attach that
     * supplies one, or replaced if the stored map is empty. RTP packets are delivered only while
     * it is non-null.
     */
    private Map<Integer, HeaderExtensionType> rtpExtensions;

    /**
     * Null until startConnectivityEstablishment runs. While it is null, incoming STUN messages are
     * queued instead of handled.
     */
    protected Date startTime;
    private ScheduledFuture freshnessTask;
    private ScheduledFuture selectionTask;
    
    /**
     * Number of selection rounds that found at least one candidate pair. It is never reset.
     */
    private int checkCount = 0;
    
    /**
     * Millisecond timestamps where -1 means no event yet. The keep-alive timeout applies only
     * after both a request has been sent and a response received.
     */
    private long lastReceivedTime = -1;
    private long lastSentTime = -1;
    private long lastResponseTime = -1;

    /**
     * Once set, selection waits the full candidate timeout for a selectable IPv4 pair instead of
     * half of it.
     */
    private boolean ipv4RequestReceived = false;

    protected boolean closed;

    /**
     * Runs the agent's COMPLETED state change, so that listeners do not run while this socket's
     * monitor is held. close interrupts it.
     */
    private Thread callbackThread;
    
    // map by sender
    private Map<SocketAddress, List<Message>> pendingMessages = new HashMap<>();

    /**
     * When true, attachRtpSession defers onSinksReady until the expected number of media sessions
     * has attached.
     */
    protected boolean bundled;

    public AbstractStunSocket(Component component) {
        this.component = component;
    }

    @Override
    public synchronized void startConnectivityEstablishment() {
        // Must be set before the replay below; otherwise handleStunMessage would queue the
        // replayed messages again.
        this.startTime = new Date();

        // Each task is created only once, so repeated calls only reset startTime and replay queued
        // messages. Both tasks start immediately.
        if (freshnessTask == null) {
            freshnessTask = Scheduler.schedule(this::sendKeepAlives, 0, Settings.STUN_FRESHNESS_PERIOD.getValue());
        }
        
        if (selectionTask == null) {
            selectionTask = Scheduler.schedule(this::checkCandidatePairs, 0, CHECK_PERIOD_MS);
        }

        // check pending messages
        for (SocketAddress address : pendingMessages.keySet()) {
            pendingMessages.get(address).forEach(m->{
                try {
                    handleStunMessage(m, address);
                } catch (StunException e) {
                    LOG.error(e.getMessage(), e);
                }                
            });
        }
        
        pendingMessages.clear();
    }
    
    @Override
    public synchronized void close() {
        // Cancelling with interruption stops the periodic tasks. Once closed is set, isClosed
        // reports true.
        if (freshnessTask != null) {
            freshnessTask.cancel(true);
        }

        if (selectionTask != null) {
            selectionTask.cancel(true);
        }

        closed = true;

        // The state change this thread runs may already have finished, in which case the interrupt
        // has no effect.
        if (callbackThread != null) {
            callbackThread.interrupt();
            callbackThread = null;
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Handles a decoded STUN message from a sender. Responses advance the candidate pair, requests
     * may add a remote candidate and are always answered, and both kinds end with a completion
     * check.
     */
    protected synchronized void handleStunMessage(Message message, SocketAddress address) throws StunException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Handle stun packet " + message);
        }

        // pending packet. Connection is not established yet
		if (startTime == null) {
			List<Message> messages = pendingMessages.get(address);
            if (messages == null) {
                messages = new LinkedList<>();
                pendingMessages.put(address, messages);
            }

            messages.add(message);
            return;
		}

		// Recorded only for messages handled directly, not for queued ones.
		lastReceivedTime = System.currentTimeMillis();

		// The address is expected to be an InetSocketAddress; the cast fails for any other type.
		InetSocketAddress remoteSocket = (InetSocketAddress) address;

		if (message instanceof Response) {

			lastResponseTime = System.currentTimeMillis();

			Response response = (Response) message;

			// Error responses are only logged; the pair's state is left unchanged.
			if (response.isErrorResponse()) {
				LOG.error("Receive STUN error message: " + response.getName() + " - " + response.toString());
			} else {

                // A success response marks the matching pair SUCCEEDED. The pair is nominated from
                // here only for an IPv4 sender whose pair is selectable; IPv6 pairs wait for the
                // timed choice in checkCandidatePairs.
                TransportAddress transportAddress = new TransportAddress(remoteSocket, getTransport());
                RemoteCandidate remoteCandidate = component.findRemoteCandidate(transportAddress);

                if (remoteCandidate != null) {
                    CandidatePair pair = component.getCandidatePairs().get(remoteCandidate);
                    if (pair != null) {
                        pair.setStateSucceeded();
                        // we got response - candidate is valid now
                        if (remoteSocket.getAddress() instanceof Inet4Address && isSelectable(pair)) {
                            nominatePair(remoteSocket);
                        }
                    } else {
                        LOG.warn("Can not find candidate pair for candidate " + remoteCandidate);
                    }
                } else {
                    LOG.error("Stun trying nominate candidate pair with not existed remote candidate on address " + transportAddress);
                }
			}
		} else if (message instanceof Request) {

			// Records that the peer reaches this socket over IPv4, which doubles the time
			// selection waits before falling back.
			if (remoteSocket.getAddress() instanceof Inet4Address) {
                ipv4RequestReceived = true;
			}

            TransportAddress remoteAddr = new TransportAddress(remoteSocket, getTransport());

            RemoteCandidate remoteCandidate = component.findRemoteCandidate(remoteAddr);

            // create remote candidate if not exists
            if (remoteCandidate == null) {
                long priority = 1;

                PriorityAttribute pri = (PriorityAttribute) message.getAttribute(Attribute.PRIORITY);
                if (pri != null) {
                    priority = pri.getPriority();
                }

                // Create a new candidate for the request source transport address.
                remoteCandidate
                        = new RemoteCandidate(remoteAddr,
                        component, CandidateType.STUN_CANDIDATE,
                        "1",
                        priority,
                        null);

                component.addRemoteCandidate(remoteCandidate);
                sendConnectivityCheck(remoteCandidate);
            }

            CandidatePair pair =
					component.getCandidatePairs().get(remoteCandidate);

            // If the component has no pair for the candidate, this is only logged and the request
            // is still answered below.
            if (pair != null) {
                // remote side nominated this pair
                if (message.getAttribute(Attribute.USE_CANDIDATE) != null) {
                    // Marks the pair as nominated by the peer, which isSelectable requires when
                    // this agent is controlled.
                    pair.setUseCandidateReceived();
                }
			} else {
				LOG.warn("Can not find candidate pair for candidate " + remoteCandidate);
			}

            // Every request gets a binding response to its sender, whether or not a pair was
            // found.
            Response binding = buildBindingResponse((Request) message, new TransportAddress(remoteSocket, getTransport()));
            send(binding, remoteSocket);
		}

        completeIfReady();
	}

    /**
     * Returns false and closes the socket once the last response is older than the keep-alive
     * timeout in seconds; a value of 10 means 10000 ms. A peer that has never answered does not
     * trigger it.
     */
    private boolean checkKeepAliveTimeout() {
        long now = System.currentTimeMillis();

        if (lastSentTime > 0 && lastResponseTime > 0 &&
                now - lastResponseTime > Settings.ICE_KEEP_ALIVE_TIMEOUT.getValue() * 1000) {

            // set ice state as "FAILED": the served ICE agent has no state of its own for a lost keep-alive
            ((IceAgent)component.getParentStream().getParentAgent()).setState(IceProcessingState.FAILED);

            close();
            return false;
        }

        return true;
    }

    /**
     * Runs every CHECK_PERIOD_MS until nominatePair cancels it. It picks a pair either
     * immediately, when a selectable IPv4 candidate exists, or after the wait timeout.
     */
    private synchronized void checkCandidatePairs() {
        if (component.getCandidatePairs().size() > 0) {
            checkCount++;

            // Sorts remote candidates by descending priority, then keeps only those whose pair is
            // selectable.
            List<RemoteCandidate> remoteCandidates =  component.getCandidatePairs().keySet().stream().sorted(
                    (cd1, cd2) ->
                        (int) (cd2.getPriority() - cd1.getPriority())
                    ).filter(p -> isSelectable(component.getCandidatePairs().get(p))).collect(Collectors.toList());
            
            if (remoteCandidates.size() > 0) {

                // if we have IPv4 connection, choose it immediately
                Optional<RemoteCandidate> firstIPv4 = remoteCandidates.stream().filter(r -> !r.getTransportAddress().isIPv6()).findFirst();
                // The timeout is in milliseconds. For example, with 2000: if no IPv4 request has
                // been seen, fallback happens after 10 rounds (1000 ms); if one has been seen,
                // after 20 rounds (2000 ms).
                Integer timeout = Settings.STUN_WAIT_CANDIDATE_TIMEOUT.getValue();
                int timePassed = CHECK_PERIOD_MS * checkCount;

                if (firstIPv4.isPresent()
                        || (!ipv4RequestReceived && timePassed >= timeout / 2)
                        || (ipv4RequestReceived && timePassed >= timeout)
                    ) {


                    // Chooses the highest-priority IPv4 candidate, otherwise the highest-priority
                    // candidate of any type.
                    RemoteCandidate selectedCandidate = firstIPv4.orElse(remoteCandidates.get(0));

                    TransportAddress transportAddress = selectedCandidate.getTransportAddress();
                    // The address is rebuilt from host and port so that nominatePair can look the
                    // candidate up again by transport address.
                    final InetSocketAddress selectedAddr = new InetSocketAddress(transportAddress.getHostAddress(), transportAddress.getPort());

                    nominatePair(selectedAddr);

                    completeIfReady();
                }
            }
        }
    }

    /**
     * Marks the agent complete only once. setComplete runs before the thread starts, so later
     * calls from any socket of the agent skip this block.
     */
    private void completeIfReady() {
        IceAgent agent = (IceAgent) component.getParentStream().getParentAgent();
        if (!agent.isComplete()) {

            if (agent.checkReady()) {

                agent.setComplete();

                // notify application all streams are ready to go
                LOG.info("All stream are connected by STUN, calling agent listener: " + IceProcessingState.COMPLETED.name());

                callbackThread = new Thread(() -> {
                    agent.setState(IceProcessingState.COMPLETED);
                }, "Stun-Clbk-thread " + getTransport() + "/" + getLocalAddress());
                callbackThread.start();
            }
        }
    }

    /**
     * Takes effect only while not connected. The pair must exist and be selectable; otherwise
     * nothing is selected and a later call can try again.
     */
    private void nominatePair(InetSocketAddress remoteSocket) {
        if (!connected) {

            remoteAddress = remoteSocket;

            TransportAddress transportAddress = new TransportAddress(remoteSocket, getTransport());
            RemoteCandidate remoteCandidate = component.findRemoteCandidate(transportAddress);
            if (remoteCandidate != null) {
                CandidatePair pair = component.getCandidatePairs().get(remoteCandidate);
                if (pair != null) {
                    if (isSelectable(pair)) {
                        // we got valid incoming connection - set it for component as selected
                        component.setSelectedPair(pair);
                        component.setReady();

                        LOG.info("Stun connection established, create remote candidate: " + component.getParentStream().getName() + "/");

                        connected = true;

                        // Selection stops once connected. Keep-alive sending continues according
                        // to sendKeepAlives.
                        if (selectionTask != null) {
                            selectionTask.cancel(true);
                        }

                    } else {
                        LOG.warn("WARN!!! Can not nominate candidate " + remoteCandidate + " with not received USE-CANDIDATE");
                    }
                } else {
                    LOG.warn("Can not find candidate pair for candidate " + remoteCandidate);
                }
            } else {
                LOG.error("Stun trying nominate candidate pair with not existed remote candidate on address " + transportAddress);
            }
        }
    }

    /**
     * A pair is selectable when it has SUCCEEDED and either this agent is controlling or the peer
     * has sent USE-CANDIDATE.
     */
    private boolean isSelectable(CandidatePair pair) {
        return pair != null
                && (component.getParentStream().getParentAgent().isControlling() || pair.useCandidateReceived())
                && CandidatePairState.SUCCEEDED.equals(pair.getState());
    }

    /**
     * Runs every STUN_FRESHNESS_PERIOD and sends a check to each remote candidate, subject to the
     * timeout check before each one.
     */
    private void sendKeepAlives() {        
        for (RemoteCandidate remoteCandidate : component.getRemoteCandidates()) {
            // the controlling side keeps sending checks, the controlled side only until connected
            if (component.getParentStream().getParentAgent().isControlling() || !connected) {
                if (!checkKeepAliveTimeout()) {
                    continue;
                }

                // create binding request and send it
                sendConnectivityCheck(remoteCandidate);

                // Updated after each check, which makes checkKeepAliveTimeout eligible to fire.
                lastSentTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * Local candidate whose priority goes into outgoing checks. If it returns null, the priority
     * falls back to 1.
     */
    protected abstract LocalCandidate findLocalCandidate(RemoteCandidate candidate) ;

    /**
     * Builds and sends a binding request to the candidate's host address. USERNAME is the remote
     * ufrag, a colon, then the local ufrag.
     */
    private void sendConnectivityCheck(RemoteCandidate remoteCandidate) {
        IceMediaStream stream = component.getParentStream();

        // include username
        String username = stream.getRemoteUfrag() + ":" + stream.getParentAgent().getLocalUfrag();

        InetAddress remoteAddress = remoteCandidate.getHostAddress().getAddress();
        int remotePort = remoteCandidate.getHostAddress().getPort();

        LocalCandidate localCandidate = findLocalCandidate(remoteCandidate);

        // make a connection check with remote address
        Request bindingRequest = MessageFactory.createBindingRequest();

        try {
            TransactionID transactionID = TransactionID.createNewTransactionID();

            bindingRequest.setTransactionID(transactionID.getBytes());
            bindingRequest.putAttribute(AttributeFactory.createUsernameAttribute(username));

            // The controlling side sends ICE-CONTROLLING with its tie-breaker and USE-CANDIDATE on
            // every check, so each of its checks also nominates. The controlled side sends only
            // ICE-CONTROLLED.
            if (component.getParentStream().getParentAgent().isControlling()) {
                // controlling agent
                bindingRequest.putAttribute(
                        AttributeFactory.createIceControllingAttribute(
                                component.getParentStream().getParentAgent().getTieBreaker()
                        )
                );

                // the controlling agent nominates the pair
                bindingRequest.putAttribute(AttributeFactory.createUseCandidateAttribute());

            } else {
                // controlled agent
                bindingRequest.putAttribute(
                        AttributeFactory.createIceControlledAttribute(
                                component.getParentStream().getParentAgent().getTieBreaker()
                        )
                );
            }

            if (localCandidate != null) {
                bindingRequest.putAttribute(AttributeFactory.createPriorityAttribute(
                        localCandidate.getPriority()
                ));
            } else {
                LOG.warn("Can not find local candidate for " + remoteAddress);
                bindingRequest.putAttribute(AttributeFactory.createPriorityAttribute(
                        1
                ));
            }

            // Message Integrity Attribute with media name set
            MessageIntegrityAttribute messageIntegrity = AttributeFactory.createMessageIntegrityAttribute(username);
            messageIntegrity.setMedia(component.getParentStream().getName());
            bindingRequest.putAttribute(messageIntegrity);

            // Fingerprint Attribute
            bindingRequest.putAttribute(AttributeFactory.createFingerprintAttribute());

            send(bindingRequest, new InetSocketAddress(remoteAddress, remotePort));
        } catch (Throwable e) {
            // Any failure while building or sending is logged, and the check is skipped for this
            // round.
            LOG.error("Can not create TransactionId: " + e.getMessage(), e);
        }
    }

    /**
     * Echoes the request's transaction ID and USERNAME into the response, so the request must
     * carry a USERNAME attribute. The media name is added to MESSAGE-INTEGRITY.
     */
    private Response buildBindingResponse(Request request, TransportAddress transportAddress) throws StunException {
        // create binding response
        Response binding = MessageFactory.createBindingResponse(request, transportAddress);
        binding.setTransactionID(request.getTransactionID());

        // get username
        UsernameAttribute username = (UsernameAttribute) request.getAttribute(Attribute.USERNAME);
        // The username bytes are decoded with the platform default charset.
        String usernameValue = new String(username.getUsername());
        binding.putAttribute(AttributeFactory.createUsernameAttribute(usernameValue));
        // Fingerprint Attribute
        binding.putAttribute(AttributeFactory.createFingerprintAttribute());

        // put message integrity attribute with media name as suffix (for multiplexed mediastream correct determining)
        MessageIntegrityAttribute messageIntegrity = AttributeFactory.createMessageIntegrityAttribute(usernameValue);
        messageIntegrity.setMedia(component.getParentStream().getName());
        binding.putAttribute(messageIntegrity);
        // Fingerprint Attribute
        binding.putAttribute(AttributeFactory.createFingerprintAttribute());
        return binding;
    }

    /**
     * Parses header extensions with the stored id map and reads the SDES RID if present. It then
     * finds the sink by SSRC, falling back to RID.
     */
    protected void routeRtpPacket(SocketAddress address, RtpPacket packet) {

        packet.parseHeaderExtensions(rtpExtensions);

        String rid = packet.getHeaderExtension(HeaderExtensionType.SDES_RID) != null ? ((SdesExtension)packet.getHeaderExtension(HeaderExtensionType.SDES_RID)).getValue() : null;

        SinkBinding sinkBinding = findSinkBySsrc(packet.getSsrc(), rid);

        if (sinkBinding != null) {
            // Packets are handed to the sink only once an extension map has been set; otherwise
            // they are dropped.
            if (rtpExtensions != null) {
                sinkBinding.dataSink.dataPacketReceived(address, packet);
            } else if (LOG.isDebugEnabled()) {
                LOG.debug("Failed to route DataPacket from " + packet.getSsrc());
            }
        } else {
            LOG.warn("Sink is not ready to route packet " + packet);
        }
    }

    protected void routeRtcpPacket(SocketAddress address, RtcpCompound packet) {
        // Compounds that match no sink are dropped.
        SinkBinding sinkBinding = findSinkForRtcp(packet);

        if (sinkBinding == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Failed to route Rtcp packet " + packet);
            }
            // TODO store for one second just in case if some sink will be attached?
        } else {
            sinkBinding.rtcpHandler.processRtcpCompound(address, packet);
        }
    }

    /**
     * Looks up by SSRC first, then by RID. A RID match is cached under the SSRC, so a stream with
     * an unknown SSRC but RID "hi" is found directly from its second packet on.
     */
    protected SinkBinding findSinkBySsrc(long ssrc, String rid) {
        SinkBinding sinkBinding = sinksBySsrc.get(ssrc);

        // try rid
        if (sinkBinding == null && rid != null) {
            sinkBinding = sinksByRid.get(rid);

            if (sinkBinding != null) {
                // use this sink then
                sinksBySsrc.put(ssrc, sinkBinding);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Found rtp sink by RID, ssrc " + ssrc + " rid " + rid);
                }
            }
        }

        return sinkBinding;
    }

    /**
     * Scans the compound's packets in order and stops at the first one that resolves to a sink.
     * Each packet type is checked against the map that holds the SSRC it names.
     */
    protected SinkBinding findSinkForRtcp(RtcpCompound compound) {
        SinkBinding sink = null;

        // check packets until a sink is found
        for (RtcpPacket packet: compound.getPackets()) {
            switch (packet.getPacketType()) {
                case SENDER_REPORT:
                    sink = sinksBySsrc.get(((RtcpSenderReport2) packet).getSsrc());
                    break;
                case RECEIVER_REPORT:
                    // A receiver report is matched first by sender SSRC, then by each report
                    // block's source SSRC in sinksByRtcpSsrc.
                    sink = sinksBySsrc.get(((RtcpSenderReport)packet).getSsrc());

                    if (sink == null && ((RtcpSenderReport)packet).getReports() != null) {
                        for (ReceiverReport r : ((RtcpSenderReport)packet).getReports()) {
                            sink = sinksByRtcpSsrc.get(r.getSsrc());
                            if (sink != null) {
                                break;
                            }
                        }
                    }
                    break;
                case SOURCE_DESCRIPTION:
                    for (SdesChunk chunk : ((RtcpSdes)packet).getChunks()) {
                        sink = sinksByRtcpSsrc.get(chunk.getSsrc());
                        if (sink != null) {
                            break;
                        }
                    }

                    break;
                case BYE:
                    RtcpBye byePacket = (RtcpBye) packet;
                    for (Long ssrc: byePacket.getSsrcs()) {
                        sink = sinksBySsrc.get(ssrc);
                        if (sink != null) {
                            break;
                        }
                    }
                    break;
                // Generic NACK is matched by media SSRC. Transport-wide feedback is matched by
                // media SSRC, then by sender SSRC. Other feedback types match nothing.
                case TRANSPORT_FEEDBACK:
                    // we have different types of packet types
                    if (packet instanceof RtcpFeedbackMessage) {
                        if (((RtcpFeedbackMessage) packet).getType().equals(RtcpFeedbackType.NACK)) {
                            GenericNackMessage nack = (GenericNackMessage) packet;
                            sink = sinksByRtcpSsrc.get(nack.getMediaSsrc());
                        } else {
                            // unsupported type
                        }
                    } else if (packet instanceof TransportFeedback) {
                        TransportFeedback fb = (TransportFeedback) packet;
                        sink = sinksByRtcpSsrc.get(fb.getMediaSsrc());
                        if (sink == null) {
                            sink = sinksBySsrc.get(fb.getSenderSsrc());
                        }
                    }
                    break;
                case PAYLOAD_FEEDBACK:
                    // Only picture loss indication is routed, by its media SSRC.
                    if (packet instanceof RtcpFeedbackMessage) {
                        if (((RtcpFeedbackMessage) packet).getType().equals(RtcpFeedbackType.PLI)) {
                            PictureLossIndication pli = (PictureLossIndication) packet;
                            sink = sinksByRtcpSsrc.get(pli.getMediaSsrc());

                        } else {
                            // unsupported type
                        }
                    }
                    break;
            }

            if (sink != null) {
                break;
            }
        }

        return sink;
    }

    /**
     * Registers a sink under its SSRC, its RID lines and its RTCP SSRC. Bundled example with
     * mediaSessionsCount 2: the first attach leaves one entry and waits, the second makes two
     * entries and calls onSinksReady. Unbundled sockets call onSinksReady on every attach.
     */
    @Override
    public void attachRtpSession(MediaSession rtpSession, MediaDataHandler rtcpHandler, MuxParams muxParams,
                                  Long ssrc, Map<Integer,HeaderExtensionType> rtpExtensions, String rid,
                                  Long rtcpSsrc, List<String> ridLines, int mediaSessionsCount) {

        SinkBinding sinkBinding = new SinkBinding(rtpSession, rtcpHandler);

        // check muxParams only if there was no sinks before
        boolean noSinks = sinksBySsrc.isEmpty();

        // add first
        sinksBySsrc.put(ssrc, sinkBinding);

        if (this.rtpExtensions == null || (this.rtpExtensions.isEmpty() && rtpExtensions != null)) {
            this.rtpExtensions = rtpExtensions;
        }

        if (noSinks) {
            // init the session with muxParams on the first sink
            initSession(muxParams);
        }

        // packets may come earlier than sink attached.
        // So if all sinks are ready - start routing packets
        if (!bundled
                || sinksBySsrc.size() == mediaSessionsCount || ssrc == 0) { // all media sessions are attached or it's a datachannel
            onSinksReady();
        }

        sinksBySsrc.put(ssrc, sinkBinding);

        // register by RID
        for (String r: ridLines) {
            int space = r.indexOf(" ");
            // Only the text before the first space is used as the key; for example "hi send" is
            // stored as "hi".
            sinksByRid.put(space < 0 ? r : r.substring(0, space), sinkBinding);
        }

        // process RTCP
        sinksByRtcpSsrc.put(rtcpSsrc, sinkBinding);
    }

    /**
     * Called with the mux parameters of the first sink attached.
     */
    protected abstract void initSession(MuxParams muxParams);

    @Override
    public void setBundled(boolean bundled) {
        this.bundled = bundled;
    }

    /**
     * Called from attachRtpSession when routing may begin, possibly more than once.
     */
    protected abstract void onSinksReady();
}
