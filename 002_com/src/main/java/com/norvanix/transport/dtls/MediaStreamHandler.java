/*
 * Connects one Track to a CongestionListener connection in both directions. Incoming RTP goes into
 * a jitter buffer whose packets are drained to the track's sink. RTCP picture-loss messages reset
 * the track's flusher, and sender reports feed the SessionSynchronizer. Outgoing media goes
 * through a TrackSink installed on the track, which rewrites packets with a PacketProcessor chosen
 * by media type and sends them on the connection. The stream id and the jitter buffer are created
 * lazily from the first SSRC seen, in RTP or in a sender report.
 */
package com.norvanix.transport.dtls;

import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.rtp.packet.RtcpReport;
import com.norvanix.rtp.packet.RtcpSenderReport;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.routing.logging.LogProvider;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.jitter.BufferStatus;
import com.norvanix.media.jitter.JitterBuffer;
import com.norvanix.media.sync.SessionSynchronizer;
import com.norvanix.rtcp.CongestionListener;
import com.norvanix.rtcp.RtcpPacketListener;
import com.norvanix.rtcp.RtpPacketListener;
import com.norvanix.rtcp.feedback.PictureLossIndication;
import com.norvanix.rtp.packet.feedback.ReceiverReportRequest;
import com.norvanix.rtcp.feedback.RtcpMessage;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.track.model.Track;
import com.norvanix.track.sink.PacketSink;
import com.norvanix.track.sink.TrackSink;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles incoming packets and forwards them to track sink
 */
public class MediaStreamHandler {
    private static final Logger LOG = LoggerFactory.getLogger(MediaStreamHandler.class);

    private final Logger log;
    private final Track session;
    private final CongestionListener connection;
    private final SessionSynchronizer mediaEngine;

    private String streamId;
    private JitterBuffer jitterBuffer;
    private int incomingCount = 0;

    /**
     * Instantiates a new media stream handler.
     *
     * @param session
     *          the session
     * @param connection
     *          the connection
     * @param mediaEngine
     *          SessionSyncronizer to get synchronized timestamp
     * @param loggerFactory
     *          the factory to create the logger
     */
    public MediaStreamHandler(
            Track session,
            CongestionListener connection,
            SessionSynchronizer mediaEngine,
            LogProvider loggerFactory) {
        log = loggerFactory.getLogger(MediaStreamHandler.class);

        this.session = session;
        this.connection = connection;
        this.mediaEngine = mediaEngine;

        // The listeners, the sink and the closer are all installed here, so the handler is active
        // as soon as it is constructed.
        registerListeners();
    }

    /**
     * Closes this MediaStreamHandler
     */
    protected void close() {
        connection.close();
    }

    private void registerListeners() {
        // handling incoming packets
        connection.addRtpPacketListener(new RtpPacketListener() {
            @Override
            public void onRtpPacket(CongestionListener connection, RtpSsrcInfo rtpSsrcInfo, RtpPacket rtpPacket) {
                // For media types other than AUDIO and VIDEO no buffer is ever created, so
                // incoming RTP for them is discarded by the null check below.
                initStreamId(rtpPacket.getSsrc());
                if(jitterBuffer == null) {
                    return;
                }

                // The buffer's status picks the action. READY drains it. FULL drains it only if
                // the synchronizer succeeds, and otherwise drops the two oldest entries. RRR sends
                // a receiver report request. Every other status does nothing.
                BufferStatus status = jitterBuffer.offer(rtpPacket);
                switch(status) {
                case READY:
                    flushBuffer();
                    break;
                case FULL:
                    if(mediaEngine.synchronize()) {
                        flushBuffer();
                    } else {
                        jitterBuffer.dropFirst(2);
                    }
                    break;
                case RRR:
                    connection.sendRtcp(new ReceiverReportRequest());
                    break;
                default:
                    break;
                }
            }
        });
        
        // flush the session on picture loss indication and update synchronization on sender reports
        connection.addRtcpPacketListener(new RtcpPacketListener() {
            
            @Override
            public void onRtcpPacket(CongestionListener l, RtcpMessage message) {
                if(message instanceof PictureLossIndication) {
                    log.info(session.getId() + session.getMid() + " Received feedback " + message);
                    session.getFlusher().reset();
                }
            }

            @Override
            public void onRtcpPacket(CongestionListener l, RtcpSenderReport rtcpSenderReport) {
            }

            @Override
            public void onRtcpPacket(CongestionListener connection, RtcpReport rtcpReport) {
            }

            @Override
            public void onRtcpPacket(CongestionListener connection, RtcpSenderReport2 rtcpSenderReport) {
                long rtpTimestamp = rtcpSenderReport.getRtpTimestamp();
                // NTP seconds become milliseconds; the fraction comes in milliseconds.
                long ntpTimestamp = rtcpSenderReport.getNtpSeconds() * 1000L;
                long ntpFraction = rtcpSenderReport.getNtpFraction();
                initStreamId(rtcpSenderReport.getSsrc());
                // The NTP time from the report is passed as milliseconds: 5 seconds with a
                // fraction of 250 gives 5250. It is paired with the report's RTP timestamp under
                // this handler's stream id.
                mediaEngine.updateComponent(streamId, ntpTimestamp + ntpFraction, rtpTimestamp);
            }
        });
        
        // One processor is created per handler and shared by both sink methods, so its sequence
        // and timestamp counters run continuously across every packet sent.
        PacketProcessor packetProcessor;
        switch (session.getType()) {
        case AUDIO:
            packetProcessor = new AudioSequencer();
            break;
        case VIDEO:
            packetProcessor = new VideoSequencer();
            break;
        default:
            packetProcessor = new PassthroughProcessor();
            break;
        }
        
        // track sink sending packets to the remote side
        session.setTrackSink(new TrackSink() {
            // Frames whose depacketizer reports more drops than this are skipped. It starts at 10
            // and is replaced through setId.
            private int maxDropCount = 10;

            @Override
            public String getId() {
                return session.getId();
            }
            
            @Override
            public synchronized void handlePacket(RtpPacket p) {
                // The rewrites below are applied to the result of clone(), not to the packet
                // reference that was passed in. The method is synchronized, so concurrent callers
                // cannot interleave their updates to the processor's counters.
                p = p.clone();
                packetProcessor.prepareOutgoing(p);
                p.setPayloadType(session.getSendCodec().getPt());
                // updateHeader runs after every field change, so it sees the final sequence
                // number, timestamp and payload type.
                p.updateHeader();
                connection.sendRtpPacket(p);
            }
            
            @Override
            public void handleFrame(AbstractDepacketizer depacketizer) {
                // If the drop count exceeds the limit, the frame is discarded before the processor
                // sees it. A video sequencer therefore does not advance its counters for that
                // frame.
                if(depacketizer.getDropCount() > maxDropCount) {
                    // drop this frame
                    return;
                }

                List<RtpPacket> packets = packetProcessor.processIncoming(depacketizer);
                for(RtpPacket p : packets) {
                    p.setPayloadType(session.getSendCodec().getPt());
                    p.updateHeader();
                    connection.sendRtpPacket(p);
                }
            }

            @Override
            public void setId(String id) {
                // The id is read as the new drop limit. setId("3") skips frames with more than 3
                // drops. A value that does not parse, such as "abc", keeps the previous limit and
                // logs a warning.
                int dc = maxDropCount;
                try {
                    dc = Integer.parseInt(id);
                } catch (Exception e) {
                    log.warn("Failed to parse tid " + id);
                }
                maxDropCount = dc;
            }
            
        });

        // request a key frame from the remote side
        session.setCloser(() -> {
            log.info("Send pli to " + connection.getRemoteSsrc());
            // The closer sends a picture loss indication to the remote SSRC, which asks the remote
            // side for a key frame.
            connection.sendRtcp(new PictureLossIndication());
        });
    }

    /**
     * Flush jitterBuffer to sink
     */
    private void flushBuffer() {
        // Drains the buffer until poll returns null, fetching the track's sink again for each
        // packet.
        RtpPacket p = jitterBuffer.poll();
        while(p != null) {
            PacketSink sink = session.getSink();
            sink.handlePacket(p);
            p = jitterBuffer.poll();
        }
    }

    /**
     * Lazy initializing streamId and jitterBuffer using ssrc
     *
     * @param ssrc ssrc for stream
     */
    private void initStreamId(long ssrc) {
        // The first SSRC wins. Later packets with a different SSRC reuse the same stream id and
        // buffer.
        if(streamId != null) {
            return;
        }

        switch (session.getType()) {
            case AUDIO:
                streamId = "AUDIO-" + ssrc;
                // Audio sets a 48000 clock rate on its synchronizer component and gives the buffer
                // both a minimum size and a maximum size from settings.
                mediaEngine.getComponent(streamId).setClockRate(48000);
                jitterBuffer = new JitterBuffer(
                        mediaEngine,
                        Settings.AUDIO_INCOMING_MIN_BUFFER_SIZE.getValue(),
                        Settings.AUDIO_INCOMING_BUFFER_SIZE.getValue(),
                        5, streamId);
                break;
            case VIDEO:
                streamId = "VIDEO-" + ssrc;
                // Video uses a single buffer-size setting and sets no clock rate. Other media
                // types leave streamId and jitterBuffer null.
                jitterBuffer = new JitterBuffer(
                        mediaEngine,
                        Settings.VIDEO_INCOMING_BUFFER_SIZE.getValue(),
                        5, streamId);
                break;
        }
    }
}
