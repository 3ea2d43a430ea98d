/*
 * Bridges one RTSP client connection on a Netty channel to a proxied WCS4Handler, so that the
 * client either plays a stream from the media engine or publishes one into it. SETUP, PLAY or
 * RECORD, PAUSE and shutdown calls move the session through SessionState. The first SETUP
 * registers the connection and starts play or publish, but its reply is only written when the
 * engine calls back through call("setRemoteSDP"). Interleaved frames from the client enter
 * handlePacket, are routed by channel number and fed to jitter buffers that answer RTCP. Media for
 * a player enters binaryCall and is framed by payload type or SSRC. Channel numbers, SSRCs and
 * payload types are fields shared by these paths, so setup, buildSdp and the setRemoteSDP callback
 * must fill them before media flows.
 */
package com.norvanix.server.rtsp.session;

import com.norvanix.participant.JitterBuffer;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtcpReport;
import com.norvanix.rtp.packet.RtcpSenderReport;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.ReceiverReport;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtsp.codec.InterleavedFrame;
import com.norvanix.rtsp.codec.RtspResponseHelper;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.server.rtsp.RtspServerHandler;
import com.norvanix.server.rtsp.RtspUtils;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.IWSClient;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.client.handler.MediaHandlerProxyCreator;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.commons.rmi.data.rest_config.RestPolicy;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.util.AmfConverter;
import com.google.common.collect.Lists;

import gov.nist.javax.sdp.fields.AttributeField;
import gov.nist.javax.sdp.parser.SDPAnnounceParser;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.sdp.MediaDescription;
import javax.sdp.SessionDescription;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.rtsp.RtspResponseStatuses;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class RtspSession implements IWSClient, IRtspSession {

    /**
     * Loopback address passed to wcsHandler as the source of every RTP and RTCP packet forwarded
     * from handlePacket and handleRtcp.
     */
    private static final InetSocketAddress serverAddress = new InetSocketAddress("127.0.0.1", 11554);
    private static final Logger log = LoggerFactory.getLogger("RtspClient");
    /**
     * Comma-separated Stream field names set as the REST exclude list of the playRTSP method
     * config in getRestClientConfig.
     */
    private static final String restExcludeFields = "remoteMediaElementId,sdp,timeShift,published,hasVideo,hasAudio,status,record,width,height,bitrate,minBitrate,maxBitrate,quality,parentMediaSessionId,createDate,endDate,history";

    private Channel channel;
    /**
     * Starts at INIT. connect moves it to CONNECTED, setup to READY once both tracks are set, play
     * to PLAYING, record to PUBLISHING and pause to PAUSE.
     */
    private SessionState state = SessionState.INIT;
    /**
     * Remote and local socket addresses joined as text. It serves as the client id and as the
     * prefix of getTransportHeader.
     */
    private String connectionId;
    /**
     * A random UUID keeps the id unique even when many sessions use the same stream name.
     */
    private String mediaSessionId;
    private WCS4Handler wcsHandler = MediaHandlerProxyCreator.getProxy(new WCS4Handler(), WCS4Handler.class);
    private String url;
    private String userAgent;
    /**
     * Stays -1 until the first request; each RTSP method refreshes it through updateActivity.
     */
    private long lastActivityTime = -1;
    /**
     * CSeq of the latest request, echoed in replies. call("setRemoteSDP") answers with the stored
     * value, so it must still hold the first SETUP's CSeq when the engine calls back.
     */
    private int cseq = -1;
    private boolean closed = false;
    private Stream stream = new Stream();
    /**
     * Read by connect, setup and buildSdp, so it must be set through setInterleaved before the
     * first SETUP.
     */
    private boolean interleaved = false;
    /**
     * Set through setTrackIdControl. When true the session publishes into the engine, and
     * getControlType reads trackID numbers instead of path names.
     */
    private boolean publish = false;
    /**
     * Client SDP as rewritten by setRemoteSdp; prepareStream uses it as the stream SDP when
     * publishing.
     */
    private String remoteSdp;
    /**
     * Defaults, overwritten from the control attributes in setRemoteSdp. getControlType only
     * compares against videoControlId.
     */
    private int videoControlId = 0;
    private int audioControlId = 1;
    private RtspSession.RtpBuffers rtpBuffers = new RtspSession.RtpBuffers();

    private boolean videoRequested = false;
    private boolean audioRequested = false;
    /**
     * Interleaved channel number, or client UDP port when not interleaved. RTCP for a track uses
     * this value plus one.
     */
    private int audioChannel = 0;
    private int videoChannel = 0;
    /**
     * Filled from RtspUtils.parseMediaPorts in the setRemoteSDP callback and passed as the first
     * argument of buildTransportHeader.
     */
    private int audioSsrc = 0;
    private int videoSsrc = 0;
    /**
     * Taken from the engine SDP, or learned from the first RTP packet in binaryCall while still 0.
     * binaryCall matches RTCP sender reports against them.
     */
    private long remoteAudioSsrc = 0;
    private long remoteVideoSsrc = 0;
    /**
     * Read from the SDP template by buildSdp; binaryCall uses them to tell audio packets from
     * video packets.
     */
    private int audioPayloadType = 0;
    private int videoPayloadType = 0;


    public RtspSession(Channel channel, String url, int cseq, String userAgent) {
        this.channel = channel;
        // String concatenation renders both SocketAddress values with toString.
        this.connectionId = "" + channel.getRemoteAddress() + channel.getLocalAddress();
        this.mediaSessionId = UUID.randomUUID() + "-" + toStreamName(url) + "-RTSP";
        this.url = url;
        this.userAgent = userAgent;
        this.cseq = cseq;
    }

    /**
     * Registers the session with the media handler once; later calls are ignored because the state
     * has left INIT. Playing sessions with interleaved transport ask for a tunnel (the media goes
     * on this connection, see binaryCall); publishing ones and UDP players do not.
     */
    private void connect() {
        if (state.equals(SessionState.INIT)) {
            Connection connection = new Connection();
            connection.setMediaProviders(Lists.newArrayList("RTSP"));
            connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
            connection.setUseWsTunnel(!publish && interleaved);
            wcsHandler.connection(this, connection);
            log.info("Session connected to server, id:" + connectionId);
            state = SessionState.CONNECTED;
        }
    }

    /**
     * Records the track named by the control URL and its channel. For the first track it builds
     * the stream and starts play or publish, returns false and leaves the reply to the engine
     * callback. For a later track it answers at once with a Transport header, because the SSRCs
     * are known by then, and returns true.
     */
    @Override
    public boolean setup(String transport, String control, int cseq) {
        updateActivity();
        connect();
        this.cseq = cseq;

        // Checked before this call sets either flag, so the first SETUP always sees false.
        boolean alreadyRequested = false;
        if (audioRequested || videoRequested) {
            alreadyRequested = true;
        }
        String controlType = getControlType(control);
        String transportHeader = "";

        if (controlType.equals("audio")) {
            if (this.interleaved) {
                // Interleaved clients name their channel in the Transport header.
                audioChannel = RtspUtils.parsePortFromHeader(transport);
            } else {
                // Forced interleaving pins audio to channel 0 even when the client asked for UDP
                // ports.
                if (Settings.RTSP_SERVER_FORSE_INTERLEAVE.getValue()) {
                    audioChannel = 0;
                } else {
                    audioChannel = RtspUtils.parsePortFromTransport(transport);
                }
            }
            audioRequested = true;
            if (alreadyRequested) {
                if (this.interleaved) {
                    transportHeader = RtspUtils.buildTransportHeader(audioSsrc, audioChannel, remoteAudioSsrc + "", true);
                } else {
                    transportHeader = RtspUtils.buildTransportHeader(audioSsrc, audioChannel, remoteAudioSsrc + "", false);
                }
            }
        } else if (controlType.equals("video")) {
            if (this.interleaved) {
                this.videoChannel = RtspUtils.parsePortFromHeader(transport);
            } else {
                if (Settings.RTSP_SERVER_FORSE_INTERLEAVE.getValue()) {
                    // audio takes channels 0 and 1 (RTP and RTCP), so video uses the next pair
                    this.videoChannel = 2;
                } else {
                    this.videoChannel = RtspUtils.parsePortFromTransport(transport);
                }
            }
            videoRequested = true;
            if (alreadyRequested) {
                if (interleaved) {
                    transportHeader = RtspUtils.buildTransportHeader(videoSsrc, videoChannel, remoteVideoSsrc + "", true);
                } else {
                    transportHeader = RtspUtils.buildTransportHeader(videoSsrc, videoChannel, remoteVideoSsrc + "", false);
                }
            }
        } else {
            log.warn("Unknown control element " + controlType);
        }

        if (alreadyRequested) {
            DefaultHttpResponse response = RtspResponseHelper.createResponse(this.cseq, getTransportHeader());
            response.addHeader("Transport", transportHeader);
            getChannel().write(response);
        } else {
            // the response to the first SETUP is sent from call("setRemoteSDP")
            this.prepareStream();
            if (publish) {
                wcsHandler.publishStream(this, stream);
            } else {
                wcsHandler.playStream(this, stream);
            }
        }

        // A session that sets up only one track stays CONNECTED; play and record only log an error
        // for that state and still go ahead.
        if (audioRequested && videoRequested) {
            state = SessionState.READY;
        }

        return alreadyRequested;
    }

    /**
     * Fills the shared stream object before the engine is asked to play or publish it. A player
     * starts with both tracks recvonly. A publisher uses the client SDP, so setRemoteSdp must have
     * run first or the SDP is null.
     */
    private void prepareStream() {
        stream.setMediaSessionId(this.mediaSessionId);
        stream.setName(toStreamName(this.url));
        stream.setMediaProvider("RTSP");
        if (!publish) {
            String sdp = buildSdp("recvonly", "recvonly");
            stream.setSdp(sdp);
            stream.setMediaType("play");
        } else {
            stream.setSdp(remoteSdp);
            stream.setMediaType("publish");
            stream.setPublished(this.publish);
            stream.setRecord(Settings.RECORD_RTSP_STREAMS.getValue());
        }
    }

    /**
     * Strips the "/" that InetSocketAddress.toString prints and cuts at the last ":" to drop the
     * port, so an IPv6 remote address stays whole.
     */
    private String getRemoteHost() {
        String host = channel.getRemoteAddress().toString().replaceAll("/", "");
        return host.substring(0, host.lastIndexOf(":"));
    }

    /**
     * A malformed URL only logs a warning, and extractStreamId then receives a null URI.
     */
    private String toStreamName(String url) {
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            log.warn("Malformed URI on rtsp session init!");
        }
        return RtspUtils.extractStreamId(uri);
    }

    private String getControlType(String control) {
        if (!publish) {
            return control.substring(control.lastIndexOf("/") + 1);
        } else {
            if (Integer.parseInt(control.substring(control.lastIndexOf("=") + 1)) == videoControlId) {
                return "video";
            } else {
                return "audio";
            }
        }
    }

    @Override
    public void updateActivity() {
        lastActivityTime = System.currentTimeMillis();
    }

    @Override
    public long getLastActivity() {
        return lastActivityTime;
    }

    /**
     * Marks each requested track recvonly and the others inactive, pushes the new SDP to the
     * engine and asks it for a picture update before replying. PLAY is accepted from PAUSE as
     * well, which resumes playback.
     */
    @Override
    public void play(int cseq) {
        this.cseq = cseq;
        updateActivity();
        if (!state.equals(SessionState.READY) && !state.equals(SessionState.PAUSE)) {
            log.error("Received PLAY request but not ready to play, state " + state);
        }
        String audioDirection = "inactive";
        String videoDirection = "inactive";
        if (audioRequested) {
            audioDirection = "recvonly";
        }
        if (videoRequested) {
            videoDirection = "recvonly";
        }
        String sdp = buildSdp(audioDirection, videoDirection);
        stream.setSdp(sdp);
        wcsHandler.updateStreamSdp(this, stream);
        wcsHandler.requestPictureUpdate(this, stream);
        state = SessionState.PLAYING;
        DefaultHttpResponse response = RtspResponseHelper.createResponse(this.cseq, getTransportHeader());
        response.addHeader("Range", "npt=now-");
        channel.write(response);
    }

    /**
     * Only moves the state and replies; published media then arrives through handlePacket.
     */
    @Override
    public void record(int cseq) {
        this.cseq = cseq;
        updateActivity();
        if (!state.equals(SessionState.READY)) {
            log.error("Received RECORD request but not ready to publish, state " + state);
        }

        state = SessionState.PUBLISHING;
        DefaultHttpResponse response = RtspResponseHelper.createResponse(this.cseq, getTransportHeader());
        response.addHeader("Range", "npt=now-");
        channel.write(response);
    }

    /**
     * Rewrites RtspServerHandler.sdpTemplate for this session: the channel or port goes into each
     * m= line, and the host goes into o= and c= lines. For a line such as "m=video 0 RTP/AVP 96"
     * with videoChannel 2, the line becomes "m=video 2 RTP/AVP 96" and videoPayloadType becomes
     * 96.
     */
    private String buildSdp(String audioDirection, String videoDirection) {
        int audio = 0, video = 0;
        String host = "";
        // With interleaving the media travels on the RTSP connection, so no real host applies.
        if (interleaved) {
            host = "0.0.0.0";
        } else {
            host = getRemoteHost();
        }
        ArrayList<String> lines = RtspUtils.splitLines(RtspServerHandler.sdpTemplate);
        for (String line : lines) {
            if (line.startsWith("m=audio")) {
                audio = lines.indexOf(line);
                String replaced = line.replace("0", Integer.toString(audioChannel));
                // The payload type is read from the unreplaced line, so the channel substitution
                // cannot change it.
                this.audioPayloadType = Integer.parseInt(line.substring(line.lastIndexOf(" ")).trim());
                lines.set(audio, replaced);
            } else if (line.startsWith("m=video")) {
                video = lines.indexOf(line);
                String replaced = line.replace("0", Integer.toString(videoChannel));
                this.videoPayloadType = Integer.parseInt(line.substring(line.lastIndexOf(" ")).trim());
                lines.set(video, replaced);
            } else if (line.startsWith("o=") || line.startsWith("c=")) {
                // Everything after "IP4 " (three letters plus a space) is replaced by the host.
                String replaced = line.replace(line.substring(line.indexOf("IP4") + 4), host);
                lines.set(lines.indexOf(line), replaced);
            }
        }
        // The later m= section's direction is appended at the end. The earlier section's direction
        // is inserted at the later m= line's index, just above it. Each attribute so ends its own
        // section, and the append comes first so it cannot shift that index.
        if (audio > video) {
            lines.add(lines.size(), "a=" + audioDirection);
            lines.add(audio, "a=" + videoDirection);
        } else {
            lines.add(lines.size(), "a=" + videoDirection);
            lines.add(video, "a=" + audioDirection);
        }

        // Lines are joined with "\n" only, with a trailing newline.
        String sdp = "";
        for (String line : lines) {
            sdp += line + "\n";
        }
        return sdp;
    }


    /**
     * Passed to createResponse with every reply: the connection id and a fixed 60-second timeout.
     */
    @Override
    public String getTransportHeader() {
        return connectionId + ";timeout=" + 60;
    }

    /**
     * Sets both directions to inactive in the engine while keeping the stream; a later PLAY
     * restores them.
     */
    @Override
    public void pause(int cseq) {
        this.cseq = cseq;
        updateActivity();
        if (!state.equals(SessionState.PLAYING)) {
            log.error("Received PAUSE request but not in PLAYING state, current state " + state);
        }
        String sdp = buildSdp("inactive", "inactive");
        stream.setSdp(sdp);
        wcsHandler.updateStreamSdp(this, stream);
        state = SessionState.PAUSE;

        DefaultHttpResponse response = RtspResponseHelper.createResponse(this.cseq, getTransportHeader());
        channel.write(response);
    }

    /**
     * Tells the engine to disconnect and marks the session closed; the channel itself is only
     * closed by disconnect.
     */
    @Override
    public synchronized void shutdown() {
        log.info("Session shutdown, id:" + connectionId);
        wcsHandler.disconnect(this, "Normal disconnect");
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public SessionState getState() {
        return state;
    }

    @Override
    public synchronized Channel getChannel() {
        return channel;
    }

    @Override
    public synchronized void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * This flag is the publish flag.
     */
    @Override
    public void setTrackIdControl(boolean trackIdControl) {
        this.publish = trackIdControl;
    }

    @Override
    public boolean isTrackIdControl() {
        return publish;
    }

    /**
     * Parses the client SDP and reads each section's control number from the text after "=", e.g.
     * "trackID=1" gives 1. It adds a sendonly attribute to any section without a direction. If
     * parsing fails, even partway after some control ids are set, the raw SDP is kept unchanged.
     */
    @Override
    public void setRemoteSdp(String sdp) {
        try {
            SessionDescription sd = new SDPAnnounceParser(sdp).parse();
            for (MediaDescription md : (Vector<MediaDescription>) sd.getMediaDescriptions(false)) {
                String mediaType = md.getMedia().getMediaType();
                String controlAttr = md.getAttribute("control");
                if ("video".equals(mediaType)) {
                    videoControlId = Integer.parseInt(controlAttr.split("=")[1]);
                }
                if ("audio".equals(mediaType)) {
                    audioControlId = Integer.parseInt(controlAttr.split("=")[1]);
                }
                Vector<AttributeField> attrs = md.getAttributes(true);
                boolean direction = false;
                for (AttributeField af : attrs) {
                    if (af != null && af.getAttribute() != null) {
                        if (hasDirection(af.getAttribute().getName())) {
                            direction = true;
                            break;
                        }
                    }
                }
                if (!direction) {
                    AttributeField newAttrField = new AttributeField();
                    newAttrField.setValue(SdpDirection.sendonly.name());
                    md.addAttribute(newAttrField);
                }
            }
            remoteSdp = sd.toString();
        } catch (Exception e) {
            remoteSdp = sdp;
            log.error("Failed to parse remote SDP", e);
        }
    }


    /**
     * Handles a frame sent by the client on the RTSP connection. The second byte is checked first:
     * when it is a known RTCP packet type, the frame goes to handleRtcp. Otherwise it is parsed as
     * RTP, routed by exact channel match and recorded in the jitter buffer before it is forwarded,
     * so later reports reflect it.
     */
    @Override
    public void handlePacket(InterleavedFrame frame) {
        byte[] payload = frame.getPayload();
        short current_channel = frame.getChannel();
        if (payload == null || payload.length < 2) {
            log.warn("Interleaved frame too short on channel " + current_channel);
            return;
        }
        if (RtcpPacket.Type.find(payload[1]) != null) {
            if (log.isDebugEnabled()) {
                log.debug("RTP and RTCP port numbers are the same");
            }
            handleRtcp(frame);
        } else {
            RtpPacket packet = RtpPacket.parse(payload);
            if (current_channel == audioChannel) {
                //audio
                rtpBuffers.pushAudio(packet);
                wcsHandler.playAudioRtpPacket(this, stream, serverAddress, packet);
            } else if (current_channel == videoChannel) {
                //video
                rtpBuffers.pushVideo(packet);
                wcsHandler.playVideoRtpPacket(this, stream, serverAddress, packet);
            } else {
                log.warn("Unknown channel " + current_channel);
            }
        }
    }

    /**
     * Substring match on the attribute name, so any name containing one of the four direction
     * words counts.
     */
    private boolean hasDirection(String line) {
        return line.contains(SdpDirection.inactive.name())
                || line.contains(SdpDirection.sendonly.name())
                || line.contains(SdpDirection.recvonly.name())
                || line.contains(SdpDirection.sendrecv.name());
    }


    /**
     * Receive statistics for the client's audio and video, used to answer its RTCP. Both buffers
     * and the reports use SSRC 0.
     */
    class RtpBuffers {
        private final long ssrc = 0;
        protected JitterBuffer audioBuffer = new JitterBuffer(ssrc);
        protected JitterBuffer videoBuffer = new JitterBuffer(ssrc);


        private void pushAudio(RtpPacket packet) {
            audioBuffer.onRtpPacket(packet);
        }

        private void pushVideo(RtpPacket packet) {
            videoBuffer.onRtpPacket(packet);
        }


        /**
         * Each compound holds exactly one sender report.
         */
        private RtcpCompound buildRtcpReport(JitterBuffer jitterBuffer) {
            List<RtcpPacket> rtcpPackets = new ArrayList<RtcpPacket>();
            rtcpPackets.add(createReportBlock(jitterBuffer));
            return new RtcpCompound(rtcpPackets);
        }

        /**
         * A report block is added only after the buffer has received packets, and update()
         * refreshes the statistics before they are read. The lost count is narrowed to int and the
         * highest sequence number to short.
         */
        private RtcpReport createReportBlock(JitterBuffer jitterBuffer) {
            RtcpReport senderReport = new RtcpSenderReport();
            senderReport.setSsrc(ssrc);
            if (jitterBuffer.isReceived()) {
                ReceiverReport receiverReport = new ReceiverReport();
                jitterBuffer.update();
                receiverReport.setSsrc(jitterBuffer.getSsrc());
                receiverReport.setLostPackets((int) jitterBuffer.getCumulativeLost());
                receiverReport.setSequenceNumber((short) jitterBuffer.getHighestSeq());
                receiverReport.setJitter(jitterBuffer.getJitter());
                receiverReport.setLastSr(jitterBuffer.getLastSr());
                receiverReport.setDelaySinceLastSr((long) jitterBuffer.getDelaySinceLastSr());
                receiverReport.setExtendedHighestSeq(jitterBuffer.getExtendedHighestSeq());
                senderReport.addReportBlock(receiverReport);

            }
            return senderReport;
        }

        /**
         * Decodes RTCP packets from the payload one after another until no bytes remain. Decode
         * errors are logged and the loop continues. It returns null when no packet decoded.
         */
        public RtcpCompound parseRtcp(byte[] data) {
            ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(data);
            List<RtcpPacket> rtcpPacketList = new ArrayList<RtcpPacket>();

            while (buffer.readableBytes() > 0) {
                try {
                    RtcpPacket rtcpPacket = RtcpPacket.decode(buffer);
                    if (rtcpPacket != null) {
                        rtcpPacketList.add(rtcpPacket);
                    }
                } catch (Exception e) {
                    log.error("Exception caught while decoding RTCP packet.", e);
                }
            }

            if (!rtcpPacketList.isEmpty()) {
                return new RtcpCompound(rtcpPacketList);
            } else {
                return null;
            }
        }

    }

    /**
     * RTCP on the channel after a track's media channel belongs to that track, e.g. audio on 0
     * gives RTCP on 1. The packet is forwarded to the engine and answered on the same channel with
     * a report from that track's buffer. Frames on any other channel leave data null, so nothing
     * is sent back, and without interleaving all RTCP is dropped.
     */
    private void handleRtcp(InterleavedFrame frame) {
        RtcpCompound packet = rtpBuffers.parseRtcp(frame.getPayload());
        if (this.interleaved && packet != null) {
            RtcpCompound data = null;
            short channel = frame.getChannel();
            short channel_id = channel;
            if (channel == (audioChannel + 1)) {
                //audio channel rtcp
                wcsHandler.playRtcpAudio(this, stream, serverAddress, packet);
                data = rtpBuffers.buildRtcpReport(rtpBuffers.audioBuffer);
            } else if (channel == (videoChannel + 1)) {
                //video channel rtcp
                wcsHandler.playRtcpVideo(this, stream, serverAddress, packet);
                data = rtpBuffers.buildRtcpReport(rtpBuffers.videoBuffer);
            }
            sendRtcpPacket(data, channel_id);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Received rtcp packet, dropping");
            }
        }

    }

    /**
     * Null data sends nothing. Reading each packet's buffer consumes it, and buildRtcpReport
     * yields one packet, so the frame carries that packet's bytes.
     */
    private void sendRtcpPacket(RtcpCompound data, short channel_id) {
        InterleavedFrame packet = new InterleavedFrame();
        packet.setChannel(channel_id);
        if (data != null) {
            for (RtcpPacket rtcpPacket : data.getPackets()) {
                byte[] arr = new byte[rtcpPacket.getBuffer().readableBytes()];
                rtcpPacket.getBuffer().readBytes(arr);
                packet.setPayload(arr);
            }
            if (log.isDebugEnabled()) {
                log.debug("Send interleaved datapacket to " + channel.getRemoteAddress() + " ; channel " + channel_id);
            }
            channel.write(packet.toBuffer());
        }
    }

    /**
     * The app key is fixed, and setAppKey ignores its argument.
     */
    @Override
    public String getAppKey() {
        return "defaultApp";
    }

    @Override
    public void setAppKey(String appKey) {
    }

    /**
     * Builds a new map on each call. Status events are only notified, and playRTSP, which
     * authorize calls, excludes the fields in restExcludeFields.
     */
    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        Map<String, RestMethodConfig> restClientConfig = new HashMap<String, RestMethodConfig>();
        RestMethodConfig defaultConfig = new RestMethodConfig();
        defaultConfig.setRestPolicy(RestPolicy.NOTIFY);
        restClientConfig.put("ConnectionStatusEvent", defaultConfig);
        restClientConfig.put("StreamStatusEvent", defaultConfig);

        RestMethodConfig authConfig = new RestMethodConfig();
        authConfig.setRestPolicy(RestPolicy.NOTIFY);
        authConfig.setRestExclude(restExcludeFields);
        restClientConfig.put("playRTSP", authConfig);
        return restClientConfig;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> config) {

    }

    /**
     * Stamps the fixed app key and the connection id as session id onto a request object.
     */
    @Override
    public <T extends IContext> T injectRestContext(T target) {
        target.setAppKey(getAppKey());
        target.setSessionId(getClientId());
        return target;
    }

    /**
     * Receives engine callbacks by name. For setRemoteSDP the engine SDP is args[1]; it fills the
     * SSRC fields and answers the pending first SETUP with the stored CSeq. Only one track is
     * requested at that point, so one Transport header suffices.
     */
    @Override
    public void call(String functionName, Object... args) {
        log.debug("Received command " + functionName);
        if (functionName.equals("setRemoteSDP")) {
            String sdp = args[1].toString();
            log.info("MediaEngine SDP: " + sdp);
            int[] ssrcArr = RtspUtils.parseMediaPorts(sdp);
            audioSsrc = ssrcArr[0];
            videoSsrc = ssrcArr[1];
            String[] remoteSsrcArr = RtspUtils.parseSsrcs(sdp);
            // If parsing fails the previous remote SSRCs stay; while 0 they are learned from the
            // first RTP packets in binaryCall.
            try {
                remoteAudioSsrc = Long.parseLong(remoteSsrcArr[0]);
                remoteVideoSsrc = Long.parseLong(remoteSsrcArr[1]);
            } catch (Exception e) {
                log.warn("failed to parse ssrc from media engine");
            }
            DefaultHttpResponse response = RtspResponseHelper.createResponse(cseq, getTransportHeader());
            String transportHeader = "";
            if (audioRequested) {
                if (interleaved) {
                    transportHeader = RtspUtils.buildTransportHeader(audioSsrc, audioChannel, remoteAudioSsrc + "", true);
                } else {
                    transportHeader = RtspUtils.buildTransportHeader(audioSsrc, audioChannel, remoteAudioSsrc + "", false);
                }
            } else if (videoRequested) {
                if (interleaved) {
                    transportHeader = RtspUtils.buildTransportHeader(videoSsrc, videoChannel, remoteVideoSsrc + "", true);
                } else {
                    transportHeader = RtspUtils.buildTransportHeader(videoSsrc, videoChannel, remoteVideoSsrc + "", false);
                }
            } else {
                log.error("Sdp received while audio and video are not requested by client!");
            }
            response.addHeader("Transport", transportHeader);
            channel.write(response);

        } else if ("notifySubscribeError".equals(functionName)) {
            this.shutdown();
        } else if ("notifyStreamStatusEvent".equals(functionName)) {
            // Replaces the session stream with the engine's view; a FAILED or STOPPED status ends
            // the session. A player whose first SETUP still waits for the engine is refused.
            Stream stream = AmfConverter.toStream((TransferObject) args[0]);
            // Replacing the field means later SDP updates from play and pause go out on the
            // engine's stream object.
            this.stream = stream;
            log.info("notifyStreamStatusEvent: " + stream);
            if (stream.getStatus().equals(StreamStatus.FAILED) || stream.getStatus().equals(StreamStatus.STOPPED)) {
                if (!publish && !closed && state.equals(SessionState.CONNECTED)) {
                    channel.write(RtspResponseHelper.createResponse(cseq, RtspResponseStatuses.NOT_FOUND, null));
                }
                this.shutdown();
            }
        }
    }

    /**
     * With auth disabled every session passes. Otherwise a copy of the stream is sent to the
     * playRTSP REST method, carrying the full URL as name and the User-Agent as a custom field. A
     * non-null result allows the session, and any Throwable refuses it.
     */
    @Override
    public boolean authorize() {
        if (!Settings.RTSP_SERVER_AUTH_ENABLED.getValue()) {
            return true;
        } else {
            try {
                Stream stream = this.stream.clone();
                stream.setMediaSessionId(this.mediaSessionId);
                stream.setName(this.url);
                stream.setMediaProvider("RTSP");
                stream.setMediaType("play");
                stream.setCustom("userAgent", this.userAgent);
                this.injectRestContext(stream);
                Stream response = ManagerApiConnection.instance().getApiMethodResult(this.getRestClientConfig(), "playRTSP", stream, true);
                if (response == null) {
                    return false;
                } else {
                    return true;
                }
            } catch (Throwable t) {
                log.info("RTSP auth failed sessionId: " + this.connectionId + " url: " + this.url + " User-Agent: " + this.userAgent);
                if (log.isDebugEnabled()) {
                    log.debug(t.getMessage(), t);
                }
                return false;
            }
        }
    }


    /**
     * Frames media from the engine for a player. Synchronized with getChannel and setChannel, so
     * writes do not interleave with a channel swap. RTCP is forwarded only for sender reports
     * whose SSRC matches a known track, and other RTCP is dropped silently. RTP is routed by
     * payload type, and unknown types are dropped.
     */
    @Override
    public synchronized void binaryCall(byte[] binary) {
        if (RtcpPacket.Type.find(binary[1]) != null) {
            //message is rtcp, forwarded on the channel following the media channel
            try {
                RtcpPacket rtcpPacket = RtcpPacket.decode(ChannelBuffers.copiedBuffer(binary));
                if (rtcpPacket instanceof RtcpSenderReport2) {
                    InterleavedFrame wrappedRtpPacket = new InterleavedFrame();
                    RtcpSenderReport2 sr = (RtcpSenderReport2) rtcpPacket;
                    if (sr.getSenderSsrc() == remoteAudioSsrc) {
                        wrappedRtpPacket.setChannel((short) (audioChannel + 1));
                    } else if (sr.getSenderSsrc() == remoteVideoSsrc) {
                        wrappedRtpPacket.setChannel((short) (videoChannel + 1));
                    } else {
                        log.warn("Unknown ssrc in RTCP SR:" + sr.getSenderSsrc() + ", audio:" + remoteAudioSsrc + ", video:" + remoteVideoSsrc);
                        return;
                    }
                    wrappedRtpPacket.setPayload(binary);
                    this.channel.write(wrappedRtpPacket);
                }
            } catch (Exception e) {
                log.warn("Rtsp session failed to prepare rtcp packet for client", e);
                return;
            }
        } else {
            RtpPacket packet = RtpPacket.parse(binary);
            InterleavedFrame wrappedRtpPacket = new InterleavedFrame();
            log.trace("A/V packet payload type:" + packet.getPayloadType());
            if (packet.getPayloadType() == audioPayloadType) {
                // Learning the SSRC from the first packet lets later sender reports from the
                // engine be routed even when the SDP gave none.
                if (remoteAudioSsrc == 0) {
                    remoteAudioSsrc = packet.getSsrc();
                }
                wrappedRtpPacket.setChannel((short) audioChannel);
                wrappedRtpPacket.setPayload(binary);
            } else if (packet.getPayloadType() == videoPayloadType) {
                if (remoteVideoSsrc == 0) {
                    remoteVideoSsrc = packet.getSsrc();
                }
                wrappedRtpPacket.setChannel((short) videoChannel);
                wrappedRtpPacket.setPayload(binary);
            } else {
                log.warn("Unknown rtp payload for rtsp!");
                return;
            }
            if (wrappedRtpPacket.getPayload() != null) {
                log.trace("Send interleaved packet, channel = " + wrappedRtpPacket.getChannel());
                this.channel.write(wrappedRtpPacket);
            }
        }
    }

    @Override
    public void setInterleaved(boolean interleaved) {
        this.interleaved = interleaved;
    }

    /**
     * Client IP, page URL and internal URL are not tracked; the client id is always connectionId,
     * and the setters ignore their arguments.
     */
    @Override
    public String getClientIp() {
        return null;
    }

    @Override
    public String getPageUrl() {
        return null;
    }

    @Override
    public String getClientId() {
        return connectionId;
    }

    @Override
    public void setClientId(String s) {
    }

    @Override
    public String getInternalUrl() {
        return null;

    }

    @Override
    public void setPageUrl(String s) {
    }

    /**
     * Both arguments are ignored; the channel is closed before the engine is told.
     */
    @Override
    public void disconnect(int i, String s) {
        channel.close();
        this.shutdown();
    }

}
