/*
 * Runs one ICE component's UDP transport over Netty. It binds an IPv4 channel, plus an IPv6
 * channel on the same port when enabled, and acts as the upstream handler at the end of their mux
 * pipeline. Incoming STUN drives candidate selection and answers binding requests. RTP and RTCP go
 * to the listeners installed by attachRtpSession, and raw buffers are queued for the blocking
 * receive call. Sends use whichever channel last saw STUN traffic, chosen by the family of the
 * remote address. A scheduled task sends periodic binding requests to the first remote candidate
 * until close cancels it and wakes any blocked receiver.
 */
package com.norvanix.ice.stun;

import com.norvanix.media.session.api.MediaSession;
import com.norvanix.media.session.handler.MediaDataHandler;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.concurrent.TaskScheduler;
import com.norvanix.ice.Component;
import com.norvanix.ice.DecoderReadyEvent;
import com.norvanix.ice.IStunSocket;
import com.norvanix.ice.StunSocketClosedException;
import com.norvanix.ice.IceAgent;
import com.norvanix.ice.mux.MuxDecoder;
import com.norvanix.ice.mux.MuxEncoder;
import com.norvanix.ice.mux.UdpMuxPipelineFactory;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.srtp.MuxParams;
import com.google.common.base.Strings;

import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.ice4j.StunException;
import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.attribute.Attribute;
import org.ice4j.attribute.AttributeFactory;
import org.ice4j.attribute.MessageIntegrityAttribute;
import org.ice4j.attribute.UsernameAttribute;
import org.ice4j.ice.CandidatePair;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.IceProcessingState;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.ice.harvest.NorvanixHostCandidateHarvester;
import org.ice4j.message.Message;
import org.ice4j.message.MessageFactory;
import org.ice4j.message.Request;
import org.ice4j.message.Response;
import org.ice4j.stack.TransactionID;
import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.FixedReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.DatagramChannelFactory;
import org.jboss.netty.channel.socket.nio.NioDatagramChannelFactory;
import org.jboss.netty.channel.socket.oio.OioDatagramChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Class implements UDP channel, allows sending and receiving stun/rtp/rtcp.
 * Falls small wrappers for basic channel operations.
 * </p>
 */
public class StunUdpSocket extends SimpleChannelUpstreamHandler implements IStunSocket {

    private static final Logger log = LoggerFactory.getLogger("StunUdpSocket");

    private static final String THREAD_NAME = "STUN-UDP";

    /**
     * Static and built once when the class loads, so every socket shares one executor; the setting
     * chooses NIO or blocking I/O only at that moment.
     */
    public static DatagramChannelFactory channelFactory;


    static {
        ExecutorService executor = ExecutorFactory.createExecutor(THREAD_NAME);
        if (Settings.ICE_UDP_NIO.getValue()) {
            channelFactory = new NioDatagramChannelFactory(executor);
        } else {
            channelFactory = new OioDatagramChannelFactory(executor);
        }
    }

    private final ConnectionlessBootstrap bootstrap;
    private Component component;
    /**
     * Set after the first successful STUN exchange, so the remote candidate and the selected pair
     * are created only once per socket.
     */
    private boolean candidateSelected = false;

    /**
     * Lock for buffering messages
     */
    private final Object lock = new Object();

    /**
     * Buffered messages
     */
    private LinkedList<ChannelBuffer> receivedBuffers = new LinkedList<ChannelBuffer>();

    /**
     * Socket timeout in case of  non blocking sockets
     */
    private int soTimeout = 0;

    /**
     * Null until attachRtpSession runs; RTP packets that arrive before then are dropped.
     */
    private MediaSession dataListener;

    private MediaDataHandler rtcpListener;

    private final ScheduledFuture freshnessTask;

    /**
     * Time of the last freshness binding request.
     */
    private long lastFreshnessTime = 0;

    private final Channel ipv4Channel;
    private final Channel ipv6Channel;
    /**
     * Starts null when IPv6 is enabled, so send drops messages and getLocalAddress returns a
     * wildcard until the first STUN message picks a channel.
     */
    private Channel activeChannel;

    private long idleSince;
    private long lastStunTime;
    private long sentCount;
    private long receivedCount;

    private SocketAddress remoteAddress;

    /**
     * Once true, receive throws StunSocketClosedException when it finds no buffered packet.
     */
    private boolean closed;

    /**
     * webrtc extensions
     */
    private Map<Integer, HeaderExtensionType> headerExtensions;

    public StunUdpSocket(int port, MediaClient client, Component component) throws Exception {
        super();

        this.component = component;

        bootstrap = new ConnectionlessBootstrap(channelFactory);
        // One pipeline is built here and handed to the bootstrap, so this object is the upstream
        // handler for both channels bound below.
        bootstrap.setPipeline(new UdpMuxPipelineFactory(this, component.getParentStream().getParentAgent().getStunStack()).getPipeline());

        // Each read uses a fixed 1500-byte buffer instead of an adaptive size.
        bootstrap.setOption("receiveBufferSizePredictorFactory", new FixedReceiveBufferSizePredictorFactory(1500));

        // A bind failure throws out of the constructor, so no socket object is created and no
        // freshness task is scheduled.
        ipv4Channel = bootstrap.bind(new InetSocketAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), port));

        if (Settings.ICE_ADD_IPV6_CANDIDATE.getValue()) {
            String ipv6Hostname = Settings.IP_V6.getValue();
            // Both channels use the same port number; activeChannel stays unset on this branch
            // until STUN traffic arrives.
            ipv6Channel = bootstrap.bind(new InetSocketAddress(Inet6Address.getByName(ipv6Hostname), port));
        } else {
            ipv6Channel = null;
            activeChannel = ipv4Channel;
        }

        // Check for connection freshness
        freshnessTask = TaskScheduler.schedule(this::checkFreshness, Settings.STUN_FRESHNESS_PERIOD.getValue(), Settings.STUN_FRESHNESS_PERIOD.getValue());

    }


    /**
     * Handles each STUN message: it picks the send channel, and on a success response or a request
     * it selects a candidate pair once, may complete the agent, and answers requests with a
     * binding response.
     */
    private void handleStun(ChannelHandlerContext ctx, Message message, SocketAddress remoteAddress) throws StunException {

        if (log.isDebugEnabled())
            log.debug("Handle stun packet " + message);


        // Every STUN message, error responses included, switches sending to the channel whose
        // address family matches the sender.
        updateActiveChannel(remoteAddress);

        lastStunTime = System.currentTimeMillis();

        if (message instanceof Response) {
            Response response = (Response) message;
            if (response.isErrorResponse())
                log.error("Receive STUN error message: " + response.getName() + " - " + response.toString());
        }


        // Only success responses and requests count as proof of connectivity; error responses stop
        // after the logging above.
        if ( (message instanceof Response && !((Response) message).isErrorResponse()) || ( message instanceof Request )) {
            if (!candidateSelected) {
                // The cast assumes the UDP channel reports an InetSocketAddress.
                TransportAddress ta = new TransportAddress(((InetSocketAddress) remoteAddress), Transport.UDP);

                RemoteCandidate rc = component.findRemoteCandidate(ta);

                if (rc == null) {
                    // An address the peer never announced is registered as a new remote candidate,
                    // so that the pair below can still be formed.
                    rc = new RemoteCandidate(ta, component, CandidateType.STUN_CANDIDATE, "2", 1L, null);
                    component.addRemoteCandidate(rc);
                }

                component.selectDefaultCandidate();

                // The pair joins the component's default local candidate with the remote candidate
                // that just answered or asked.
                CandidatePair pair = new CandidatePair(component.getDefaultCandidate(), rc);

                component.setSelectedPair(pair);
                component.setReady();

                log.info("Stun connection established, create remote candidate: " + component.getParentStream().getName() + "/");
                candidateSelected = true;
            }


            IceAgent agent = (IceAgent) component.getParentStream().getParentAgent();

            // This is checked on every successful STUN message; setComplete runs first so later
            // messages skip this block, and the state change runs on its own thread, off the Netty
            // I/O thread.
            if (!agent.isComplete()) {
                if (agent.checkReady()) {
                    agent.setComplete();

                    log.info("All stream are connected by STUN, calling agent listener: " + IceProcessingState.COMPLETED.name());

                    new Thread(() -> agent.setState(IceProcessingState.COMPLETED), "Stun-Clbk-thread udp/" + activeChannel.getLocalAddress()).start();
                }
            }

            // Requests are answered with the sender's address as the mapped address, sent back
            // through the active channel.
            if (message instanceof Request) {
                InetSocketAddress addr = (InetSocketAddress) remoteAddress;
                TransportAddress ta = new TransportAddress(addr, Transport.UDP);

                Response bind = buildBindingResponse((Request) message, ta);
                send(bind, addr);
            }
        }
    }


    /**
     * The family of the sender's address decides the channel. With IPv6 disabled, ipv6Channel is
     * null, so an IPv6 sender would leave activeChannel null.
     */
    private void updateActiveChannel(SocketAddress remoteAddress) {
        InetAddress remoteInetAddress = ((InetSocketAddress) remoteAddress).getAddress();
        if (remoteInetAddress instanceof Inet6Address) {
            activeChannel = ipv6Channel;
        } else {
            activeChannel = ipv4Channel;
        }
    }


    public void close() {

        log.info("Close socket");

        // cancel(true) also interrupts a freshness check that is running at that moment.
        freshnessTask.cancel(true);

        ipv4Channel.close();
        if (ipv6Channel != null) {
            ipv6Channel.close();
        }

        // closed is set before the wake-up, so a woken receive that finds no packet reports a
        // timeout, and later calls throw StunSocketClosedException.
        closed = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }


    public boolean isClosed() {
        return closed;
    }

    /**
     * Request arrived
     */
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {

        if (log.isDebugEnabled())
            log.debug("Message received " + e.getMessage().getClass() + " from " + e.getRemoteAddress());

        // Recorded for every incoming message; copyBufferedPacket stamps dequeued packets with
        // this latest value.
        remoteAddress = e.getRemoteAddress();

        synchronized (lock) {
            // Only messages the decoder leaves as raw buffers are queued; notify wakes a single
            // waiting receive.
            if (e.getMessage() instanceof ChannelBuffer) {
                ChannelBuffer b = (ChannelBuffer) e.getMessage();
                receivedBuffers.add(b);
                lock.notify();
            }
        }

        if (e.getMessage() instanceof Message) {
            handleStun(ctx, (Message) e.getMessage(), e.getRemoteAddress());
        } else if (e.getMessage() instanceof RtpPacket) {
            if (dataListener != null) {
                RtpPacket dp = (RtpPacket) e.getMessage();
                //webrtc header extensions
                dp.setHeaderExtensions(headerExtensions);
                dataListener.dataPacketReceived(e.getRemoteAddress(), dp);
            }
        } else if ((e.getMessage() instanceof RtcpCompound) && (rtcpListener != null)) {
            rtcpListener.processRtcpCompound(e.getRemoteAddress(), (RtcpCompound) e.getMessage());
        }
    }


    /**
     * Builds the answer to a binding request. It echoes the request's USERNAME, then adds a
     * message-integrity attribute keyed on that same string and tagged with the stream name.
     */
    Response buildBindingResponse(Request request, TransportAddress mappedAddress)
        throws StunException {

        Response response = MessageFactory.createBindingResponse(request, mappedAddress);
        response.setTransactionID(request.getTransactionID());

        // The request must carry USERNAME, because ru is dereferenced without a null check.
        UsernameAttribute ru = (UsernameAttribute) request.getAttribute(Attribute.USERNAME);
        // The username bytes are decoded with the platform default charset.
        String tmpUfrag = new String(ru.getUsername());
        response.putAttribute(AttributeFactory.createUsernameAttribute(tmpUfrag));

        response.putAttribute(AttributeFactory.createFingerprintAttribute());

        if (Strings.isNullOrEmpty(tmpUfrag)) {
            log.warn("Binding-Response. Empty ufrag attribute, address "
                + mappedAddress.toString());
        }

        MessageIntegrityAttribute mi = AttributeFactory
            .createMessageIntegrityAttribute(tmpUfrag);
        mi.setMedia(component.getParentStream().getName());

        response.putAttribute(mi);

        response.putAttribute(AttributeFactory.createFingerprintAttribute());

        return response;
    }

    /**
     * Send check connectivity request if there is no normal traffic.
     */
    private void checkFreshness() {
        // Nothing is sent while the component has no remote candidates; otherwise only the first
        // candidate is checked.
        if (!component.getRemoteCandidates().isEmpty()) {

            // USERNAME is the remote ufrag, a colon, then the local ufrag: for example "rem" and
            // "loc" give "rem:loc".
            String uFrag = component.getParentStream().getRemoteUfrag() + ":"
                + component.getParentStream().getParentAgent().getLocalUfrag();

            sendBindingRequest(uFrag, component.getRemoteCandidates().get(0).getHostAddress().getAddress(), component
                .getRemoteCandidates()
                .get(0)
                .getHostAddress()
                .getPort());

            lastFreshnessTime = System.currentTimeMillis();
        }
    }


    private boolean sendBindingRequest(String uFrag, InetAddress addr, int port) {
        // Do ice binding - binding request
        Request bindingReq = MessageFactory.createBindingRequest();

        try {
            // If no transaction ID can be made, the error is logged and the request is still built
            // and sent.
            bindingReq.setTransactionID(TransactionID.createNewTransactionID().getBytes());
        } catch (StunException e) {
            log.error("Can not create TransactionId: " + e.getMessage(), e);
        }


        bindingReq.putAttribute(AttributeFactory.createUsernameAttribute(uFrag));

        // Freshness checks always carry a fixed priority value of 1.
        bindingReq.putAttribute(AttributeFactory.createPriorityAttribute(1));

        // Only a controlling agent adds ICE-CONTROLLING with its tie-breaker and USE-CANDIDATE.
        if (component.getParentStream().getParentAgent().isControlling()) {
            bindingReq.putAttribute(AttributeFactory.createIceControllingAttribute(component.getParentStream().getParentAgent()
                .getTieBreaker()));
            bindingReq.putAttribute(AttributeFactory.createUseCandidateAttribute());
        }

        if (Strings.isNullOrEmpty(uFrag))
            log.warn("Binding-Request. Empty ufrag attribute, address " + addr.toString() + " , port " + port);

        MessageIntegrityAttribute mi = AttributeFactory.createMessageIntegrityAttribute(uFrag);

        mi.setMedia(component.getParentStream().getName());
        bindingReq.putAttribute(mi);

        bindingReq.putAttribute(AttributeFactory.createFingerprintAttribute());

        // Send check
        send(bindingReq, new InetSocketAddress(addr, port));

        // Always returns true; send failures surface only through logging.
        return true;
    }


    @Override
    public void startConnectivityEstablishment() {

    }


    public void send(Object msg, InetSocketAddress remoteAddress) {
        // With no active channel the message is dropped with a warning, and no exception is
        // thrown.
        if (activeChannel != null) {
            if (msg instanceof DatagramPacket) {
                if (log.isDebugEnabled())
                    log.debug("SEND DTLS " + HexUtil.toHex(((DatagramPacket) msg).getData()));

                DatagramPacket p = (DatagramPacket) msg;
                // A DatagramPacket is wrapped over just its offset and length window; as a
                // ChannelBuffer it passes through MuxEncoder unchanged.
                Channels.write(activeChannel, ChannelBuffers.wrappedBuffer(p.getData(), p.getOffset(), p.getLength()), remoteAddress);
            } else {
                // STUN messages, RTP and RTCP are left to MuxEncoder to serialize.
                Channels.write(activeChannel, msg, remoteAddress);
            }
        } else {
            log.warn("Active channel not ready");
        }
    }


    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }


    public List<SocketAddress> getAvailableOrigins() {
        // Always a new, empty list.
        return new ArrayList<SocketAddress>();
    }


    public SocketAddress getLocalAddress() {
        if (activeChannel != null) {
            return activeChannel.getLocalAddress();
        }

        // With no active channel, the wildcard address with port 0 is returned.
        return new InetSocketAddress(0);
    }


    /**
     * Takes a queued packet if there is one, otherwise waits once for up to soTimeout milliseconds
     * and checks again. An interrupt is logged and the method returns without filling the packet
     * and without throwing.
     */
    public void receive(DatagramPacket clientPacket) throws SocketTimeoutException {
        synchronized (lock) {
            try {
                if (log.isDebugEnabled())
                    log.debug("Try to receive");
                if (copyBufferedPacket(clientPacket)) {
                    if (log.isDebugEnabled())
                        log.debug("Succeed to receive");
                    return;
                }

                if (closed) {
                    throw new StunSocketClosedException("Udp Socket closed");
                }
                // Wait packet on channel
                lock.wait(soTimeout);

                if (!copyBufferedPacket(clientPacket)) {
                    if (log.isDebugEnabled())
                        log.debug("Failed to receive");
                    throw new SocketTimeoutException("Receive socket Timeout");
                } else {
                    if (log.isDebugEnabled())
                        log.debug("Succeed to receive");
                }
            } catch (InterruptedException x) {
                log.error("Interrupted");
            }
        }
    }


    private boolean copyBufferedPacket(DatagramPacket packet) {
        if (!receivedBuffers.isEmpty()) {
            ChannelBuffer channelBuffer = receivedBuffers.pollFirst();
            byte[] dat = new byte[channelBuffer.readableBytes()];
            channelBuffer.readBytes(dat);
            // The data is copied to index 0 of the packet's array, ignoring its offset. A datagram
            // longer than that array makes arraycopy throw IndexOutOfBoundsException. Only the
            // address is set, not the port.
            System.arraycopy(dat, 0, packet.getData(), 0, dat.length);
            packet.setAddress(((InetSocketAddress) getRemoteAddress()).getAddress());
            packet.setLength(dat.length);
            return true;
        }
        return false;
    }


    /**
     * Value in milliseconds, used by receive; 0 means waiting without a limit.
     */
    public void setSoTimeout(int soToTimeout) {
        soTimeout = soToTimeout;
    }

    @Override
    public void attachRtpSession(MediaSession session, MediaDataHandler rtcpHandler,
                                 MuxParams muxParams, Long ssrc, Map<Integer, HeaderExtensionType> headerExtensions, String cname, Long msid,
                                 List<String> exts, int directionId) {
        log.info("Attach rtp session");
        // Transformers are installed only on the pipeline of the current active channel, so that
        // channel must already be set.
        attachMuxHandlers(activeChannel, muxParams);
        // the keys are in: media held back since DTLS began is decoded from now on
        Channels.fireMessageReceived(activeChannel, new DecoderReadyEvent());
        dataListener = session;
        rtcpListener = rtcpHandler;
        this.headerExtensions = headerExtensions;
    }

    private void attachMuxHandlers(Channel channel, MuxParams muxParams) {

        // Handlers are fetched by the names the factory gave them; the decoder and encoder get the
        // same transformer objects.
        MuxDecoder decoder = (MuxDecoder) channel.getPipeline().get(UdpMuxPipelineFactory.MUX_DECODER_NAME);
        decoder.setSrtpDecoder(muxParams.getRtpTransformer());
        decoder.setSrtcpDecoder(muxParams.getRtcpTransformer());

        MuxEncoder encoder = (MuxEncoder) channel.getPipeline().get(UdpMuxPipelineFactory.MUX_ENCODER_NAME);
        encoder.setRtpTransformer(muxParams.getRtpTransformer());
        encoder.setRtcpTransformer(muxParams.getRtcpTransformer());
    }


    public Transport getTransport() {
        return Transport.UDP;
    }


    /**
     * Exceptions are logged and swallowed; they go no further up the pipeline, and the channel is
     * not closed here.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {

        log.warn(ctx.getChannel() + " Failed to send or receive message");

        if (log.isDebugEnabled())
            log.debug(ctx.getChannel() + " Cause " + ExceptionUtils.getFullStackTrace(e.getCause()));
    }
}
