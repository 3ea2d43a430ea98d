/*
 * Tracks one RTSP client's session and relays it to the media server through a per-session
 * WCS4Handler proxy, while also acting as the IWSClient that receives the server's callbacks. Each
 * SETUP calls connect(), which subclasses provide, and then records the track's channel number.
 * The first SETUP is answered only when a "setRemoteSDP" call brings remote ports and SSRCs; a
 * later SETUP is answered at once from those stored values. binaryCall then wraps server RTP and
 * RTCP into interleaved frames on the channels chosen during setup. Request handlers and callbacks
 * share the mutable fields, and only shutdown, getChannel, setChannel and binaryCall are
 * synchronized.
 */
package com.norvanix.server.rtsp;

import com.norvanix.server.rtsp.session.SessionState;
import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtcpReceiverReport;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtsp.codec.InterleavedFrame;
import com.norvanix.rtsp.codec.RtspResponseHelper;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.IWSClient;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.client.handler.MediaHandlerProxyCreator;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.commons.rmi.data.rest_config.RestPolicy;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.util.StreamConverter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRtspSession implements RtspSession, IWSClient {

    /**
     * Comma-separated stream fields set as the restExclude of the "playRTSP" method config built
     * in getRestClientConfig.
     */
    private static final String REST_EXCLUDE_FIELDS = "remoteMediaElementId,sdp,timeShift,published,hasVideo," +
            "hasAudio,status,record,width,height,bitrate,minBitrate,maxBitrate,quality,parentMediaSessionId," +
            "createDate,endDate,history";

    protected static final Logger log = LoggerFactory.getLogger("RtspSession");
    protected Channel channel;
    protected SessionState state = SessionState.INIT;
    protected String clientId;
    protected String mediaSessionId;
    /**
     * Every server-side operation goes through this proxy: disconnect here, and connection,
     * playStream and SDP updates in subclasses.
     */
    protected WCS4Handler wcsHandler = MediaHandlerProxyCreator.getProxy(new WCS4Handler(), WCS4Handler.class);
    protected String streamName;
    protected String userAgent;
    /**
     * Stays -1 until touch() first runs. The registry's idle test subtracts this value from the
     * current time, so an untouched non-persistent session counts as long idle.
     */
    protected long lastActivity = -1;
    /**
     * Holds the CSeq of the latest request, because the deferred SETUP response in call() has no
     * request of its own to read it from.
     */
    protected int cseq = -1;
    protected boolean closed = false;
    protected Stream stream = new Stream();
    protected boolean tcpInterleaved = false;
    protected boolean persistent = false;
    protected String authToken;
    /**
     * In persistent mode getTrackType compares the parsed trackID against videoTrackId, and any
     * other id counts as audio; audioTrackId is not consulted.
     */
    protected int videoTrackId = -1;
    protected int audioTrackId = -1;
    protected String accessListIdentifier;

    protected boolean videoRequested = false;
    protected boolean audioRequested = false;

    /**
     * RTP goes out on these channel numbers, and binaryCall sends RTCP receiver reports on the
     * number plus one.
     */
    protected int audioChannel = 0;
    protected int videoChannel = 0;

    /**
     * Filled from the server SDP in call("setRemoteSDP") and placed into the Transport headers of
     * SETUP responses.
     */
    protected int audioRemotePort = 0;
    protected int videoRemotePort = 0;

    /**
     * A value of 0 means not yet known. binaryCall then adopts the SSRC of the first matching RTP
     * packet, which lets later RTCP reports be matched.
     */
    protected long audioSsrc = 0;
    protected long videoSsrc = 0;

    /**
     * Set by subclasses from the last token of each m= line in the SDP they build; binaryCall
     * routes RTP by comparing against them.
     */
    protected int audioPayloadType = 0;
    protected int videoPayloadType = 0;

    public AbstractRtspSession(Channel channel, String streamName, int cseq, String userAgent) {
        this.channel = channel;

        // Joins the remote and local socket addresses. It serves as the Session header value and
        // as the key for WCSClients and getSessionByClientId lookups.
        clientId = channel.getRemoteAddress() + "" + channel.getLocalAddress();
        // The random UUID keeps ids distinct even when several sessions play the same stream.
        this.mediaSessionId = UUID.randomUUID() + "-" + getStreamNameFromUrl(streamName) + "-" + "RTSP";
        this.streamName = streamName;
        this.userAgent = userAgent;
        this.cseq = cseq;
    }

    /**
     * Returns true only when the SETUP response was written here. For example, a first SETUP for
     * audio finds no track requested yet, so it records audioChannel and returns false. A second
     * SETUP for video builds the reply from videoRemotePort and videoSsrc, which the earlier
     * setRemoteSDP call stored.
     */
    @Override
    public boolean handleSetup(String transport, String controlUrl, int cseq) {
        // connect() runs on every SETUP, so it has to ignore calls after the first one.
        this.touch();
        connect();
        this.cseq = cseq;

        boolean sendSetupResponse = false;
        if (audioRequested || videoRequested) {
            sendSetupResponse = true;
        }

        String trackType = getTrackType(controlUrl);
        String rtpTransport = "";

        if (trackType.equals("audio")) {
            // client send audio setup
            if (tcpInterleaved) {
                // In TCP-interleaved mode the channel comes from the interleaved part of the
                // Transport header; otherwise it comes from the client port, unless the
                // forced-interleave setting pins audio to 0 and video to 2.
                audioChannel = RtspUtils.parsePortFromHeader(transport);
            } else {
                if (Settings.RTSP_SERVER_FORSE_INTERLEAVE.getValue())
                    audioChannel = 0;
                else
                    audioChannel = RtspUtils.parsePortFromTransport(transport);
            }
            audioRequested = true;
            if (sendSetupResponse) {
                if (tcpInterleaved) {
                    rtpTransport = RtspUtils.buildTransportHeader(audioRemotePort, audioChannel, audioSsrc + "", true);
                } else {
                    rtpTransport = RtspUtils.buildTransportHeader(audioRemotePort, audioChannel, audioSsrc + "", false);
                }
            }
        } else if (trackType.equals("video")) {
            // client send video setup
            if (tcpInterleaved) {
                videoChannel = RtspUtils.parsePortFromHeader(transport);
            } else {
                if (Settings.RTSP_SERVER_FORSE_INTERLEAVE.getValue())
                    // audio takes channels 0 and 1 (RTP and RTCP), so video uses the next pair
                    videoChannel = 2;
                else
                    videoChannel = RtspUtils.parsePortFromTransport(transport);
            }
            videoRequested = true;
            if (sendSetupResponse) {
                if (tcpInterleaved) {
                    rtpTransport = RtspUtils.buildTransportHeader(videoRemotePort, videoChannel, videoSsrc + "", true);
                } else {
                    rtpTransport = RtspUtils.buildTransportHeader(videoRemotePort, videoChannel, videoSsrc + "", false);
                }
            }
        } else {
            // Nothing is recorded for an unrecognised track, but a due response is still written,
            // with an empty Transport value.
            log.warn("Unknown control element " + trackType);
        }

        if (sendSetupResponse) {
            DefaultHttpResponse response = RtspResponseHelper.createResponse(this.cseq, getSessionHeader());
            //videoChannel - is an even number chosen by the client to identify the data channel carrying the video stream.
            // In case of plain RTP, an Odd number needs to be chosen by the client for the rtcp communication
            // on the data channel identified by the previous even number.
            response.addHeader("Transport", rtpTransport);
            getChannel().write(response);

        }

        // READY is reached only after both audio and video have been set up; a client that sets up
        // only one track keeps its earlier state.
        if (audioRequested && videoRequested) {
            state = SessionState.READY;
        }

        // update access list of the client on every setup
        updateAccessList();

        return sendSetupResponse;
    }

    /**
     * Pushes the identifier stored by setAccessListIdentifier2 to the client registered in
     * WCSClients under this clientId. If no such client exists, nothing happens.
     */
    private void updateAccessList() {
        //get client that will update accesslist
        MediaWCSClient client = (MediaWCSClient) WCSClients.getInstance().findByClientId(this.getClientId());
        if (client != null) {
            client.getWCSClient().setAccessListIdentifier(this.accessListIdentifier);
        }
    }

    /**
     * Called at the start of each handleSetup, before any channel data is recorded.
     */
    abstract void connect();

    /**
     * A malformed URL is only logged, and a null URI is then passed on to extractStreamId.
     */
    @Override
    public String getStreamNameFromUrl(String url) {
        URI rtspUri = null;
        try {
            rtspUri = new URI(url);
        } catch (URISyntaxException e) {
            log.warn("Malformed URI on rtsp session init!");
        }
        return RtspUtils.extractStreamId(rtspUri);
    }

    /**
     * Non-persistent URLs yield their last path segment, which must be exactly "audio" or "video"
     * for handleSetup to record it. Persistent URLs are parsed after the last '=', so "trackID=0"
     * gives 0. If no integer follows the '=', parseInt throws.
     */
    protected String getTrackType(String controlUrl) {
        //default request e.g. rtsp://host:port/stream1/track1
        if (!persistent) return controlUrl.substring(controlUrl.lastIndexOf("/") + 1);

        //persistent session request e.g. rtsp://host:port/stream1/trackID=0
        int trackId = Integer.parseInt(controlUrl.substring(controlUrl.lastIndexOf("=") + 1));

        if (trackId == videoTrackId)
            return "video";
        else
            return "audio";
    }

    @Override
    public void play(int cseq) {
    }

    @Override
    public void acknowledge(int cseq) {
    }

    @Override
    public void pause(int cseq) {

    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setRemoteAddress(String remoteAddress) {
        // do nothing
    }

    @Override
    public void onWriteComplete(InterleavedFrame interleavedFrame) {
        //do nothing
    }

    @Override
    public void touch() {
        lastActivity = System.currentTimeMillis();
    }

    @Override
    public long getLastActivity() {
        return lastActivity;
    }

    @Override
    public String getSessionHeader() {
        // With SESSION_TIMEOUT_SEC at 60 this gives "<clientId>;timeout=60", while the registry
        // only purges a session after 120 s without activity.
        return clientId + ";timeout=" + RtspSessionRegistry.SESSION_TIMEOUT_SEC;
    }

    /**
     * Tells the server to disconnect and then sets closed, which the registry's next sweep uses to
     * remove the session and close its channel. The channel itself is left open here.
     */
    @Override
    public synchronized void shutdown() {
        log.info("Session shutdown, id:" + clientId);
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
     * Returns true whenever auth is disabled and false for a null ACL. Otherwise it asks the
     * manager API's "playRTSP" method: a non-null result grants access, and any Throwable,
     * including a failed call, denies it.
     */
    @Override
    public boolean authorize(String appKey, String clientAcl) {
        if (!Settings.RTSP_SERVER_AUTH_ENABLED.getValue()) {
            // Authentication disabled
            return true;
        }
        if (clientAcl == null) {
            // Access restricted
            return false;
        }
        try {
            // The request is built on stream.clone() rather than on stream, which playStream later
            // sends.
            final Stream clone = stream.clone();
            clone.setMediaSessionId(mediaSessionId);
            clone.setName(streamName);
            clone.setMediaProvider("RTSP");
            clone.setMediaType("play");
            clone.setCustom("userAgent", userAgent);

            // The ACL travels nested: stored under the configured property name in a map, which is
            // itself stored as the "custom" entry.
            Map custom = new HashMap<String, Object>();
            custom.put(Settings.CLIENT_ACL_PROPERTY_NAME.getValue(), clientAcl);

            clone.setCustom("custom", custom);

            injectRestContext(clone);
            // Must follow injectRestContext, which sets the fixed "defaultApp" key; reversing the
            // two would discard the caller's appKey.
            clone.setAppKey(appKey);
            Stream result = ManagerApiConnection.instance().getApiMethodResult(getRestClientConfig(), "playRTSP", clone, true);
            if (result != null) {
                // Authorized
                return true;
            } else {
                // Unauthorized
                return false;
            }
        } catch (Throwable e) {
            // authorization error
            log.info("RTSP auth failed sessionId: " + clientId + " url: " + streamName + " User-Agent: " + userAgent);
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage(), e);
            }
            return false;
        }
    }
    @Override
    public void setTcpInterleaved(boolean tcpInterleaved) {
        this.tcpInterleaved = tcpInterleaved;
    }

    /**
     * Always "defaultApp", and setAppKey ignores its argument, so injectRestContext always stamps
     * this key.
     */
    @Override
    public String getAppKey() {
        return "defaultApp";
    }

    @Override
    public void setAppKey(String s) {
        //Do nothing
    }

    /**
     * Builds a new map on each call. Both status events share one NOTIFY config, while "playRTSP"
     * gets its own config carrying the exclude list.
     */
    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        Map<String, RestMethodConfig> map = new HashMap<>();
        RestMethodConfig config = new RestMethodConfig();
        config.setRestPolicy(RestPolicy.NOTIFY);
        map.put("ConnectionStatusEvent", config);
        map.put("StreamStatusEvent", config);
        RestMethodConfig playRtspConfig = new RestMethodConfig();
        playRtspConfig.setRestPolicy(RestPolicy.NOTIFY);
        playRtspConfig.setRestExclude(REST_EXCLUDE_FIELDS);
        map.put("playRTSP", playRtspConfig);
        return map;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> restClientConfig) {
        //not implemented
    }

    @Override
    public <T extends IContext> T injectRestContext(T iContext) {
        iContext.setAppKey(getAppKey());
        iContext.setSessionId(getClientId());
        return iContext;
    }

    @Override
    public void call(String clientCallMethod, Object... args) {
        log.debug("Received command " + clientCallMethod);
        // The SDP is read from args[1]. The parsed port array holds audio at index 0 and video at
        // index 1. If SSRC parsing fails, the earlier values stay, which is 0 before any packet
        // has arrived.
        if (clientCallMethod.equals("setRemoteSDP")) {
            String sdp = args[1].toString();
            log.info("MediaEngine SDP: " + sdp);
            int[] remoteAudioAndVideoPorts = RtspUtils.parseMediaPorts(sdp);
            audioRemotePort = remoteAudioAndVideoPorts[0];
            videoRemotePort = remoteAudioAndVideoPorts[1];

            String[] ssrcs = RtspUtils.parseSsrcs(sdp);
            try {
                audioSsrc = Long.parseLong(ssrcs[0]);
                videoSsrc = Long.parseLong(ssrcs[1]);
            } catch (Exception e) {
                log.warn("failed to parse ssrc from media engine");
            }

            // This is the deferred reply to the first SETUP, so it uses the stored cseq. It
            // carries one Transport value: audio if audio was requested, otherwise video.
            DefaultHttpResponse response = RtspResponseHelper.createResponse(this.cseq, getSessionHeader());
            String rtpTransport = "";
            if (audioRequested) {
                if (tcpInterleaved) {
                    rtpTransport = RtspUtils.buildTransportHeader(audioRemotePort, audioChannel, audioSsrc + "", true);
                } else {
                    rtpTransport = RtspUtils.buildTransportHeader(audioRemotePort, audioChannel, audioSsrc + "", false);
                }
            } else if (videoRequested) {
                if (tcpInterleaved) {
                    rtpTransport = RtspUtils.buildTransportHeader(videoRemotePort, videoChannel, videoSsrc + "", true);
                } else {
                    rtpTransport = RtspUtils.buildTransportHeader(videoRemotePort, videoChannel, videoSsrc + "", false);
                }
            } else {
                log.error("Sdp received while audio and video are not requested by client!");
            }
            response.addHeader("Transport", rtpTransport);
            channel.write(response);
        } else if ("notifySubscribeError".equals(clientCallMethod)) {
            shutdown();
        } else if ("notifyStreamStatusEvent".equals(clientCallMethod)) {
            Stream updatedStream = StreamConverter.toStream((TransferObject) args[0]);
            stream = updatedStream;
            log.info("notifyStreamStatusEvent: " + updatedStream);
            // Any FAILED or STOPPED status from the server ends the session; the new stream
            // replaces the old one either way.
            if (updatedStream.getStatus().equals(StreamStatus.FAILED) || updatedStream.getStatus().equals(StreamStatus.STOPPED)) {
                shutdown();
            }
        }
    }

    /**
     * Byte 1 of an RTCP header is the packet type, so a recognised type there marks RTCP, and the
     * data must hold at least two bytes. Of the RTCP types, only receiver reports are forwarded;
     * other RTCP types are dropped without logging.
     */
    @Override
    public synchronized void binaryCall(byte[] data) {
        Object discriminator = RtcpPacket.Type.fromType(data[1]);
        if (discriminator != null) {
            //this is rtcp packet from wcs
            try {
                RtcpPacket rtcpPacket = RtcpPacket.parse(ChannelBuffers.copiedBuffer
                        (data));
                if (rtcpPacket instanceof RtcpReceiverReport) {
                    InterleavedFrame frame = new InterleavedFrame();
                    RtcpReceiverReport rr = (RtcpReceiverReport) rtcpPacket;
                    if (rr.getSsrc() == audioSsrc) {
                        // For example, audio on channel 0 sends its RTCP on channel 1, and video
                        // on channel 2 sends on channel 3.
                        frame.setChannel((short) (audioChannel + 1));//+1 because rtcp packets for setup request [0,1;2,3] are sent by server [0;1]
                    } else if (rr.getSsrc() == videoSsrc) {
                        frame.setChannel((short) (videoChannel + 1));//+1 because rtcp packets for setup request [0,1;2,3] are sent by server [0;1]
                    } else {
                        log.warn("Unknown ssrc in RTCP SR:" + rr.getSsrc() + ", audio:" + audioSsrc + ", video:" + videoSsrc);
                        return;
                    }
                    frame.setPayload(data);
                    channel.write(frame);
                }
            } catch (Exception e) {
                log.warn("Rtsp session failed to prepare rtcp packet for client", e);
            }
        } else {
            // RTP is routed by payload type. Packets matching neither stored type are logged and
            // dropped.
            RtpPacket packet = RtpPacket.parse(data);
            InterleavedFrame frame = new InterleavedFrame();
            log.trace("A/V packet payload type:" + packet.getPayloadType());

            if (packet.getPayloadType() == audioPayloadType) {
                if (audioSsrc == 0) audioSsrc = packet.getSsrc();
                frame.setChannel((short) audioChannel);
                frame.setPayload(data);
            } else if (packet.getPayloadType() == videoPayloadType) {
                if (videoSsrc == 0) videoSsrc = packet.getSsrc();
                frame.setChannel((short) videoChannel);
                frame.setPayload(data);
            } else {
                log.warn("Unknown rtp payload for rtsp!");
                return;
            }
            if (frame.getPayload() != null) {
                log.trace("Send interleaved packet, channel = " + frame.getChannel());
                channel.write(frame);
            }
        }
    }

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
        return clientId;
    }

    @Override
    public void setClientId(String s) {
        //Do nothing
    }

    @Override
    public String getInternalUrl() {
        return null;
    }

    @Override
    public void setPageUrl(String s) {

    }

    /**
     * Only stored here; it reaches the WCS client on the next SETUP through updateAccessList.
     */
    @Override
    public void setAccessListIdentifier2(String accessListIdentifier) {
        this.accessListIdentifier = accessListIdentifier;
    }

    @Override
    public String getAccessListIdentifier() {
        return this.accessListIdentifier;
    }

    /**
     * Both arguments are ignored. The channel is closed before shutdown notifies the server.
     */
    @Override
    public void disconnect(int i, String s) {
        channel.close();
        shutdown();
    }
}
