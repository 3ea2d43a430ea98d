/*
 * Publishes an MP4 file as a stream through the local side held by BaseAgent. init connects, and
 * the move to CONNECTED opens an Mp4Stream, registers a Connection and publishes the stream with
 * SDP built from the file's tracks. Commands arriving through call move the agent onward:
 * PUBLISHING leads to PROCESSED_LOCAL and onReadyToPlay, while errors lead to FAILED, which
 * disconnects, removes the agent from storage and notifies onPlayFailed. play forwards the file's
 * RTP and RTCP to local, and end of file moves the agent to STOPPED. Every state change goes
 * through transition under stateLock.
 */
package com.norvanix.server.remote.vod;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.media.session.SessionManager;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.rmi.data.IAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;
import com.norvanix.server.remote.AgentInitException;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentRole;
import com.norvanix.server.remote.AgentState;
import com.norvanix.server.remote.BaseAgent;
import com.norvanix.server.remote.pcap.StreamHandler;
import com.norvanix.server.remote.webrtc.AgentException;
import com.norvanix.util.AmfConverter;
import com.google.common.collect.Lists;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MP4 files streaming agent 
 *
 */
public class VodAgent extends BaseAgent {

    /**
     * Read once when the class loads. Only vod-live URLs loop, and only when this is true.
     */
    protected static final boolean vodLiveLoop = Settings.VOD_LIVE_LOOP.getValue();
    /**
     * Fixed address passed as the source with every packet and RTCP report forwarded to local.
     */
    protected static final InetSocketAddress fakeAddress = new InetSocketAddress("0.0.0.0", 556);
    private static AtomicInteger streamCounter = new AtomicInteger(0);

    /**
     * Starts at NEW and is written only by transition.
     */
    private AgentState state = AgentState.NEW;
    private Mp4Stream mp4Stream;

    /**
     * Rejects a local stream name that is already published. The cool-off period is the timeout
     * multiplied by the cool-off setting, so a timeout of 30 and a factor of 2 give 60.
     */
    public VodAgent(AgentFilter request) throws Exception {
        super(request, VodAgentManager.getInstance());
        if (SessionManager.getInstance().findPublishedByStreamName(request.getLocalStreamName()) != null) {
            throw new StreamConflictException("localStreamName '" + request.getLocalStreamName() + "' already exist");
        }
        int streamTimeout =  Settings.VOD_STREAM_TIMEOUT.getValue();
        int losstPeriodCoolOff =  Settings.VOD_STREAM_TIMEOUT.getValue() * Settings.VOD_ACTIVITY_TIMER_COOL_OFF_PERIOD.getValue();
        if (stream.getName().indexOf("vod://") == 0) {
            stream.setName(stream.getName() + "-" + streamCounter.incrementAndGet());
            streamTimeout = 0;
            losstPeriodCoolOff = 10000;
        }
        stream.setStatus(StreamStatus.PENDING);
        stream.setMediaProvider("VOD");
        stream.setMediaType("pull");
        configureActivity(streamTimeout, losstPeriodCoolOff);
    }

    @Override
    public void init(IStreamProfile cdnProfile) throws AgentInitException {
        super.init(cdnProfile);
        try {
            this.connect();
            this.start();
        } catch (Exception e) {
            throw new AgentInitException(e);
        }
    }

    /**
     * Does nothing unless the state is NEW. If the file cannot be opened, transition moves to
     * FAILED and returns normally. An exception from transition triggers shutdown and is rethrown.
     */
    private void connect() throws Exception {
        if (AgentState.NEW.equals(this.state)) {
            try {
                log.info("Connect to " + uri.toASCIIString());
                this.transition(AgentState.CONNECTED);
            } catch (Exception e) {
                this.shutdown();
                throw e;
            }
        }
    }

    @Override
    protected boolean doSessionRefresh() {
        return false;
    }

    /**
     * The base shutdown runs first. A failed transition to STOPPED is only logged.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        try {
            this.transition(AgentState.STOPPED);
        } catch (AgentException b_) {
            log.error("Failed to shutdown ", b_);
        }
    }

    @Override
    protected void shutdownInternal() {
        // mp4Stream is null if connect never created it.
        synchronized (stateLock) {
            if (this.mp4Stream != null) {
                this.mp4Stream.stop();
            }
        }
    }

    /**
     * Builds fixed session lines followed by each track's media section. As a side effect it sets
     * the stream's hasAudio and hasVideo flags. mp4Stream must already exist.
     */
    private String buildSdp() {
        StringBuilder sdpBuilder = new StringBuilder();
        sdpBuilder.append("o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("t=0 0\r\n")
                .append("a=sdplang:en\r\n");

        if (this.mp4Stream.getAudioSdp() != null) {
            sdpBuilder.append(this.mp4Stream.getAudioSdp());
            this.stream.setHasAudio(true);
        }

        if (this.mp4Stream.getVideoSdp() != null) {
            sdpBuilder.append(this.mp4Stream.getVideoSdp());
            this.stream.setHasVideo(true);
        }

        return sdpBuilder.toString();
    }

    /**
     * Rules: CONNECTED is allowed only from NEW, otherwise AgentException. PROCESSED_LOCAL
     * notifies listeners each time it is entered. PROCESSED_REMOTE only records the state. FAILED
     * is ignored once STOPPED. STOPPED skips the disconnect after FAILED. Any other state throws.
     */
    private void transition(AgentState state) throws AgentException {
        synchronized (stateLock) {
            switch (state) {
                case CONNECTED:
                    if (AgentState.NEW.equals(this.state)) {
                        try {
                            String url = uri.toASCIIString();

                            // Loops only for a vod-live URL when vodLiveLoop is set. The path is
                            // the text after the scheme prefix.
                            this.mp4Stream = new Mp4Stream(VodUrls.extractVodPath(url), VodUrls.isVodLiveUrl(url) && vodLiveLoop);
                            // With buffering on, listener activity is stamped at creation time.
                            if (isBufferEnabled()) {
                                lastListenerActivity = System.currentTimeMillis();
                            }
                        } catch (Exception e) {
                            log.error("Failed to create movie", e);
                            // The nested call re-enters stateLock, which Java monitors allow.
                            // Returning afterwards keeps FAILED instead of overwriting it with
                            // CONNECTED.
                            this.transition(AgentState.FAILED);
                            return;
                        }
                        // The connection is registered with local before the stream is published.
                        // SDP and the published flag are set before publishStream so the published
                        // stream carries them.
                        Connection connection = new Connection();
                        List<String> mediaProviders = Lists.newArrayList("VOD");
                        connection.setMediaProviders(mediaProviders);
                        connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
                        local.connection(this, connection);

                        this.stream.setSdp(buildSdp());
                        this.stream.setPublished(true);
                        this.local.publishStream(this, stream);
                    } else {
                        throw new AgentException("Transition from " + this.state + " to " +AgentState.CONNECTED);
                    }
                    break;
                case PROCESSED_LOCAL:
                    for (AgentListener listener : listeners) {
                        // Each listener is guarded separately, so one failing listener does not
                        // stop the rest.
                        try {
                            listener.onReadyToPlay(this, stream.getName());
                        } catch (Exception e) {
                            log.error("Failed to notify listener, state PROCESSED_LOCAL");
                        }
                    }
                    break;
                case PROCESSED_REMOTE:
                    break;
                case FAILED:
                    // Returning before the assignment leaves STOPPED in place.
                    if (!this.state.equals(AgentState.STOPPED)) {
                        local.disconnect(this, "vod stream end");
                        storage.removeAgent(this);
                        for (AgentListener listener : listeners) {
                            try {
                                listener.onPlayFailed("FAILED");
                            } catch (Exception e) {
                                log.error("Failed to notify listener, state failed");
                            }
                        }
                    } else {
                        return;
                    }
                    break;
                case STOPPED:
                    // FAILED has already disconnected, so a second disconnect is skipped.
                    if (!this.state.equals(AgentState.FAILED)) {
                        local.disconnect(this, "");
                    }
                    break;
                default:
                    throw new AgentException("Failed to transition to state " + state);
            }
            // Reached only for accepted transitions. The early returns skip it.
            this.state = state;
            log.info("Agent " + getClientId() + " changed state to " + this.state);
        }
    }

    @Override
    public void call(String methodName, Object... args) {
        log.debug("Received command " + methodName);

        if (methodName.equals("setRemoteSDP")) {
            log.info("SetRemoteSdp");
        } else if ("notifyPublishError".equals(methodName)) {
            log.error("Requested stream shutdown");
            try {
                this.transition(AgentState.FAILED);
            } catch (AgentException b_) {
                log.error("Failed ", b_);
            }
        } else if ("notifyStreamStatusEvent".equals(methodName)) {
            Stream stream = AmfConverter.toStream((TransferObject)args[0]);

            if (StreamStatus.FAILED.equals(stream.getStatus())) {
                log.error("Stream failed");
                try {
                    this.transition(AgentState.FAILED);
                } catch (AgentException b_) {
                    log.error("Failed ", b_);
                }
            } else if (StreamStatus.PUBLISHING.equals(stream.getStatus())) {
                try {
                    this.transition(AgentState.PROCESSED_LOCAL);
                } catch (AgentException b_) {
                    log.error("Failed ", b_);
                }
            }

        }

    }

    @Override
    public void binaryCall(byte[] methodName) {

    }

    /**
     * Client IP, page URL and internal URL are always null here. The setters, setClientId,
     * binaryCall and disconnect ignore their arguments.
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
    public void setPageUrl(String url) {

    }

    @Override
    public void setClientId(String clientId) {

    }

    @Override
    public String getInternalUrl() {
        return null;
    }

    @Override
    public void disconnect(int code, String description) {

    }

    @Override
    public AgentRole getRole() {
        return AgentRole.PUBLISHER;
    }

    @Override
    public AgentState getAgentState() {
        return this.state;
    }
    
    /**
     * status holds the state name, which matchesByFilter compares ignoring case.
     */
    public AgentFilter toFilter() {
        AgentFilter filter = new AgentFilter();
        filter.setLocalMediaSessionId(this.stream.getMediaSessionId());
        filter.setLocalStreamName(this.stream.getName());
        filter.setUri(uri.toASCIIString());
        filter.setStatus(this.state.toString());
        return filter;
    }

    @Override
    public synchronized void play() {
        synchronized (this.stateLock) {
            this.mp4Stream.play(new StreamHandler() {
                @Override
                public void onAudio(RtpPacket packet) {
                    VodAgent.this.local.playAudioRtpPacket(VodAgent.this, VodAgent.this.stream, VodAgent.fakeAddress, packet);
                }

                @Override
                public void onAudioRtcp(RtcpCompound rtcpAudio) {
                    VodAgent.this.local.playRtcpAudio(VodAgent.this, VodAgent.this.stream, VodAgent.fakeAddress, rtcpAudio);
                }

                @Override
                public void onVideo(RtpPacket packet) {
                    VodAgent.this.local.playVideoRtpPacket(VodAgent.this, VodAgent.this.stream, VodAgent.fakeAddress, packet);
                }

                @Override
                public void onVideoRtcp(RtcpCompound rtcpVideo) {
                    VodAgent.this.local.playRtcpVideo(VodAgent.this, VodAgent.this.stream, VodAgent.fakeAddress, rtcpVideo);
                }

                @Override
                public void onEOFReached() {
                    try {
                        VodAgent.this.transition(AgentState.STOPPED);
                    } catch (AgentException b_) {
                        VodAgent.log.error(b_.getMessage(), b_);
                    }

                }

                @Override
                public void onFailed(String reason) {
                    VodAgent.log.error("Mp4Stream stopped by error: " + reason);
                    try {
                        VodAgent.this.transition(AgentState.FAILED);
                    } catch (AgentException b_) {
                        VodAgent.log.error(b_.getMessage(), b_);
                    }

                }
            });
        }
    }

    @Override
    public boolean matchesByFilter(IAgentFilter filter) {
        if (filter == null) {
            return true;
        }

        if (!(filter instanceof AgentFilter)) {
            return false;
        }

        AgentFilter tempRequest = (AgentFilter) filter;

        return ((tempRequest.getStatus() == null || tempRequest.getStatus().equalsIgnoreCase(state.toString()))
                && (tempRequest.getUri() == null || tempRequest.getUri().equals(uri.toASCIIString()))
                && (tempRequest.getLocalStreamName() == null || tempRequest.getLocalStreamName().equals(stream.getName())));
    }

    @Override
    public boolean matchesByUri(String uri) {
        return uri.equalsIgnoreCase(getUri().toASCIIString());
    }

    /**
     * Buffering counts as enabled for any positive millisecond value.
     */
    private boolean isBufferEnabled() {
        return Settings.VOD_MP4_CONTAINER_NEW_BUFFER_MS.getValue() > 0;
    }
}
