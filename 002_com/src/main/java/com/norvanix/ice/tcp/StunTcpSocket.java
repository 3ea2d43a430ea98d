/*
 * Adapts one ICE-TCP connection to the IStunSocket interface. A TcpTransport, first a listening
 * TcpServer and later possibly an outgoing TcpClient, hands every decoded message back to
 * messageReceived. Raw ChannelBuffers are queued under bufferLock for blocking receive calls. STUN
 * messages drive nomination of the component's selected pair and the agent's COMPLETED state, and
 * RTP or RTCP goes to the attached media session and handler. All outgoing packets, including the
 * periodic binding requests from a scheduled freshness task, go through sendPacket to the current
 * transport, and close cancels that task, closes the transport and wakes any thread blocked in
 * receive.
 */
package com.norvanix.ice.tcp;

import com.norvanix.concurrent.TaskScheduler;
import com.norvanix.ice.Component;
import com.norvanix.ice.IStunSocket;
import com.norvanix.ice.StunSocketClosedException;
import com.norvanix.ice.IceAgent;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.media.session.api.MediaSession;
import com.norvanix.media.session.handler.MediaDataHandler;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.srtp.MuxParams;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.ice4j.StunException;
import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.attribute.Attribute;
import org.ice4j.attribute.AttributeFactory;
import org.ice4j.attribute.FingerprintAttribute;
import org.ice4j.attribute.IceControllingAttribute;
import org.ice4j.attribute.MessageIntegrityAttribute;
import org.ice4j.attribute.PriorityAttribute;
import org.ice4j.attribute.UseCandidateAttribute;
import org.ice4j.attribute.UsernameAttribute;
import org.ice4j.ice.CandidatePair;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.IceProcessingState;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.message.Message;
import org.ice4j.message.MessageFactory;
import org.ice4j.message.Request;
import org.ice4j.message.Response;
import org.ice4j.stack.TransactionID;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StunTcpSocket extends SimpleChannelUpstreamHandler implements IStunSocket {
	private static final Logger log = LoggerFactory.getLogger("StunTcpSocket");
	private final int localPort;
	private boolean running = false;
	/**
	 * Starts as a TcpServer and is replaced by a TcpClient in changeTcpType; every send and
	 * address lookup goes through whichever one is current.
	 */
	private TcpTransport transport;
	/**
	 * Set to the time each keep-alive binding request is sent by sendKeepAlive.
	 */
	private long lastCheckTime = 0;
	private long lastSendTime, lastReceiveTime;
	private long keepAliveInterval, connectTimeout;
	private Component component;
	/**
	 * PASSIVE until changeTcpType switches it to ACTIVE; the reverse change is rejected.
	 */
	private CandidateTcpType tcpType = CandidateTcpType.PASSIVE;
	/**
	 * Set by the first successful STUN exchange, after the candidate pair is selected, so later
	 * messages skip that setup.
	 */
	private boolean nominated = false;

	/**
	 * Guards receiveQueue and is the monitor receive waits on; messageReceived notifies one waiter
	 * per queued buffer and close notifies all.
	 */
	private final Object bufferLock = new Object();
	private LinkedList<ChannelBuffer> receiveQueue = new LinkedList<>();

	/**
	 * Milliseconds receive waits for data; the default 0 makes Object.wait block until notified.
	 */
	private int soTimeout = 0;

	private MediaSession mediaSession;
	private MediaDataHandler dataHandler;
	/**
	 * Periodic sendKeepAlive run, started in the constructor and cancelled in close.
	 */
	private final ScheduledFuture freshnessTask;

	private boolean closed;

	/**
	 * Header extension map from attachRtpSession, applied to each received RtpPacket; null until a
	 * session is attached.
	 */
	private Map<Integer, HeaderExtensionType> sessionStats;

	@Override
	public void startConnectivityEstablishment() {

	}

	/**
	 * Binds the passive TcpServer on localPort at once and schedules keep-alives with the
	 * configured freshness period as both the first delay and the repeat interval.
	 */
	public StunTcpSocket(int localPort, Component component) {
		this.localPort = localPort;
		this.component = component;
		this.transport = new TcpServer(localPort, component, this);
		this.freshnessTask = TaskScheduler.scheduleAtFixedRate(this::sendKeepAlive, Settings.STUN_FRESHNESS_PERIOD.getValue(), Settings.STUN_FRESHNESS_PERIOD.getValue());
	}

	/**
	 * Treats any STUN request or non-error response as proof that the peer is reachable. On the
	 * first one it finds or creates a remote candidate for the peer's TCP address, pairs it with
	 * the default local candidate and marks the component ready. It then completes the agent once
	 * every stream is ready and answers requests with a binding response; error responses are only
	 * logged.
	 */
	private void handleStun(ChannelHandlerContext context, Message stunMessage) throws StunException {
		if (log.isDebugEnabled()) {
			log.debug("Handle stun packet " + stunMessage);
		}
		// Refreshed for every STUN message, error responses included.
		lastReceiveTime = System.currentTimeMillis();
		if (stunMessage instanceof Response) {
			Response response = (Response) stunMessage;
			if (response.isErrorResponse()) {
				log.error("Receive STUN error message: " + response.getName() + " - " + response.toString());
			}
		}
		if (stunMessage instanceof Response && !((Response) stunMessage).isErrorResponse() || stunMessage instanceof Request) {
			if (!nominated) {
				// The peer's address as seen on this TCP channel, used as the remote candidate
				// when no signalled candidate matches it.
				TransportAddress mappedAddress = new TransportAddress((InetSocketAddress) context.getChannel().getRemoteAddress(), Transport.TCP);
				RemoteCandidate defRemoteCandidate = component.findRemoteCandidate(mappedAddress);
				if (defRemoteCandidate == null) {
					// A peer known only from this connection gets a STUN-type candidate created
					// with fixed foundation "2" and priority 1.
					defRemoteCandidate = new RemoteCandidate(mappedAddress, component, CandidateType.STUN_CANDIDATE, "2", 1L, null);
					component.addRemoteCandidate(defRemoteCandidate);
				}
				component.selectDefaultCandidate();
				component.setSelectedPair(new CandidatePair(component.getDefaultCandidate(), defRemoteCandidate));
				component.setReady();

				log.info("Stun connection established, create remote candidate: " + component.getParentStream().getName() + "/" + "");
				nominated = true;
			}
			IceAgent agent = (IceAgent) component.getParentStream().getParentAgent();
			// Once setComplete has run, later STUN messages on this or other sockets see
			// isComplete and do not repeat the transition.
			if (!agent.isComplete() && agent.checkReady()) {
				agent.setComplete();
				log.info("All stream are connected by STUN, calling agent listener: " + IceProcessingState.COMPLETED.name());
				// State listeners run on a separate new thread, not on the thread that is
				// delivering this message.
				new Thread(() -> agent.setState(IceProcessingState.COMPLETED), "Stun-Clbk-thread " + "tcp/").start();
			}
			if (stunMessage instanceof Request) {
				// The binding response reports the peer's address as seen on this connection as
				// its mapped address.
				InetSocketAddress socketAddress = ((InetSocketAddress) context.getChannel().getRemoteAddress());
				TransportAddress remoteAddress = new TransportAddress(socketAddress, Transport.TCP);

				sendPacket(createStunResponse((Request) stunMessage, remoteAddress));
			}
		}
	}

	@Override
	public void send(Object packet, InetSocketAddress destination) {
		sendPacket(packet);
	}

	@Override
	public void close() {
		log.info("Close socket");
		running = false;
		freshnessTask.cancel(true);
		transport.close();
		closed = true;
		synchronized (bufferLock) {
			bufferLock.notifyAll();
		}
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Called by whichever transport is current, once for each decoded message. ChannelBuffers are
	 * queued for receive and wake one waiter, STUN messages go to handleStun, and RtpPacket and
	 * RtcpCompound are passed on only after attachRtpSession has set the session or handler;
	 * before that they are dropped.
	 */
	@Override public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Message received " + e.getMessage().getClass() + " from " + ctx.getChannel().getRemoteAddress());
		}
		synchronized (bufferLock) {
			if (e.getMessage() instanceof ChannelBuffer) {
				ChannelBuffer buff = (ChannelBuffer) e.getMessage();
				receiveQueue.add(buff);
				bufferLock.notify();
			}
		}
		if (e.getMessage() instanceof Message) {
			handleStun(ctx, (Message) e.getMessage());
		} else if (e.getMessage() instanceof RtpPacket) {
			if (mediaSession != null) {
				RtpPacket rtpPacket = (RtpPacket) e.getMessage();
				// Applies the header extension map from attachRtpSession before the packet is
				// delivered.
				rtpPacket.setHeaderExtensions(sessionStats);
				mediaSession.dataPacketReceived(ctx.getChannel().getRemoteAddress(), rtpPacket);
			}
		} else if (e.getMessage() instanceof RtcpCompound) {
			if (dataHandler != null) {
				dataHandler.processRtcpCompound(ctx.getChannel().getRemoteAddress(), (RtcpCompound) e.getMessage());
			}
		}
	}

	/**
	 * Builds a binding response carrying the given mapped address, echoes the request's USERNAME,
	 * and adds MESSAGE-INTEGRITY keyed by that username and this stream's name, plus FINGERPRINT.
	 * The request must carry a USERNAME attribute.
	 */
	Response createStunResponse(Request request, TransportAddress mappedAddress) throws StunException {
		Response response = MessageFactory.createBindingResponse(request, mappedAddress);
		// Copies the request's transaction ID so the peer can match this response to its request.
		response.setTransactionID(request.getTransactionID());

		UsernameAttribute usernameAttribute = (UsernameAttribute) request.getAttribute(Attribute.USERNAME);
		String user = new String(usernameAttribute.getUsername());
		UsernameAttribute usernameAttr = AttributeFactory.createUsernameAttribute(user);
		response.putAttribute(usernameAttr);

		// FINGERPRINT
		FingerprintAttribute fingerprintAttr = AttributeFactory.createFingerprintAttribute();
		response.putAttribute(fingerprintAttr);

		// HMAC-SHA1
		MessageIntegrityAttribute messageIntegrityAttribute = AttributeFactory.createMessageIntegrityAttribute(user);
		messageIntegrityAttribute.setMedia(component.getParentStream().getName());
		response.putAttribute(messageIntegrityAttribute);

		fingerprintAttr = AttributeFactory.createFingerprintAttribute();
		response.putAttribute(fingerprintAttr);

		return response;
	}

	/**
	 * Runs on the scheduler once per freshness period. It does nothing until the component has a
	 * remote candidate, then sends a binding request built for the first candidate on the current
	 * connection.
	 */
	private void sendKeepAlive() {
		if (!component.getRemoteCandidates().isEmpty()) {
			// Remote ufrag first, then local, which is the USERNAME format for requests sent to
			// the peer.
			String stunUsername = component.getParentStream().getRemoteUfrag() + ":" + component.getParentStream().getParentAgent()
					.getLocalUfrag();
			sendBindingRequest(stunUsername, component.getRemoteCandidates().get(0).getHostAddress().getAddress(),
					component.getRemoteCandidates().get(0).getHostAddress().getPort());
			lastCheckTime = System.currentTimeMillis();
		}
	}


	/**
	 * Builds a binding request with a new transaction ID, USERNAME and PRIORITY 1. When this agent
	 * is controlling it also adds ICE-CONTROLLING with the agent's tie-breaker and USE-CANDIDATE,
	 * then sends the request on the current connection.
	 */
	private boolean sendBindingRequest(String stunUsername, InetAddress remoteAddress, int remotePort) {
		Request bindingRequest = MessageFactory.createBindingRequest();

		try {
			// If creating the ID fails, the error is logged and the request is still built and
			// sent.
			bindingRequest.setTransactionID(TransactionID.createNewTransactionID().getBytes());
		} catch (StunException ex) {
			log.error("Can not create TransactionId: " + ex.getMessage(), ex);
		}

		UsernameAttribute username = AttributeFactory.createUsernameAttribute(stunUsername);
		bindingRequest.putAttribute(username);
		PriorityAttribute priority = AttributeFactory.createPriorityAttribute(1L);
		bindingRequest.putAttribute(priority);

		if (component.getParentStream().getParentAgent().isControlling()) {
			IceControllingAttribute controllingAttr = AttributeFactory.createIceControllingAttribute(
					component.getParentStream().getParentAgent().getTieBreaker());
			bindingRequest.putAttribute(controllingAttr);
			UseCandidateAttribute useCandidateAttr = AttributeFactory.createUseCandidateAttribute();
			bindingRequest.putAttribute(useCandidateAttr);
		}

		// MESSAGE-INTEGRITY and FINGERPRINT come after all other attributes because in STUN each
		// one covers the attributes before it, and FINGERPRINT must be last.
		MessageIntegrityAttribute messageIntegrityAttr = AttributeFactory.createMessageIntegrityAttribute(stunUsername);
		messageIntegrityAttr.setMedia(component.getParentStream().getName());
		bindingRequest.putAttribute(messageIntegrityAttr);

		FingerprintAttribute fingerprintAttr = AttributeFactory.createFingerprintAttribute();
		bindingRequest.putAttribute(fingerprintAttr);

		sendPacket(bindingRequest);

		return true;
	}

	/**
	 * DatagramPackets, logged as DTLS, are wrapped as ChannelBuffers before writing; any other
	 * object goes to the transport unchanged.
	 */
	public void sendPacket(Object packet) {
		if (packet instanceof DatagramPacket) {
			if (log.isDebugEnabled()) {
				log.debug("SEND DTLS " + HexUtil.rawFrameRepeatHex(((DatagramPacket) packet).getData()));
			}
			// Only the packet's offset and length of its backing array are sent.
			transport.send(ChannelBuffers.wrappedBuffer(((DatagramPacket) packet).getData(),
					((DatagramPacket) packet).getOffset(), ((DatagramPacket) packet).getLength()));
		} else {
			transport.send(packet);
		}
	}

	/**
	 * Null until a peer has sent a message to the server, or until a client connect has succeeded.
	 */
	@Override public SocketAddress getRemoteAddress() {
		return transport.getRemoteAddress2();
	}

	@Override
	public List<SocketAddress> getAvailableOrigins() {
		// A TCP socket reports no further origins; a new empty list is returned on each call.
		return new ArrayList<>();
	}

	@Override public SocketAddress getLocalAddress() {
		return transport.getLocalAddress2();
	}

	/**
	 * Takes the oldest queued buffer if there is one. Otherwise, unless closed, it waits once for
	 * up to soTimeout ms (0 means without limit) and tries again. An empty queue after the wait
	 * gives SocketTimeoutException, also when the wake-up came from close. On interruption it logs
	 * and returns, leaving the packet unchanged.
	 */
	@Override public void receive(DatagramPacket packet) throws SocketTimeoutException {
		synchronized (bufferLock) {
			try {
				if (log.isDebugEnabled()) {
					log.debug("Try to receive");
				}
				if (readBuffered(packet)) {
					return;
				}
				if (closed) {
					throw new StunSocketClosedException("Tcp Socket closed");
				}
				bufferLock.wait(soTimeout);
				if (!readBuffered(packet)) {
					if (log.isDebugEnabled()) {
						log.debug("Failed to receive");
					}
					throw new SocketTimeoutException("Receive socket Timeout");
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Succeed to receive");
					}
				}
			} catch (InterruptedException e) {
				log.error("Interrupted");
			}
		}
	}

	/**
	 * Called with bufferLock held. Copies all readable bytes of the oldest buffer into the
	 * packet's array from index 0 and sets the length and the peer's address; a 120-byte buffer
	 * gives length 120 and needs an array of at least 120 bytes. Returns false when the queue is
	 * empty.
	 */
	private boolean readBuffered(DatagramPacket packet) {
		if (!receiveQueue.isEmpty()) {
			ChannelBuffer channelBuffer = receiveQueue.pollFirst();
			byte[] data = new byte[channelBuffer.readableBytes()];
			channelBuffer.readBytes(data);
			System.arraycopy(data, 0, packet.getData(), 0, data.length);
			packet.setAddress(((InetSocketAddress) getRemoteAddress()).getAddress());
			packet.setLength(data.length);
			return true;
		}
		return false;
	}

	/**
	 * Only affects waits in later receive calls.
	 */
	@Override public void setSoTimeout(int receiveTimeout) {
		this.soTimeout = receiveTimeout;
	}

	/**
	 * Installs the SRTP transformers in the current transport's pipeline, which happens only if
	 * that transport already has a connection, then keeps the session, handler and map for
	 * dispatch in messageReceived. Call it after changeTcpType, because a transport created later
	 * does not get these transformers.
	 */
	@Override public void attachRtpSession(MediaSession mediaSession, MediaDataHandler mediaDataHandler, MuxParams muxParams, Long audioSsrc,
			Map<Integer, HeaderExtensionType> sessionStats, String codecName, Long clockRate, List<String> telephoneEventPayloads, int sampleRate) {
		transport.attachRtpSession(mediaSession, mediaDataHandler, muxParams);
		this.mediaSession = mediaSession;
		this.dataHandler = mediaDataHandler;
		this.sessionStats = sessionStats;
	}

	/**
	 * Switches from the passive server to an active client. The server and its connections are
	 * closed, a TcpClient is created on the same local port, and connect blocks until the attempt
	 * to the candidate ends. A call with the current type does nothing, and asking for PASSIVE
	 * while ACTIVE throws.
	 */
	public void changeTcpType(CandidateTcpType type, RemoteCandidate candidate) {
		if (!tcpType.equals(type)) {
			if (type.equals(CandidateTcpType.ACTIVE)) {
				log.info("Change tcp type to active");
				tcpType = type;
				// Closing first frees localPort so the client can bind to it as its local address.
				transport.close();
				transport = new TcpClient(localPort, component, this);
				((TcpClient) transport).connect(candidate.getHostAddress().getHostAddress(), candidate.getHostAddress().getPort());
			} else {
				throw new IllegalArgumentException("Can't change tcp ice type from ACTIVE to PASSIVE");
			}
		}
	}

	@Override
	public Transport getTransport() {
		return Transport.TCP;
	}
}
