/*
 * Runs one RTP/RTCP session between a local and a remote endpoint. initialize either attaches the
 * session to the local endpoint's ICE socket or opens its own UDP sockets with one daemon receive
 * thread each, then creates the pacer and the RTCP sender and schedules the first report. Incoming
 * datagrams pass through receiveDatagram, which removes SRTP and separates RTP from RTCP, and then
 * through dataPacketReceived or processRtcpCompound, which update per-SSRC statistics, RTT and
 * overuse before calling the registered listeners. Outgoing RTP is stamped and counted by
 * sendRtpPacket and queued on the pacer, while sendRtp, sendCompound and the sendRtcp overloads
 * write through transmit. The volatile flags and the remoteSources map are shared by receive
 * threads and callers; close is one-way.
 */
package com.norvanix.rtcp;

import com.norvanix.congestion.estimator.OveruseListener;
import com.norvanix.ice.IStunSocket;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.stats.RateWindow;
import com.norvanix.participant.Endpoint;
import com.norvanix.participant.JitterBuffer;
import com.norvanix.rtcp.feedback.ApplicationLayerMessage;
import com.norvanix.rtcp.feedback.RtcpMessage;
import com.norvanix.rtcp.listener.RtcpListener;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.packet.ReceiverReport;
import com.norvanix.rtp.packet.RtcpBye;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpFeedback;
import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtcpReceiverReport;
import com.norvanix.rtp.packet.RtcpReport;
import com.norvanix.rtp.packet.RtcpSenderReport;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.packet.feedback.FullIntraRequestMessage;
import com.norvanix.rtp.packet.feedback.ReceiverReportRequest;
import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.rtp.util.Clock;
import com.norvanix.srtp.MediaTransformer;
import com.norvanix.srtp.MuxParams;
import com.norvanix.srtp.RawPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.net.ntp.TimeStamp;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;

/**
 * The RTP session of one media stream (RFC 3550): sends RTP through the pacer, keeps the receive
 * statistics of each remote source, sends RTCP reports and feedback (NACK, PLI, FIR, REMB) through
 * the {@link RtcpSender}, and hands what it receives to the listeners its callers register. RTP
 * and RTCP go over the ICE socket of the local endpoint, or over UDP sockets the session binds to
 * the addresses of the local endpoint.
 */
public abstract class RtpSessionExtension implements CongestionListener {

    /**
     * A source of the session: its SDES identity, its receive statistics and the round trip time
     * measured to it.
     */
    public static class Source {
        private final RtpSsrcInfo info;
        private final JitterBuffer stats;
        /**
         * Volatile because it is written on the thread handling RTCP and read elsewhere; only the
         * primary remote source's value is ever set, in updateRtt, and it stays 0 until a report
         * block carrying an LSR arrives.
         */
        private volatile long rttMs;

        /**
         * Package-private, so only this package creates sources; every source of a session uses
         * the session's clock rate for its statistics.
         */
        Source(RtpSsrcInfo info, int clockRate) {
            this.info = info;
            this.stats = new JitterBuffer(info.getSsrc());
            this.stats.setClockRate(clockRate);
        }

        public long getSsrc() {
            return info.getSsrc();
        }

        public RtpSsrcInfo getSourceInfo() {
            return info;
        }

        public JitterBuffer getStats() {
            return stats;
        }

        public long getRttMs() {
            return rttMs;
        }
    }

    /**
     * Gives the bitrate the session asks the remote sender for by REMB; 0 or below asks for none.
     */
    public interface BitrateLimiter {
        long getLimit();
    }

    /** RTP clock rate of video (RFC 3551, 5). */
    public static final int VIDEO_CLOCK_RATE = 90000;

    /**
     * The largest value a UDP length field can hold, so one receive buffer fits any datagram and
     * DatagramSocket never truncates one.
     */
    private static final int MAX_DATAGRAM_SIZE = 65535;

    protected final Logger log;
    protected final String remoteName;
    protected final Endpoint localEndpoint;
    /**
     * Volatile because receive threads and callers read it; latch changes this endpoint's address
     * in place through configure rather than replacing the object.
     */
    protected volatile Endpoint remoteEndpoint;
    protected final int clockRate;
    protected final double bandwidthKbps;
    /** A server-side session learns the remote address from the first packet that comes. */
    protected final boolean latchRemote;
    /**
     * When set, every received RTCP packet is logged at info level, which can be a lot on a busy
     * session.
     */
    protected final boolean enableStats;

    /**
     * Our own SSRC and CNAME; its SSRC is stamped on every RTP packet sent and is the SSRC that
     * report blocks must name to be used for RTT.
     */
    final Source localSource;
    /**
     * Keyed by SSRC; lookups on the packet path take no lock, while adding or rekeying entries
     * holds this map's monitor, in both remoteSourceFor and reset.
     */
    private final Map<Long, Source> remoteSources = new ConcurrentHashMap<>();
    /**
     * The primary remote source, used by getRemoteSsrc, updateRtt and limitByLoss; reset replaces
     * the object, so code that keeps a reference to it holds an old one afterwards.
     */
    private volatile Source remoteSource;

    /**
     * Counted in sendRtpPacket when a packet is queued on the pacer, not when it is written;
     * sentOctets adds payload bytes only, while sendRate records whole packet sizes.
     */
    final AtomicLong sentPackets = new AtomicLong();
    final AtomicLong sentOctets = new AtomicLong();
    /**
     * Set to true at the end of a successful initialize and to false in close.
     */
    final AtomicBoolean sendEnabled = new AtomicBoolean();
    /**
     * Set before the first report is scheduled and cleared as the first step of close, before the
     * RTCP sender is terminated.
     */
    final AtomicBoolean rescheduleRequested = new AtomicBoolean();
    protected volatile BitrateLimiter bitrateLimiter;
    /**
     * Not volatile; null until initialize creates it, which sendRtpPacket and isReady check for.
     */
    PacedRtpSender rtpSender;
    /**
     * Null until initialize; the methods that use it copy it into a local first, so the check and
     * the call see the same sender.
     */
    private volatile RtcpSender rtcpSender;
    /**
     * Kept so that setIncomingStatistics called before initialize still reaches the RTCP sender
     * that initialize creates.
     */
    private volatile RateFeedbackListener feedbackListener;

    private final List<RtpPacketListener> rtpListeners = new CopyOnWriteArrayList<>();
    private final List<RtcpPacketListener> rtcpListeners = new CopyOnWriteArrayList<>();
    private final List<RtpSessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    private final List<OveruseListener> participants = new CopyOnWriteArrayList<>();
    /**
     * Keyed by endpoint id; the constructor puts the remote endpoint here, so the map is never
     * empty unless removeStream takes it out.
     */
    private final Map<Long, Endpoint> streams = new ConcurrentHashMap<>();
    /**
     * Fed with the size of every packet queued in sendRtpPacket and read in onRemb to compare with
     * the rate the remote side estimates.
     */
    private final RateWindow sendRate = new RateWindow(1000, 8000f);

    /**
     * When true, RTP and RTCP share one socket and the remote endpoint's RTP address; when false,
     * RTCP uses the separate RTCP socket and address.
     */
    private boolean rtcpMux;
    private MuxParams muxParams;
    private Map<Integer, HeaderExtensionType> extensionMap = Collections.emptyMap();
    private SdpDirection direction;
    private List<Integer> layers = Collections.emptyList();
    private int streamIndex;
    /**
     * Opened only when the local endpoint has no ICE socket; with rtcpMux both fields point to the
     * same socket, which closeSockets closes once.
     */
    private DatagramSocket rtpSocket;
    private DatagramSocket rtcpSocket;

    private volatile boolean started;
    private volatile boolean paused;
    /**
     * Set once in close and never cleared; the receive loops, the two receive paths, sendRtpPacket
     * and isReady all stop on it.
     */
    private volatile boolean terminated;
    /**
     * Stays 0 until initialize succeeds, which getDuration turns into a duration of 0.
     */
    private long initializedAt;
    /**
     * The RTP timestamp and the clock time of the last packet queued, kept as a pair from which
     * getRtpTimestamp extrapolates.
     */
    private volatile long lastRtpTimestamp;
    private volatile long lastRtpTime;

    protected RtpSessionExtension(String name, Endpoint localEndpoint, Endpoint remoteEndpoint, Logger log,
                                  int clockRate, double bandwidthKbps, boolean latchRemote, boolean enableStats) {
        this.remoteName = name;
        this.localEndpoint = localEndpoint;
        this.remoteEndpoint = remoteEndpoint;
        this.log = log;
        this.clockRate = clockRate;
        this.bandwidthKbps = bandwidthKbps;
        this.latchRemote = latchRemote;
        this.enableStats = enableStats;
        // The remote source starts from the remote endpoint's SSRC info, which may hold 0 until
        // the first packet gives the real SSRC (see remoteSourceFor).
        this.localSource = new Source(localEndpoint.getSsrcInfo(), clockRate);
        this.remoteSource = new Source(remoteEndpoint.getSsrcInfo(), clockRate);
        remoteSources.put(remoteSource.getSsrc(), remoteSource);
        // The remote endpoint is the first stream, keyed by its id.
        streams.put(remoteEndpoint.getId(), remoteEndpoint);
    }

    @Override
    public String getSessionName() {
        return remoteName;
    }

    @Override
    public boolean initialize(boolean rtcpMux, MuxParams muxParams, boolean secure, Map<Integer, HeaderExtensionType> extensionMap,
                              boolean oldSsrcs, String cname, SdpDirection sdpDirection, List<String> rsSupport, int initialTemporalLayerId) {
        this.rtcpMux = rtcpMux;
        this.muxParams = muxParams;
        // A null map becomes an empty one, so dataPacketReceived never hands null to the packets
        // it receives.
        this.extensionMap = extensionMap != null ? extensionMap : Collections.emptyMap();
        this.direction = sdpDirection;
        // Without a cname the local source keeps the one from the local endpoint's SSRC info.
        if (cname != null) {
            localSource.getSourceInfo().setCname(cname);
        }
        // Any failure here closes whatever UDP socket was already opened and returns false,
        // leaving both senders null, so isReady stays false and sendRtpPacket drops packets.
        try {
            IStunSocket socket = localEndpoint.getSocket();
            if (socket != null) {
                // media is routed by the sender's SSRC, feedback about our stream by ours
                socket.attachRtpSession(this, this, muxParams, remoteSource.getSsrc(), this.extensionMap, cname,
                        localSource.getSsrc(), rsSupport, initialTemporalLayerId);
            } else {
                openSockets();
            }
        } catch (IOException | RuntimeException e) {
            log.error("Failed to set up rtp session " + remoteName + " on " + localEndpoint, e);
            closeSockets();
            return false;
        }
        // The pacer is created either way, but its thread runs only when pacing is enabled; as a
        // daemon it does not keep the JVM running.
        rtpSender = new PacedRtpSender(this, log);
        if (rtpSender.pacingEnabled) {
            rtpSender.setDaemon(true);
            rtpSender.start();
        }
        // The feedback listener is set before the sender is published in the volatile field, so no
        // other thread can see a sender without it.
        RtcpSender sender = new RtcpSender(localSource.getSsrc(), log, this);
        sender.setFeedbackListener(feedbackListener);
        rtcpSender = sender;
        // Both flags are set before the first report is scheduled, and initializedAt now makes
        // getDuration count from here.
        initializedAt = Clock.now();
        sendEnabled.set(true);
        rescheduleRequested.set(true);
        sender.scheduleNextReport();
        return true;
    }

    private void openSockets() throws IOException {
        // Bound to the local endpoint's address; if the second bind then fails, the IOException
        // reaches initialize, which still closes this first socket.
        rtpSocket = new DatagramSocket(localEndpoint.getAddress());
        // With mux the RTP socket also carries RTCP, so only one receive thread is started.
        rtcpSocket = rtcpMux ? rtpSocket : new DatagramSocket(localEndpoint.getRtcpAddress());
        startReceiver(rtpSocket);
        if (!rtcpMux) {
            startReceiver(rtcpSocket);
        }
    }

    private void startReceiver(DatagramSocket socket) {
        // Named after the remote name and local port, and a daemon so an open session does not
        // stop the JVM from exiting.
        Thread thread = new Thread(() -> receive(socket), "rtp-" + remoteName + "-" + socket.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    private void receive(DatagramSocket socket) {
        // One buffer is reused for every datagram, which is why each datagram's bytes are copied
        // out before being handed on.
        byte[] buffer = new byte[MAX_DATAGRAM_SIZE];
        // close sets terminated and closes the socket, which makes the blocked receive throw; that
        // exception is then not logged.
        while (!terminated) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
            } catch (IOException e) {
                if (!terminated) {
                    log.warn("Receiving on " + socket.getLocalSocketAddress() + " failed: " + e.getMessage());
                }
                // Any receive error ends this thread for good, even while the session is still
                // open.
                return;
            }
            byte[] data = new byte[datagram.getLength()];
            System.arraycopy(datagram.getData(), datagram.getOffset(), data, 0, data.length);
            receiveDatagram(datagram.getSocketAddress(), data);
        }
    }

    /**
     * Takes one datagram from a socket of the session: RTCP when its packet type lies in 192-223
     * (RFC 5761, 4), else RTP; SRTP/SRTCP is removed first when the session has transformers.
     */
    void receiveDatagram(SocketAddress from, byte[] data) {
        // Datagrams shorter than four bytes under the RTP fixed header size are dropped before
        // byte 1 is read.
        if (data.length < RtpPacket.FIXED_HEADER_SIZE - 4) {
            return;
        }
        // Byte 1 is the RTCP packet type, or the RTP marker bit plus payload type; for example a
        // sender report (200) goes to RTCP, while RTP with payload type 96 and the marker set
        // gives 224 and stays RTP.
        int packetType = data[1] & 0xFF;
        boolean rtcp = packetType >= 192 && packetType <= 223;
        ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(data);
        // Without a transformer the bytes are parsed as they arrived; with one, a null result
        // means the packet failed to authenticate and it is dropped, logged only at debug level.
        MediaTransformer transformer = transformer(rtcp);
        if (transformer != null) {
            RawPacket clear = transformer.reverseTransform(new RawPacket(data));
            if (clear == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Dropped packet that does not authenticate from " + from);
                }
                return;
            }
            buffer = clear.getBuffer();
        }
        // Parse errors are caught per datagram, so one malformed packet does not end the receive
        // thread that called this.
        try {
            if (rtcp) {
                processRtcpCompound(from, RtcpCompound.decode(buffer));
            } else {
                dataPacketReceived(from, RtpPacket.parse(buffer));
            }
        } catch (RuntimeException e) {
            log.warn("Dropped malformed packet from " + from + ": " + e);
        }
    }

    private MediaTransformer transformer(boolean rtcp) {
        // No MuxParams means no SRTP in either direction.
        if (muxParams == null) {
            return null;
        }
        return rtcp ? muxParams.getRtcpTransformer() : muxParams.getRtpTransformer();
    }

    @Override
    public void dataPacketReceived(SocketAddress address, RtpPacket packet) {
        // After close, received packets are dropped before anything is updated.
        if (terminated) {
            return;
        }
        latch(address);
        // The arrival time comes from the local clock here, before the statistics or any listener
        // sees the packet.
        packet.setArrivalTime(Clock.now());
        // The extensions of received packets are read with the ids the SDP negotiated.
        packet.setHeaderExtensions(extensionMap);
        // Statistics are updated before the listeners run, so listeners already see this packet
        // counted.
        Source source = remoteSourceFor(packet.getSsrc());
        source.getStats().onRtpPacket(packet);
        for (RtpPacketListener listener : rtpListeners) {
            listener.onRtpPacket(this, source.getSourceInfo(), packet);
        }
        // Session listeners are told about every received packet, with the remote endpoint rather
        // than the packet's own source.
        for (RtpSessionListener listener : sessionListeners) {
            listener.onRtpReceived(this, remoteEndpoint);
        }
    }

    /**
     * A server-side session whose remote endpoint has no port yet sends back to where the media
     * comes from.
     */
    private void latch(SocketAddress address) {
        // Runs only while the remote port is 0; once configure sets the port, later packets leave
        // the endpoint alone. For example, media from port 40000 without mux sets RTCP port 40001,
        // and with mux 40000 for both.
        if (latchRemote && address instanceof InetSocketAddress && remoteEndpoint.getPort() == 0) {
            InetSocketAddress from = (InetSocketAddress) address;
            int rtcpPort = rtcpMux ? from.getPort() : from.getPort() + 1;
            remoteEndpoint.configure(remoteEndpoint.getSsrcInfo(), from.getAddress().getHostAddress(), from.getPort(), rtcpPort);
            log.info("Remote endpoint of " + remoteName + " learnt from media: " + remoteEndpoint);
        }
    }

    /**
     * The first source that sends takes the place of the remote endpoint's source when that one's
     * SSRC is still unknown (0); other SSRCs get their own statistics.
     */
    private Source remoteSourceFor(long ssrc) {
        // Fast path without a lock; only an unknown SSRC enters the synchronized block, where the
        // lookup is repeated so two threads seeing the same new SSRC create just one source.
        Source source = remoteSources.get(ssrc);
        if (source == null) {
            synchronized (remoteSources) {
                source = remoteSources.get(ssrc);
                if (source == null) {
                    Source primary = remoteSource;
                    // Example: the remote SSRC is unknown (0) and the first packet carries 1234,
                    // so the primary source is removed from key 0, set to 1234 and stored under
                    // 1234; a later SSRC 5678 gets a new source of its own.
                    if (!primary.getStats().isReceived() && primary.getSsrc() == 0) {
                        remoteSources.remove(0L);
                        primary.getSourceInfo().setSsrc(ssrc);
                        source = primary;
                    } else {
                        source = new Source(new RtpSsrcInfo(ssrc), clockRate);
                    }
                    remoteSources.put(ssrc, source);
                }
            }
        }
        return source;
    }

    public Source getRemoteSource(Long ssrc) {
        // null selects the primary remote source; any other SSRC not yet seen gives null.
        return ssrc == null ? remoteSource : remoteSources.get(ssrc);
    }

    @Override
    public void processRtcpCompound(SocketAddress address, RtcpCompound compound) {
        if (terminated) {
            return;
        }
        // One timestamp for the whole compound, so every report block in it measures RTT against
        // the same arrival time.
        long now = Clock.now();
        for (RtcpPacket packet : compound.getPackets()) {
            if (enableStats) {
                log.info("RTCP " + remoteName + " " + packet);
            }
            if (packet instanceof RtcpSenderReport2) {
                // A sender report updates the statistics of its own SSRC, creating a source for it
                // or claiming the primary one just as an RTP packet would.
                remoteSourceFor(((RtcpSenderReport2) packet).getSsrc()).getStats().onSenderReport((RtcpSenderReport2) packet);
            }
            // Reports, REMB and BYE are handled in an else-if chain, so a packet gets at most one
            // of these, and the RTCP listeners then receive every packet after that handling.
            if (packet instanceof RtcpReport) {
                updateRtt((RtcpReport) packet, now);
            } else if (packet instanceof ApplicationLayerMessage && ((ApplicationLayerMessage) packet).isRemb()) {
                onRemb(((ApplicationLayerMessage) packet).getBitrate(), now);
            } else if (packet instanceof RtcpBye) {
                for (RtpSessionListener listener : sessionListeners) {
                    listener.onSessionEvent(this, remoteEndpoint);
                }
            }
            for (RtcpPacketListener listener : rtcpListeners) {
                dispatch(listener, packet);
            }
        }
        // Called once per compound, not once per packet in it.
        for (RtpSessionListener listener : sessionListeners) {
            listener.onRtcpReceived(this, remoteEndpoint);
        }
    }

    /**
     * Each listener gets the overload of the packet's own type.
     */
    private void dispatch(RtcpPacketListener listener, RtcpPacket packet) {
        // The checks run in this order and a packet gets only the first overload that matches; any
        // type not listed falls through to the plain RtcpPacket overload.
        if (packet instanceof RtcpSenderReport2) {
            listener.onRtcpPacket(this, (RtcpSenderReport2) packet);
        } else if (packet instanceof RtcpReceiverReport) {
            listener.onRtcpPacket(this, (RtcpReceiverReport) packet);
        } else if (packet instanceof RtcpSenderReport) {
            listener.onRtcpPacket(this, (RtcpSenderReport) packet);
        } else if (packet instanceof RtcpMessage) {
            listener.onRtcpPacket(this, (RtcpMessage) packet);
        } else {
            listener.onRtcpPacket(this, packet);
        }
    }

    /**
     * Round trip time from a report block about the local source (RFC 3550, 6.4.1): the arrival
     * time less LSR less DLSR, all in 1/65536 s.
     */
    private void updateRtt(RtcpReport report, long now) {
        for (ReceiverReport block : report.getReports()) {
            // Only blocks about our own SSRC count, and an LSR of 0 means the remote side has not
            // yet had a sender report from us, so no RTT can be derived.
            if (block.getSsrc() == localSource.getSsrc() && block.getLastSr() != 0) {
                // Shifting the 64-bit NTP time right by 16 and keeping 32 bits gives the middle
                // 16.16 fixed-point value that LSR and DLSR use.
                long arrival = (TimeStamp.getNtpTime(now).ntpValue() >>> 16) & 0xFFFFFFFFL;
                // The mask makes the subtraction wrap modulo 2^32, so an LSR taken before the NTP
                // seconds roll over still gives the right difference.
                long rtt = (arrival - block.getLastSr() - block.getDelaySinceLastSr()) & 0xFFFFFFFFL;
                // A value at or above 2^31 stands for a negative result (DLSR longer than the time
                // elapsed) and is skipped; otherwise for example 6554 units give 6554 * 1000 /
                // 65536 = 100 ms.
                if (rtt < 0x80000000L) {
                    remoteSource.rttMs = rtt * 1000 / 65536;
                }
            }
        }
    }

    /**
     * The remote side estimates less than the session sends: the overuse listeners are told the
     * estimate and the rate sent.
     */
    private void onRemb(long bitrate, long now) {
        // Example: an estimate of 500000 against 800000 being sent calls each overuse listener
        // with (500000, 800000); an estimate at or above the current send rate calls none.
        long sending = sendRate.getRate(now);
        if (bitrate < sending) {
            for (OveruseListener listener : participants) {
                listener.onOveruse(bitrate, sending);
            }
        }
    }

    @Override
    public void sendRtpPacket(RtpPacket packet) {
        // The pacer is read once; while paused, before initialize or after close, the packet is
        // dropped without touching any counter.
        PacedRtpSender sender = rtpSender;
        if (terminated || paused || sender == null) {
            return;
        }
        long now = Clock.now();
        // Every packet is stamped with our SSRC whatever it carried, and the header is rewritten
        // only after that.
        packet.setSsrc(localSource.getSsrc());
        packet.updateHeader();
        lastRtpTimestamp = packet.getTimestamp();
        lastRtpTime = now;
        sentPackets.incrementAndGet();
        sentOctets.addAndGet(packet.getPayloadLength());
        sendRate.record(packet.getSize(), now);
        sender.enqueueRtp(packet);
    }

    /**
     * @return the RTP timestamp that goes with the wall clock time {@code now}, following on from
     * the last packet sent.
     */
    long getRtpTimestamp(long now) {
        // Returns 0 until the first packet has been queued.
        if (lastRtpTime == 0) {
            return 0;
        }
        // Example: last timestamp 1000, then 20 ms later at 90000 Hz gives 1000 + 20 * 90000 /
        // 1000 = 2800; the mask wraps the result at 2^32.
        return (lastRtpTimestamp + (now - lastRtpTime) * clockRate / 1000) & 0xFFFFFFFFL;
    }

    @Override
    public void sendRtp(RtpPacket packet) {
        // Writes at once through transmit, without the paused or terminated checks of
        // sendRtpPacket and without counting.
        transmit(packet, false, null);
    }

    @Override
    public void sendRtcpFeedback(RtcpFeedback feedback) {
        transmit(feedback, true, null);
    }

    @Override
    public void sendCompound(RtcpCompound compound) {
        transmit(compound, true, null);
        // Session listeners are told after every compound, whether or not transmit actually wrote
        // it.
        for (RtpSessionListener listener : sessionListeners) {
            listener.onRtcpSent(this, localEndpoint);
        }
    }

    @Override
    public void sendRtcp(SocketAddress address, RtcpCompound compound) {
        // The given address takes the place of the remote endpoint's RTCP address.
        transmit(compound, true, address);
    }

    @Override
    public void sendRtcp(RtcpFeedback packet) {
        RtcpSender sender = rtcpSender;
        if (sender == null) {
            log.warn("Rtp session " + remoteName + " not initialized, dropped " + packet);
        } else if (packet instanceof ReceiverReportRequest) {
            sender.sendRtcpNow();
        } else {
            sender.onFeedback(packet);
        }
    }

    @Override
    public void sendNack(List<Integer> lostSequenceNumbers) {
        RtcpSender sender = rtcpSender;
        if (sender != null) {
            // Before initialize the lost sequence numbers are dropped.
            sender.registerSources(lostSequenceNumbers);
        }
    }

    @Override
    public void sendFir() {
        // Goes through sendRtcp, so the FIR is queued on the RTCP sender like any other feedback,
        // or dropped with a warning before initialize.
        sendRtcp(new FullIntraRequestMessage(localSource.getSsrc(), 0));
    }

    @Override
    public void onKeyFrame() {
        RtcpSender sender = rtcpSender;
        if (sender != null) {
            // Before initialize the key frame is not reported to anyone.
            sender.onKeyframeSent();
        }
    }

    @Override
    public void handleTrackEvent() {
        for (RtpSessionListener listener : sessionListeners) {
            listener.onRtpSent(this, localEndpoint);
        }
    }

    /**
     * Writes a packet to the remote endpoint, or to {@code to} when given: through the ICE socket,
     * whose pipeline encodes and protects it, or encoded and protected here onto the UDP socket.
     */
    private void transmit(Object packet, boolean rtcp, SocketAddress to) {
        Endpoint remote = remoteEndpoint;
        if (to == null) {
            // RTCP without mux goes to the remote RTCP address; RTP, and RTCP with mux, go to the
            // RTP address.
            to = rtcp && !rtcpMux ? remote.getRtcpAddress() : remote.getAddress();
        }
        IStunSocket socket = localEndpoint.getSocket();
        if (socket != null) {
            // The ICE socket does the encoding and protection itself; when the remote endpoint has
            // no address, the socket's own remote address is used.
            socket.send(packet, (InetSocketAddress) (to != null ? to : socket.getRemoteAddress()));
            return;
        }
        DatagramSocket udp = rtcp ? rtcpSocket : rtpSocket;
        // On the UDP path nothing is sent when the socket is not open, the target is not an
        // InetSocketAddress, or its port is still 0, for example before latch has learnt the
        // remote address.
        if (udp == null || !(to instanceof InetSocketAddress) || ((InetSocketAddress) to).getPort() == 0) {
            return;
        }
        ChannelBuffer buffer;
        // Packets are encoded by their type, and any object that is neither RtpPacket nor
        // RtcpCompound is treated as RtcpFeedback.
        if (packet instanceof RtpPacket) {
            buffer = ((RtpPacket) packet).serialize();
        } else if (packet instanceof RtcpCompound) {
            buffer = ((RtcpCompound) packet).encode();
        } else {
            buffer = ((RtcpFeedback) packet).encode();
        }
        // The encoded bytes are copied out first because the transformer works on a RawPacket
        // built from a byte array.
        byte[] data = new byte[buffer.readableBytes()];
        buffer.getBytes(buffer.readerIndex(), data);
        MediaTransformer transformer = transformer(rtcp);
        if (transformer != null) {
            ChannelBuffer protectedBuffer = transformer.transform(new RawPacket(data)).getBuffer();
            data = new byte[protectedBuffer.readableBytes()];
            protectedBuffer.getBytes(protectedBuffer.readerIndex(), data);
        }
        try {
            udp.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            log.warn("Failed to send to " + to + ": " + e.getMessage());
        }
    }

    @Override
    public void start() {
        started = true;
        // Starting also ends a pause.
        paused = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isReady() {
        // True from a successful initialize until close.
        return rtpSender != null && !terminated;
    }

    public boolean isTerminated() {
        return terminated;
    }

    @Override
    public void setStreamIndex(int streamIdx) {
        this.streamIndex = streamIdx;
    }

    @Override
    public void pause() {
        // A pause affects only sendRtpPacket; receiving and RTCP carry on.
        paused = true;
    }

    @Override
    public void stop() {
        close();
    }

    /**
     * Sends BYE, then stops the pacer and closes the sockets; a second call does nothing.
     */
    @Override
    public void close() {
        if (terminated) {
            return;
        }
        // Cleared before the RTCP sender is terminated, and terminated is set only after that,
        // then the pacer stops.
        rescheduleRequested.set(false);
        RtcpSender sender = rtcpSender;
        if (sender != null) {
            sender.terminate();
        }
        terminated = true;
        sendEnabled.set(false);
        if (rtpSender != null) {
            rtpSender.stopSender();
        }
        // Closing the sockets unblocks the receive threads, which then end without logging.
        closeSockets();
    }

    private void closeSockets() {
        if (rtpSocket != null) {
            rtpSocket.close();
        }
        // A muxed RTCP socket is the RTP socket, so it is not closed a second time.
        if (rtcpSocket != null && rtcpSocket != rtpSocket) {
            rtcpSocket.close();
        }
    }

    /**
     * Starts the receive statistics over: the remote sources are forgotten.
     */
    @Override
    public void reset() {
        // Holds the same monitor as remoteSourceFor, so no new source can be added halfway
        // through; the new primary source has fresh statistics and an RTT of 0.
        synchronized (remoteSources) {
            remoteSources.clear();
            remoteSource = new Source(remoteEndpoint.getSsrcInfo(), clockRate);
            remoteSources.put(remoteSource.getSsrc(), remoteSource);
        }
    }

    @Override
    public boolean addReceiver(RtpPacket packet) {
        // Injected packets are treated as coming from the remote endpoint's address; the result is
        // false once the session is closed, and the packet is then dropped.
        dataPacketReceived(remoteEndpoint.getAddress(), packet);
        return !terminated;
    }

    @Override
    public boolean addReceiver(RtcpReport packet) {
        // A single report is wrapped in a compound of its own and processed like any received
        // compound.
        return addReceiver(new RtcpCompound(packet));
    }

    @Override
    public boolean addReceiver(RtcpCompound packet) {
        processRtcpCompound(remoteEndpoint.getAddress(), packet);
        return !terminated;
    }

    @Override
    public boolean setLayers(List<Integer> layers) {
        // null is rejected and leaves the layers as they were; otherwise the list is copied, so
        // later changes by the caller do not reach the session.
        if (layers == null) {
            return false;
        }
        this.layers = new ArrayList<>(layers);
        return true;
    }

    @Override
    public Endpoint getActiveStream() {
        return remoteEndpoint;
    }

    @Override
    public Endpoint getEndpoint() {
        return localEndpoint;
    }

    public SocketAddress getLocalAddress() {
        return localEndpoint.getAddress();
    }

    @Override
    public long getRemoteSsrc() {
        return remoteSource.getSsrc();
    }

    @Override
    public boolean addStream(Endpoint endpoint) {
        return streams.putIfAbsent(endpoint.getId(), endpoint) == null;
    }

    @Override
    public boolean removeStream(Endpoint endpoint) {
        // Removes by value, so every entry equal to the endpoint goes, whatever id it was stored
        // under.
        return streams.values().remove(endpoint);
    }

    /**
     * @return the remote endpoint for a null id, else the stream whose SSRC is {@code id}.
     */
    @Override
    public Endpoint getStreamById(Long id) {
        if (id == null) {
            return remoteEndpoint;
        }
        // A linear scan that compares each stream's id with the one given; the first match wins.
        for (Endpoint endpoint : streams.values()) {
            if (endpoint.getId() == id) {
                return endpoint;
            }
        }
        return null;
    }

    @Override
    public Map<Long, Endpoint> getStreams() {
        return Collections.unmodifiableMap(streams);
    }

    @Override
    public void addSubscriptionListener(RtpPacketListener rtpHandler) {
        rtpListeners.add(rtpHandler);
    }

    @Override
    public void removeSubscriptionListener(RtpPacketListener rtpHandler) {
        rtpListeners.remove(rtpHandler);
    }

    @Override
    public void addTrackListener(RtcpPacketListener rtcpHandler) {
        rtcpListeners.add(rtcpHandler);
    }

    @Override
    public void removeTrackListener(RtcpPacketListener rtcpHandler) {
        rtcpListeners.remove(rtcpHandler);
    }

    @Override
    public void addParticipantListener(RtpSessionListener rtcpParticipantHandler) {
        sessionListeners.add(rtcpParticipantHandler);
    }

    @Override
    public void removeParticipantListener(RtpSessionListener rtcpParticipantHandler) {
        sessionListeners.remove(rtcpParticipantHandler);
    }

    @Override
    public void addParticipant(OveruseListener messageListener) {
        participants.add(messageListener);
    }

    @Override
    public void removeParticipant(OveruseListener messageListener) {
        participants.remove(messageListener);
    }

    @Override
    public List<OveruseListener> getParticipants() {
        // The live listener list is returned, not a copy, so changes made through it affect the
        // session.
        return participants;
    }

    @Override
    public int getParticipantCount() {
        return participants.size();
    }

    @Override
    public long getDuration() {
        // 0 before initialize, otherwise the time since the end of initialize in Clock units.
        return initializedAt == 0 ? 0 : Clock.now() - initializedAt;
    }

    /**
     * Statistics of the stream this session receives: they count the losses the session asks
     * again for and the key frames it asks for.
     */
    public void setIncomingStatistics(RtcpListener statistics) {
        // Adapts RTCP sender feedback to the statistics: the loss count goes to recordLoss, and
        // each key frame request to recordPli.
        RateFeedbackListener listener = new RateFeedbackListener() {
            @Override
            public void onFeedbackCount(int count) {
                statistics.recordLoss(count);
            }

            @Override
            public void onKeyframeRequest() {
                statistics.recordPli();
            }
        };
        // Stored for an initialize yet to come and, when the RTCP sender already exists, handed to
        // it directly.
        feedbackListener = listener;
        RtcpSender sender = rtcpSender;
        if (sender != null) {
            sender.setFeedbackListener(listener);
        }
    }

    /**
     * From now on the RTCP the session sends asks the remote sender by REMB for the bandwidth that
     * the loss of the remote source allows, kept within {@code min} and {@code max} bits per second.
     */
    protected void limitByLoss(long min, long max) {
        // Replaces any earlier limiter; the estimator is made on first use, not here.
        bitrateLimiter = new BitrateLimiter() {
            private BandwidthEstimator estimator;

            // Synchronized because the estimator is created and updated on each call, and callers
            // may be on different threads.
            @Override
            public synchronized long getLimit() {
                JitterBuffer stats = remoteSource.getStats();
                // reset replaces the primary source and its statistics, so the estimator is
                // rebuilt whenever its statistics are no longer the current ones.
                if (estimator == null || estimator.getStatsSource() != stats) {
                    estimator = new BandwidthEstimator(stats, log);
                }
                estimator.update();
                long bandwidth = (long) estimator.getBandwidth();
                // Example: with min 100000 and max 2000000, an estimate of 50000 gives 100000 and
                // 3000000 gives 2000000, while 0 or less gives 0, asking for no REMB.
                return bandwidth <= 0 ? 0 : Math.max(min, Math.min(max, bandwidth));
            }
        };
    }

    /**
     * @return bandwidth of the session in kilobits per second, of which RTCP takes 5%.
     */
    public double getBandwidth() {
        // Returns the constructor's value unchanged.
        return bandwidthKbps;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + remoteName + ", local=" + localEndpoint + ", remote=" + remoteEndpoint + "}";
    }
}
