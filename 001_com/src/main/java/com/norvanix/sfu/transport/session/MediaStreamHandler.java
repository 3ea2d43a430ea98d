/*
 * Wires one Track to an RTP session in both directions. Incoming RTP goes into a jitter buffer
 * created on the first packet and is drained into the track's receiver; incoming RTCP turns
 * picture loss indications into the track callback and receiver-report timing into synchronizer
 * updates. Outgoing media passes through an RtpSink installed on the track, which rewrites packets
 * with a processor chosen by media type and the track's payload type. All wiring happens in the
 * constructor.
 */
package com.norvanix.sfu.transport.session;

import com.norvanix.rtcp.CongestionListener;
import com.norvanix.rtcp.RtcpPacketListener;
import com.norvanix.rtcp.RtpPacketListener;
import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.rtp.packet.RtcpReceiverReport;
import com.norvanix.rtp.packet.RtcpSenderReport;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtcp.feedback.PictureLossIndication;
import com.norvanix.rtcp.feedback.RtcpMessage;
import com.norvanix.rtp.packet.feedback.ReceiverReportRequest;
import com.norvanix.media.sync.SessionSynchronizer;
import com.norvanix.media.jitter.JitterBuffer;
import com.norvanix.media.jitter.BufferStatus;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sfu.logging.LogProvider;
import com.norvanix.sfu.rtp.RtpSink;
import com.norvanix.sfu.track.Track;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaStreamHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MediaStreamHandler.class);
    private final Logger log;
    private final Track track;
    private final CongestionListener session;
    private final SessionSynchronizer context;

    /**
     * Both are set once by initStream from the first SSRC seen, and stay null for media types
     * other than audio and video.
     */
    private String streamId;
    private JitterBuffer jitterBuffer;

    private int tidCounter = 0;

    public MediaStreamHandler(Track track,
                              CongestionListener session,
                              SessionSynchronizer context,
                              LogProvider logProvider) {
        this.log = logProvider.getLogger(MediaStreamHandler.class);
        this.track = track;
        this.session = session;
        this.context = context;
        registerHandlers();
    }

    protected void stop() {
        session.stop();
    }

    private void registerHandlers() {
        session.addRtpPacketListener(new RtpPacketListener() {
            @Override
            public void onRtpPacket(CongestionListener session, RtpSsrcInfo mediaStreamInfo, RtpPacket rtpPacket) {
                initStream(rtpPacket.getSsrc());
                // Tracks that are neither audio nor video get no buffer, so their RTP is dropped
                // here.
                if (jitterBuffer == null) {
                    return;
                }

                BufferStatus status = jitterBuffer.offer(rtpPacket);

                switch (status) {
                    case READY:
                        flushJitterBuffer();
                        break;
                    // FULL drains everything if the synchronizer reports success, otherwise
                    // discards the two oldest packets to make room.
                    case FULL:
                        if (context.synchronize()) {
                            flushJitterBuffer();
                        } else {
                            jitterBuffer.dropFirst(2);
                        }
                        break;
                    case RRR:
                        session.sendRtcp(new ReceiverReportRequest());
                        break;
                }

            }
        });

        session.addRtcpPacketListener(new RtcpPacketListener() {
            @Override
            public void onRtcpPacket(CongestionListener rtpSession, RtcpSenderReport rtcpReport) {
            }

            @Override
            public void onRtcpPacket(CongestionListener rtpSession, RtcpMessage rtcpFeedback) {
                // Only picture loss indications are acted on; other feedback is ignored.
                if (rtcpFeedback instanceof PictureLossIndication) {
                    log.info(track.getId() + track.getMid() + " Received feedback " + rtcpFeedback);
                    track.getCallback().execute();
                }
            }

            @Override
            public void onRtcpPacket(CongestionListener rtpSession, RtcpReceiverReport rtcpReceiverReport) {
                long ssrc = rtcpReceiverReport.getSourceSsrc();
                // The last sender-report time goes from seconds to milliseconds before the delay
                // is added: 5 seconds and a delay of 20 give 5020.
                long lastSrDateMs = rtcpReceiverReport.getLastSrSeconds()*1000L;
                long delay = rtcpReceiverReport.getDelay();

                // A receiver report can set the stream id from its sender SSRC before any RTP has
                // arrived, so updateComponent gets a stream id.
                initStream(rtcpReceiverReport.getSenderSsrc());
                context.updateComponent(streamId, lastSrDateMs+delay, ssrc);
            }
        });

        RtpPacketProcessor processor;

        // One processor instance serves every packet and frame sent through the sink, so its
        // state, such as sequence numbering, carries across calls.
        switch (track.getMediaType()) {
            case AUDIO:
                processor = new TimestampStamper();
                break;
            case VIDEO:
                processor = new VideoRtpProcessor();
                break;
            default:
                processor = new NoopRtpProcessor();
                break;
        }

        track.setSink(new RtpSink() {
            // Highest temporal layer id that sendFrame forwards; 10 until setName changes it.
            private int temporalLimit = 10;

            @Override
            public String getName() {
                return track.getId();
            }

            @Override
            public synchronized void sendPacket(RtpPacket packet) {
                // The processor's rewrites and the payload type change land on the clone, not on
                // the packet passed in.
                RtpPacket copy = packet.clone();
                processor.process(copy);
                copy.setPayloadType(track.getCodec().getPt());
                copy.updateHeader();
                session.sendRtpPacket(copy);
            }

            @Override
            public void sendFrame(MediaFrame frame) {
                if (frame.getTemporalId() > temporalLimit) {
                    return;
                }
                // For audio the TimestampStamper returns no packets, so frames sent this way
                // produce no output.
                List<RtpPacket> packets = processor.packetize(frame);
                for (RtpPacket packet : packets) {
                    packet.setPayloadType(track.getCodec().getPt());
                    packet.updateHeader();
                    session.sendRtpPacket(packet);
                }
            }

            @Override
            public void setName(String name) {
                // The name is read as the temporal limit: setName("1") drops frames with temporal
                // id 2 and above, and a non-numeric name keeps the current limit.
                int tid = temporalLimit;
                try {
                    tid = Integer.parseInt(name);
                } catch (Exception ex) {
                    log.warn("Failed to parse tid " + name);
                }
                temporalLimit = tid;
            }
        });
        // Lets the track ask the remote sender for a key frame by sending a picture loss
        // indication.
        track.setFrameCallback(() -> {
            log.info("Send pli to "+session.getSessionName());
            session.sendRtcp(new PictureLossIndication());
        });
    }

    /**
     * Drains the buffer completely in poll order, handing each packet to the track's receiver.
     */
    private void flushJitterBuffer() {
        RtpPacket packet = jitterBuffer.poll();
        while (packet != null) {
            track.getReceiver().receivePacket(packet);
            packet = jitterBuffer.poll();
        }
    }

    private void initStream(long ssrc) {
        // Only the first call has effect; audio gets a fixed 48000 Hz clock and a buffer built
        // with a minimum and a regular size from settings, video a buffer with a single size.
        if (streamId == null) {
            switch (track.getMediaType()) {
                case AUDIO:
                    streamId = "AUDIO-" + ssrc;
                    context.getComponent(streamId).setClockRate(48000);
                    jitterBuffer = new JitterBuffer(context,
                            Settings.AUDIO_INCOMING_MIN_BUFFER_SIZE.getValue(),
                            Settings.AUDIO_INCOMING_BUFFER_SIZE.getValue(),
                            5,
                            streamId);
                    break;
                case VIDEO:
                    streamId = "VIDEO-" + ssrc;
                    jitterBuffer = new JitterBuffer(context,
                            Settings.VIDEO_INCOMING_BUFFER_SIZE.getValue(),
                            5,
                            streamId);
                    break;
            }
        }
    }
}
