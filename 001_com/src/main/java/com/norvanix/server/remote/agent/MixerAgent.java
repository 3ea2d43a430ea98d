/*
 * Runs a server-side mixer as an agent: it combines the media of published streams into one output
 * stream and delivers the result as RTP through the agent's local connection. The constructor
 * builds the mixer and chooses an out-buffer and an MCU helper from a MixerConfig. init connects
 * the agent, moves it from NEW to CONNECTED, and starts the run loop. The loop then publishes or
 * plays the output stream once and mixes on every tick until shutdown. Streams join through
 * addStream or addStreamWithConstraints and leave through detachSession, whether a caller removes
 * them or a session listener reports a failure. State changes are serialized on stateLock, and
 * stream membership changes are serialized on the agent's own monitor.
 */
package com.norvanix.server.remote.agent;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerListener;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.utils.buffer.MediaBuffer;
import com.norvanix.media.utils.buffer.BufferListener;
import com.norvanix.media.utils.buffer.AdaptiveBuffer;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.IAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.rmi.data.impl.MixerEventsProcessor;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.core.exception.AgentCreationException;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentRole;
import com.norvanix.server.remote.AgentInitException;
import com.norvanix.server.remote.AgentState;
import com.norvanix.server.remote.PullAgent;
import com.norvanix.server.remote.agent.mixer.MixerStream;
import com.norvanix.server.remote.agent.mixer.NullMixerStream;
import com.norvanix.server.remote.agent.mixer.PlainMixerStream;
import com.norvanix.server.remote.agent.mixer.SendingMixerStream;
import com.norvanix.server.remote.webrtc.AgentException;
import com.norvanix.util.StreamConverter;
import com.google.common.collect.Lists;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixerAgent extends PullAgent {

    /**
     * The logger uses a fixed name rather than the class, so log configuration must refer to
     * "MixerAgent".
     */
    private final static Logger LOG = LoggerFactory.getLogger("MixerAgent");
    private final AgentRole role;
    /**
     * Starts as NEW and is changed only by setState, inside handleState while stateLock is held;
     * run and matchesByFilter read it without that lock.
     */
    private AgentState state = AgentState.NEW;
    private final int audioPt;
    private final int videoPt;
    private final Mixer mixer;
    /**
     * Set by shutdown; the run loop checks it at the top of every iteration, so the loop ends
     * within one sleep period after shutdown.
     */
    private boolean stopRequested = false;

    /**
     * Guards the one-time publish or play of the output stream; both the run loop and attachMixer
     * can trigger it, and startPlaying rechecks the flag under the monitor.
     */
    private boolean playStarted = false;
    private long idleTimeout;

    private MixerConfig config;
    /**
     * A copy-on-write list, so shutdown can iterate it while detachSession removes names. The same
     * name can be added twice, and List.remove drops only its first occurrence.
     */
    private final List<String> streamNames = new CopyOnWriteArrayList<>();

    /**
     * Null unless the out-buffer is enabled in the config; deliverMix then sends packets directly
     * instead of queuing them.
     */
    private OutBuffer outBuffer;
    /**
     * Never null after construction; with MCU audio off it is a NullMixerStream, so calls on it
     * need no null checks.
     */
    private MixerStream mcuHelper;

    /**
     * Smooths mixed output: packets are queued by RTP timestamp in an AdaptiveBuffer, and the
     * buffer's listener later forwards them to the local connection on its own timing.
     */
    private class OutBuffer {
        private IClient owner;
        private final MediaBuffer<RtpPacket, RtpPacket> buffer;

        /**
         * The four tuning values are passed straight to the AdaptiveBuffer; owner becomes the
         * client argument of each play call that the listener makes.
         */
        OutBuffer(IClient owner, long startTime, long minDelay, long pullTime, int maxPulls) {
            this.owner = owner;
            this.buffer = new AdaptiveBuffer<>(startTime, minDelay, pullTime, maxPulls);
            this.buffer.setListener(new BufferListener<RtpPacket, RtpPacket>() {
                @Override
                public void onAudio(long curTime, RtpPacket packet) {
                    // The listener is the only path by which buffered packets leave. Nothing
                    // reaches the connection until start has been called.
                    local.playAudioRtpPacket(owner, stream, fakeAddress, packet);
                }

                @Override
                public void onVideo(long curTime, RtpPacket packet) {
                    local.playVideoRtpPacket(owner, stream, fakeAddress, packet);
                }
            });
        }


        public void addAudio(RtpPacket packet) {
            // The packet's RTP timestamp is the buffer key for ordering and timing, so timestamps
            // must increase for playback to be smooth.
            buffer.putAudio(packet.getTimestamp(), packet);
        }

        public void addVideo(RtpPacket packet) {
            buffer.putVideo(packet.getTimestamp(), packet);
        }

        public void close() {
            buffer.stop();
        }

        public void start() {
            buffer.start();
        }
    }

    public MixerAgent(AgentFilter agentFilter, AgentRole role, AgentListener callbacks) throws AgentCreationException, PortAllocationException, URISyntaxException {
        super(agentFilter, AgentRegistry.getInstance());
        // The filter must be a MixerAgentFilter, or the cast throws ClassCastException before any
        // other setup runs.
        config = toConfig((MixerAgentFilter) agentFilter);

        this.role = role;

        addListener(callbacks);

        // Media flags are copied onto the inherited stream before the mixer exists; startPlaying
        // later publishes or plays this same stream object.
        stream.setHasVideo(config.isHasVideo());
        stream.setHasAudio(config.isHasAudio());
        stream.setMixerStream(true);
        idleTimeout = config.getMixerIdleTimeout();

        setAppKey(config.getMixerAppName());

        // The listener reads the timeout from the current config on every tick, so setConfig
        // changes the limit for a running mixer. With a timeout of 30000, a tick reporting 30001
        // shuts the agent down, but a tick reporting exactly 30000 does not.
        MixerListener idleListener = new MixerListener() {
            @Override
            public void onTick(Mixer mixer, long idleTime) {
                if (idleTime > config.getMixerIdleTimeout()) {
                    LOG.info("Shutdown mixer by idle timeout " + idleTime);
                    shutdown();
                }
            }
        };

        // The mixer's own media client is a mock built from this agent's URI. The payload types it
        // reports are cached and used to split mixed packets into audio and video.
        mixer = Mixer.createMixer(new MockMediaClient(uri.toASCIIString()), idleListener, config);
        audioPt = mixer.getAudioPt();
        videoPt = mixer.getVideoPt();
        setName("MIXER-AGENT-" + getClientId());

        // The second argument is the timeout multiplied by the cool-off period; a timeout of 5 and
        // a period of 3 give 15.
        configureActivity(config.getMixerActivityTimerTimeout(), config.getMixerActivityTimerTimeout() * config.getMixerActivityTimerCoolOffPeriod());

        if (config.isMixerOutBufferEnabled()) {
            initOutBuffer();
        }

        setPriority(Settings.MIXER_THREAD_PRIORITY.getValue());

        // Three cases pick the helper: MCU audio with multithreaded delivery gives a
        // SendingMixerStream, MCU audio alone gives a PlainMixerStream, and no MCU audio gives a
        // NullMixerStream that does nothing.
        if (config.isMixerMcuAudio()) {
            if (config.isMixerMcuMultithreadedDelivery()) {
                mcuHelper = new SendingMixerStream(this, config.isMixerMcuVideo(), local, stream, audioPt);
            } else {
                mcuHelper = new PlainMixerStream(this, config.isMixerMcuVideo(), local, stream, audioPt);
            }
        } else {
            mcuHelper = new NullMixerStream();
        }
    }

    private static MixerConfig toConfig(MixerAgentFilter agentFilter) {
        return new MixerConfig(agentFilter);
    }

    /**
     * Only a NEW agent connects; other states return silently. If the transition fails, the agent
     * is shut down before the exception is rethrown, so a failed connect does not leave it half
     * set up.
     */
    public void connect() throws Exception {
        if (AgentState.NEW.equals(state)) {
            try {
                LOG.info("Connect to " + uri.toASCIIString());
                enterState(AgentState.CONNECTED);
            } catch (Exception ex) {
                shutdown();
                throw ex;
            }
        }
    }

    private void enterState(AgentState newState) throws AgentException {
        handleState(newState, null);
    }

    /**
     * Every transition runs under stateLock. Most branches do their side effects first and then
     * record newState. The two early returns leave the state unchanged.
     */
    private void handleState(AgentState newState, String streamName) throws AgentException {
        synchronized (stateLock) {
            switch (newState) {
                case CONNECTED:
                    // CONNECTED is allowed only from NEW, and any other current state throws.
                    // connect checks NEW first, so that path does not reach the throw.
                    if (AgentState.NEW.equals(state)) {
                        // stream description
                        stream.setMediaProvider("WebRTC");
                        stream.setMediaType("mixer");
                        stream.setMediaSessionId(UUID.randomUUID().toString());
                        // A record flag that is already true is kept; the config value applies
                        // only when the stream is not yet set to record.
                        if (!stream.getRecord()) {
                            stream.setRecord(config.isRecord());
                        }
                        // connection description
                        Connection connection = new Connection();
                        connection.setMediaProviders(Lists.newArrayList("WebRTC"));
                        connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");

                        injectRestContext(connection);

                        // register and connect
                        this.local.connection(this, connection);
                        break;
                    } else {
                        throw new AgentException("Transition from " + state + " to " + AgentState.CONNECTED);
                    }
                // Both processed states are accepted from any current state and only notify that
                // the named stream is ready to play.
                case PROCESSED_LOCAL:
                case PROCESSED_REMOTE:
                    notifyReadyToPlay(streamName);
                    break;
                case FAILED:
                    if (!state.equals(AgentState.STOPPED)) {
                        local.disconnect(this, "");
                        storage.removeAgent(this);
                        notifyPlayFailed("Stream failed");
                        shutdown();
                    } else {
                        return;
                    }
                    break;
                case STOPPED:
                    // The reverse guard: after FAILED, a STOPPED request changes nothing, which
                    // lets shutdown run after a failure without a second disconnect.
                    if (!state.equals(AgentState.FAILED)) {
                        local.disconnect(this, "");
                    } else {
                        return;
                    }
                    break;
                default:
                    // NEW and any other value not listed above cannot be entered through this
                    // method.
                    throw new AgentException("Failed to transition to state " + newState);
            }

            setState(newState);
        }
    }

    public String getSdp() {
        return mixer.getSdp();
    }

    public String getAudioSdp() {
        return mixer.getAudioSdp();
    }

    private void setState(AgentState state) {
        this.state = state;
        LOG.info("Agent " + getClientId() + " changed state to " + this.state);
    }

    @Override
    protected boolean doSessionRefresh() {
        return false;
    }

    @Override
    protected void shutdownInternal() {

    }

    @Override
    protected long keepAliveSent() {
        return System.currentTimeMillis();
    }

    @Override
    protected int allocatePort() {
        return 0;
    }

    @Override
    public void run() {
        // The reset lets a fresh run republish the output stream. The subscriber check starts its
        // timer from this moment.
        playStarted = false;

        lastSubscribersCheck = System.currentTimeMillis();
        long now = 0;
        try {
            while (!stopRequested) {
                try {
                    // The sleep sets the mixing pace, so one iteration runs roughly every
                    // configured period plus the mixing time.
                    Thread.sleep(config.getMixerThreadTimeoutMs());
                } catch (InterruptedException e) {
                    LOG.error("Thread interrupted");
                    // After an interrupt, shutdown sets stopRequested, so the continue ends the
                    // loop at its next check instead of mixing again.
                    shutdown();
                    continue;
                }
                // States other than CONNECTED and NEW, such as PROCESSED_LOCAL, fall through and
                // keep mixing. Only NEW skips the iteration.
                if (state.equals(AgentState.CONNECTED) && !playStarted) {
                    startPlaying();
                } else if (state.equals(AgentState.NEW)) {
                    continue;
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Mix streams " + streamNames.size());
                    now = System.nanoTime();
                }

                // MCU mode builds a separate mix per participant plus a root mix; otherwise one
                // mixed packet list is delivered to the agent's own stream.
                if (config.isMixerMcuAudio()) {
                    deliverMcuMix();
                } else {
                    deliverMix();
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Mix iteration took " + (System.nanoTime() - now));
                }

                // When the inherited subscriber check reports a timeout, the agent shuts down and
                // the loop exits at once rather than waiting for the next flag check.
                if (checkSubscribersTimeout(System.currentTimeMillis())) {
                    shutdown();
                    break;
                }
            }
        } catch (Throwable t) {
            LOG.error("Mixer closed due to error", t);
            try {
                enterState(AgentState.FAILED);
            } catch (AgentException e) {
                LOG.error("Transition to FAILED was interrupted. Resources lost", e);
            }
        }
    }

    /**
     * Synchronized on the agent, like attachMixer, so a stream being added and the run loop cannot
     * both publish the output stream.
     */
    private synchronized void startPlaying() {
        if (!playStarted) {
            stream.setSdp(mixer.getSdp());

            // A subscriber-role agent publishes the mixed stream as a new published stream; any
            // other role plays it.
            if (AgentRole.SUBSCRIBER.equals(getRole())) {
                stream.setPublished(true);
                local.publishStream(this, stream);
            } else {
                stream.setPublished(false);
                local.playStream(this, stream);
            }
            // Initial sender reports with zero NTP and RTP timestamps go out for both audio and
            // video right after the stream is published or played.
            playAudioRtcp(0, 0, 1, stream);
            playVideoRtcp(0, 0, 2, stream);

            playStarted = true;
        }
    }

    private void deliverMix() {
        // A null result means nothing to send this tick. Any packet whose payload type is not the
        // audio type is treated as video.
        final List<RtpPacket> packets = mixer.mixStreams(mcuHelper.getStreamNames());
        if (packets == null) return;

        for (RtpPacket packet : packets) {
            if (packet.getPayloadType() == audioPt) {
                if (outBuffer != null) {
                    outBuffer.addAudio(packet);
                } else {
                    local.playAudioRtpPacket(this, stream, fakeAddress, packet);
                }
            } else {
                if (outBuffer != null) {
                    outBuffer.addVideo(packet);
                } else {
                    local.playVideoRtpPacket(this, stream, fakeAddress, packet);
                }
            }
        }
    }

    private void deliverMcuMix() {
        // Returns without mixing when the mixer is not ready; an empty mix map is only logged at
        // debug level.
        if (!mixer.isReadyForMix()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Not ready for mix");
            }
            return;
        }
        // The map is keyed by mix name: the "ROOT" entry goes to the agent's own stream, and the
        // whole map, ROOT included, is handed to the MCU helper.
        Map<String, List<RtpPacket>> mixes = mixer.mix(mcuHelper.getStreamNames());
        long now = 0;
        if (LOG.isDebugEnabled()) {
            now = System.nanoTime();
        }
        if (!mixes.isEmpty()) {
            // the mix of all participants goes to the agent's own stream
            playRootMix(mixes.get("ROOT"), stream);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Mix root mix send took " + (System.nanoTime() - now));
                now = System.nanoTime();
            }

            mcuHelper.sendPackets(mixes);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Mix mcu mix send took " + (System.nanoTime() - now));
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("EMPTY MIX");
            }
        }
    }

    /**
     * A missing ROOT entry arrives as null and sends nothing. In MCU-video mode each video packet
     * is cloned before play, so the helper can still use the original object.
     */
    private void playRootMix(List<RtpPacket> packets, Stream stream) {
        if (packets == null) return;

        for (RtpPacket packet : packets) {
            if (packet.getPayloadType() == audioPt) {
                local.playAudioRtpPacket(this, stream, fakeAddress, packet);
            } else if (config.isMixerMcuVideo()) {
                local.playVideoRtpPacket(this, stream, fakeAddress, packet.clone());
            } else {
                local.playVideoRtpPacket(this, stream, fakeAddress, packet);
            }
        }
    }

    private void playAudioRtcp(long ntpTimestamp, long rtpTimestamp, long packetCount, Stream stream) {
        local.playRtcpAudio(this, stream, fakeAddress, createSenderReport(ntpTimestamp, rtpTimestamp, packetCount));
    }

    private void playVideoRtcp(long ntpTimestamp, long rtpTimestamp, long packetCount, Stream stream) {
        local.playRtcpVideo(this, stream, fakeAddress, createSenderReport(ntpTimestamp, rtpTimestamp, packetCount));
    }

    /**
     * Order matters: stop the loop and mixer first, then detach every stream, then record STOPPED,
     * and finally unpublish the MCU streams. A stream that is no longer published throws
     * StreamNotFoundException; that is logged, and the loop continues with the rest.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        stopRequested = true;
        mixer.close();
        if (outBuffer != null) {
            outBuffer.close();
        }

        for (String streamName : streamNames) {
            try {
                removeStream(streamName);
            } catch (StreamNotFoundException e) {
                LOG.info("{}", e);
            }
        }
        try {
            enterState(AgentState.STOPPED);
        } catch (AgentException e) {
            LOG.error("Failed to shutdown ", e);
        }
        try {
            mcuHelper.unpublishAll();
        } catch (Exception e) {
            LOG.error("Failed to shutdown helper", e);
        }
    }

    @Override
    public boolean matchesByFilter(IAgentFilter iFilter) {
        if (iFilter == null) {
            return true;
        }
        if (!(iFilter instanceof AgentFilter)) {
            return false;
        }
        AgentFilter filter = (AgentFilter) iFilter;

        // An equal URI matches at once, whatever status or stream name the filter asks for.
        if (filter.getUri() != null && filter.getUri().equals(this.uri.toASCIIString())) {
            return true;
        }

        // Otherwise each non-null criterion must hold. The status compare ignores case, so
        // "connected" matches CONNECTED. A non-null URI that differs always fails here, because
        // the equality check above has already been tried.
        return (filter.getStatus() == null || (filter.getStatus().equalsIgnoreCase(state.toString())))
                && (filter.getUri() == null || (filter.getUri().equals(this.uri.toASCIIString())))
                && (filter.getLocalStreamName() == null || filter.getLocalStreamName().equals(stream.getName()));
    }

    @Override
    public boolean matchesByUri(String uri) {
        // The URI compare ignores case, unlike the exact compare in matchesByFilter.
        return uri.equalsIgnoreCase(getUri().toASCIIString());
    }

    @Override
    public void call(String funcName, Object... args) {
        LOG.debug("Received command " + funcName);
        if (funcName.equals("setRemoteSDP")) {
            final String remoteSdp = args[1].toString();
            LOG.info("Sdp from media engine " + remoteSdp);
        } else if ("notifyPublishError".equals(funcName)) {
            // The MCU helper sees failures first; when it claims one by returning true, the agent
            // itself does not fail.
            if (mcuHelper.onStatus(funcName, StreamStatus.FAILED)) {
                return;
            }
            try {
                enterState(AgentState.FAILED);
            } catch (AgentException ex) {
                LOG.error("Failed ", ex);
            }

        } else if ("notifyStreamStatusEvent".equals(funcName)) {
            // args[0] must be a TransferObject. FAILED moves the agent to FAILED, PUBLISHING moves
            // it to PROCESSED_LOCAL with the stream's name, and other statuses are ignored.
            final Stream localStream = StreamConverter.convert((TransferObject) args[0]);
            if (mcuHelper.onStatus(funcName, localStream.getStatus())) {
                return;
            }
            if (StreamStatus.FAILED.equals(localStream.getStatus())) {
                LOG.error("Stream local failed");
                try {
                    enterState(AgentState.FAILED);
                } catch (AgentException ex) {
                    LOG.error("Failed ", ex);
                }
            } else if (StreamStatus.PUBLISHING.equals(localStream.getStatus())) {
                try {
                    handleState(AgentState.PROCESSED_LOCAL, localStream.getName());
                } catch (AgentException | IllegalArgumentException e) {
                    LOG.error("Failed ", e);
                }
            }
        }
    }

    @Override
    public void binaryCall(byte[] buffer) {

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
    public String getInternalUrl() {
        return null;
    }

    @Override
    public void setPageUrl(String pageUrl) {

    }

    @Override
    public void disconnect(int code, String reason) {

    }

    /**
     * Rebuilds a MixerAgentFilter from the current session, URI, state and every config value,
     * mirroring toConfig. A config field not copied here is absent from the returned filter.
     */
    public AgentFilter toFilter() {
        MixerAgentFilter agentFilter = new MixerAgentFilter();
        agentFilter.setLocalMediaSessionId(stream.getMediaSessionId());
        agentFilter.setLocalStreamName(stream.getName());
        agentFilter.setUri(uri.toASCIIString());
        agentFilter.setStatus(state.toString());
        // The per-session statuses come from the live mixer, so the filter is a snapshot taken at
        // the time of the call.
        agentFilter.setMediaSessions(mixer.getSessionStatuses());
        agentFilter.setAudioMixerOutputCodec(getConfig().getAudioMixerOutputCodec());
        agentFilter.setAudioMixerOutputSampleRate(getConfig().getAudioMixerOutputSampleRate());
        agentFilter.setAudioMixerOutputChannels(getConfig().getAudioMixerOutputChannels());
        agentFilter.setAudioMixerMaxDelay(getConfig().getAudioMixerMaxDelay());
        agentFilter.setMixerAppName(getConfig().getMixerAppName());
        agentFilter.setMixerActivityTimerCoolOffPeriod(getConfig().getMixerActivityTimerCoolOffPeriod());
        agentFilter.setMixerActivityTimerTimeout(getConfig().getMixerActivityTimerTimeout());
        agentFilter.setMixerAudioOnlyHeight(getConfig().getMixerAudioOnlyHeight());
        agentFilter.setMixerAudioOnlyWidth(getConfig().getMixerAudioOnlyWidth());
        agentFilter.setMixerAudioOpusFloatCoding(getConfig().isMixerAudioOpusFloatCoding());
        agentFilter.setMixerLayoutClass(getConfig().getMixerLayoutClass());
        agentFilter.setMixerAudioSilenceThreshold(getConfig().getMixerAudioSilenceThreshold());
        agentFilter.setMixerAudioThreads(getConfig().getMixerAudioThreads());
        agentFilter.setMixerAutoScaleDesktop(getConfig().isMixerAutoScaleDesktop());
        agentFilter.setMixerDebugMode(getConfig().isMixerDebugMode());
        agentFilter.setMixerDesktopAlign(getConfig().getMixerDesktopAlign());
        agentFilter.setMixerFontSize(getConfig().getMixerFontSize());
        agentFilter.setMixerFontSizeAudioOnly(getConfig().getMixerFontSizeAudioOnly());
        agentFilter.setMixerIdleTimeout(getConfig().getMixerIdleTimeout());
        agentFilter.setMixerInBufferingMs(getConfig().getMixerInBufferingMs());
        agentFilter.setMixerIncomingTimeRateLowerThreshold(getConfig().getMixerIncomingTimeRateLowerThreshold());
        agentFilter.setMixerIncomingTimeRateUpperThreshold(getConfig().getMixerIncomingTimeRateUpperThreshold());
        agentFilter.setMixerMcuAudio(getConfig().isMixerMcuAudio());
        agentFilter.setMixerMcuVideo(getConfig().isMixerMcuVideo());
        agentFilter.setMixerMcuMultithreadedMix(getConfig().isMixerMcuMultithreadedMix());
        agentFilter.setMixerMcuMultithreadedDelivery(getConfig().isMixerMcuMultithreadedDelivery());
        agentFilter.setMixerOutBufferEnabled(getConfig().isMixerOutBufferEnabled());
        agentFilter.setMixerOutBufferInitialSize(getConfig().getMixerOutBufferInitialSize());
        agentFilter.setMixerOutBufferStartSize(getConfig().getMixerOutBufferStartSize());
        agentFilter.setMixerOutBufferPollingTime(getConfig().getMixerOutBufferPollingTime());
        agentFilter.setMixerOutBufferMaxBufferingsAllowed(getConfig().getMixerOutBufferMaxBufferingsAllowed());
        agentFilter.setMixerShowSeparateAudioFrame(getConfig().isMixerShowSeparateAudioFrame());
        agentFilter.setMixerTextColour(getConfig().getMixerTextColour());
        agentFilter.setMixerTextBulkWriteWithBuffer(getConfig().isMixerTextBulkWriteWithBuffer());
        agentFilter.setMixerTextBulkWrite(getConfig().isMixerTextBulkWrite());
        agentFilter.setMixerTextBackgroundOpacity(getConfig().getMixerTextBackgroundOpacity());
        agentFilter.setMixerTextBackgroundColour(getConfig().getMixerTextBackgroundColour());
        agentFilter.setMixerTextPaddingLeft(getConfig().getMixerTextPaddingLeft());
        agentFilter.setMixerTextPaddingRight(getConfig().getMixerTextPaddingRight());
        agentFilter.setMixerTextPaddingTop(getConfig().getMixerTextPaddingTop());
        agentFilter.setMixerTextPaddingBottom(getConfig().getMixerTextPaddingBottom());
        agentFilter.setMixerVoiceActivitySwitchDelay(getConfig().getMixerVoiceActivitySwitchDelay());
        agentFilter.setMixerVoiceActivityFrameThickness(getConfig().getMixerVoiceActivityFrameThickness());
        agentFilter.setMixerVoiceActivityColour(getConfig().getMixerVoiceActivityColour());
        agentFilter.setMixerVideoThreads(getConfig().getMixerVideoThreads());
        agentFilter.setMixerVoiceActivity(getConfig().isMixerVoiceActivity());
        agentFilter.setMixerVideoStableFpsThreshold(getConfig().getMixerVideoStableFpsThreshold());
        agentFilter.setMixerVideoQuality(getConfig().getMixerVideoQuality());
        agentFilter.setMixerVideoProfileLevel(getConfig().getMixerVideoProfileLevel());
        agentFilter.setMixerVideoLayoutDesktopKeyWord(getConfig().getMixerVideoLayoutDesktopKeyWord());
        agentFilter.setMixerVideoHeight(getConfig().getMixerVideoHeight());
        agentFilter.setMixerVideoWidth(getConfig().getMixerVideoWidth());
        agentFilter.setMixerVideoGridLayoutPadding(getConfig().getMixerVideoGridLayoutPadding());
        agentFilter.setMixerVideoFps(getConfig().getMixerVideoFps());
        agentFilter.setMixerVideoGridLayoutMiddlePadding(getConfig().getMixerVideoGridLayoutMiddlePadding());
        agentFilter.setMixerVideoDesktopLayoutPadding(getConfig().getMixerVideoDesktopLayoutPadding());
        agentFilter.setMixerVideoDesktopLayoutInlinePadding(getConfig().getMixerVideoDesktopLayoutInlinePadding());
        agentFilter.setMixerVideoBufferLength(getConfig().getMixerVideoBufferLength());
        agentFilter.setMixerVideoBitrateKbps(getConfig().getMixerVideoBitrateKbps());
        agentFilter.setMixerUseSdpState(getConfig().isMixerUseSdpState());
        agentFilter.setMixerThreadTimeoutMs(getConfig().getMixerThreadTimeoutMs());
        agentFilter.setMixerTextDisplayRoom(getConfig().isMixerTextDisplayRoom());
        agentFilter.setMixerTextCutTop(getConfig().getMixerTextCutTop());
        agentFilter.setMixerPruneStreams(getConfig().isMixerPruneStreams());
        agentFilter.setMixerDisplayStreamName(getConfig().isMixerDisplayStreamName());
        agentFilter.setMixerTextAutoscale(getConfig().isMixerTextAutoscale());
        agentFilter.setBackground(getConfig().getBackground());
        agentFilter.setHasAudio(getConfig().isHasAudio());
        agentFilter.setHasVideo(getConfig().isHasVideo());
        agentFilter.setRecord(getConfig().isRecord());
        agentFilter.setWatermark(getConfig().getWatermark());
        agentFilter.setMixerRealtime(getConfig().isMixerRealtime());
        agentFilter.setMixerTextFont(getConfig().getMixerTextFont());
        agentFilter.setMixerMinimalFontSize(getConfig().getMixerMinimalFontSize());
        agentFilter.setMixerVoiceActivityFramePositionInner(getConfig().isMixerVoiceActivityFramePositionInner());
        agentFilter.setMixerType(getConfig().getMixerType());
        agentFilter.setMixerTextOutsideFramePadding(getConfig().getMixerTextOutsideFramePadding());
        agentFilter.setMixerTextAlign(getConfig().getMixerTextAlign());
        agentFilter.setMixerVideoDesktopFullscreen(getConfig().isMixerVideoDesktopFullscreen());
        agentFilter.setVideoOutputCodec(getConfig().getVideoOutputCodec());

        return agentFilter;
    }

    @Override
    public AgentRole getRole() {
        return role;
    }

    @Override
    public AgentState getAgentState() {
        return this.state;
    }

    @Override
    public void play() {

    }

    @Override
    public void init(IStreamProfile profile) throws AgentInitException {
        super.init(profile);
        try {
            connect();
            if (outBuffer != null) {
                outBuffer.start();
            }
            start();
        } catch (Exception e) {
            throw new AgentInitException(e);
        }
    }

    /**
     * Same as addStream, but it also passes a priority and a main-speaker flag to the mixer. The
     * stream must already be published, or StreamNotFoundException is thrown and nothing changes.
     */
    public synchronized void addStreamWithConstraints(String streamName, boolean outAudio, boolean outVideo, Integer priority, Boolean isMainSpeaker) throws StreamNotFoundException {
        MediaSession session = SessionManager.getInstance().findPublishedByStreamName(streamName);
        if (session != null) {
            LOG.info("Found session with stream name " + streamName + ", adding to mix");
            final MediaClient mediaClient = session.getMediaClient();
            // The published stream's "label" named parameter is passed to the mixer as the target
            // label for this participant.
            String targetLabel = session.getStream().getNamedParameter("label");
            mixer.addMediaSessionWithConstraints(session.getId(), streamName, targetLabel, outAudio, outVideo, priority, isMainSpeaker);

            attachMixer(outAudio, outVideo, mediaClient, session, streamName);
        } else {
            throw new StreamNotFoundException("Stream not found");
        }
    }

    public synchronized void addStream(String streamName, boolean outAudio, boolean outVideo) throws StreamNotFoundException {
        MediaSession session = SessionManager.getInstance().findPublishedByStreamName(streamName);
        if (session != null) {
            LOG.info("Found session with stream name " + streamName + ", adding to mix");
            final MediaClient mediaClient = session.getMediaClient();
            String targetLabel = session.getStream().getNamedParameter("label");
            mixer.addMediaSession(session.getId(), streamName, targetLabel, outAudio, outVideo);

            attachMixer(outAudio, outVideo, mediaClient, session, streamName);
        } else {
            throw new StreamNotFoundException("Stream not found");
        }
    }

    /**
     * Callers hold the agent's monitor. A mixer is registered with the media client only for the
     * directions requested, and the name is recorded before the output stream can start.
     */
    private void attachMixer(boolean outAudio, boolean outVideo, MediaClient mediaClient, MediaSession session, String streamName) {
        if (outAudio) {
            mediaClient.addAudioMixer(mixer);
        }
        if (outVideo) {
            mediaClient.addVideoMixer(mixer);
        }
        streamNames.add(streamName);

        // Adding a stream can start playing before the run loop sees CONNECTED; the flag keeps
        // that start one-time.
        if (!playStarted) {
            startPlaying();
        }

        mcuHelper.publish(streamName);

        // Each added session gets a listener that detaches it on creation problems, missing RTP,
        // proxy close, ICE or DTLS failure, a wrong fingerprint, a writer error or shutdown.
        session.addSessionEventListener(new SessionListener() {
            @Override
            public void onSessionCreationProblem(String message) throws SoftphoneCallException {
                detachSession(session);
            }

            @Override
            public void onNoRtpActivity(String message) throws SoftphoneCallException {
                detachSession(session);
            }

            @Override
            public void onProxyClosed() {
                detachSession(session);
            }

            @Override
            public void onIceFailed(String reason) {
                detachSession(session);
            }

            @Override
            public void onDtlsAlert(short alertLevel, short alertDescription, String alertMessage, Throwable cause) {
                detachSession(session);
            }

            @Override
            public void onWrongFingerprint(String sentFingerprint, String calculatedFingerprint) {
                detachSession(session);
            }

            @Override
            public void onVideoFormat(MediaSession mediaSession, VideoFormat videoFormat) {

            }

            @Override
            public void onSessionEstablished(MediaSession session) {
                // On establishment both the audio and the video mixer are registered, whatever
                // outAudio and outVideo were when the stream was added.
                mediaClient.addAudioMixer(mixer);
                mediaClient.addVideoMixer(mixer);
            }

            @Override
            public void onFFWriterError(Exception e, boolean isVideoError) {
                detachSession(session);
            }

            @Override
            public void onSessionShutdown(MediaSession session) {
                detachSession(session);
            }

            @Override
            public void onProxyStreamEvent(StreamEvent event) {
                // Proxy stream events are passed on with the mixer-side stream name captured when
                // the stream was added.
                processStreamEvent(streamName, event);
            }
        });
    }

    /**
     * Only published streams can be removed; the lookup goes through SessionManager, not this
     * agent's own name list.
     */
    public synchronized void removeStream(String streamName) throws StreamNotFoundException {
        MediaSession session = SessionManager.getInstance().findPublishedByStreamName(streamName);
        if (session != null) {
            detachSession(session);
        } else {
            throw new StreamNotFoundException("Stream not found");
        }
    }

    /**
     * An empty collection is always contained, so setStreamConstraints with an empty list updates
     * nothing and does not throw.
     */
    private boolean containsAllStreams(Collection<String> streamNames) {
        return this.streamNames.containsAll(streamNames);
    }

    public synchronized void setStreamConstraintsByPattern(String streamNamePattern, Integer priority, Boolean isMainSpeaker) throws StreamNotFoundException {
        // String.matches needs the whole name to match the regex: "room1-.*" matches "room1-alice"
        // but not "xroom1-alice".
        List<String> filteredStreamNames = streamNames.stream().filter(streamName -> streamName.matches(streamNamePattern)).collect(Collectors.toList());
        if (filteredStreamNames.isEmpty()) {
            LOG.warn("No streams found for pattern {}", streamNamePattern);
            throw new StreamNotFoundException("Streams not found");
        }
        setStreamConstraints(filteredStreamNames, priority, isMainSpeaker);
    }

    public synchronized void setStreamConstraints(List<String> streamNames, Integer priority, Boolean isMainSpeaker) throws StreamNotFoundException {
        // All names are checked before any update, so one unknown name leaves every stream
        // unchanged.
        if (!containsAllStreams(streamNames)) {
            throw new StreamNotFoundException("Requested streams not in mixer");
        }
        for (String streamName : streamNames) {
            mixer.updateStream(streamName, priority, isMainSpeaker);
        }
    }

    /**
     * Undoes attachMixer: it unregisters both mixers from the client, removes the session from the
     * mixer and the name from the list, drops pending mixer events for this session and stream,
     * and unpublishes the MCU stream.
     */
    public synchronized void detachSession(MediaSession session) {
        String streamName = session.getStream().getName();
        LOG.info("Found session with stream name " + streamName + ", removing from mix");
        LOG.info("{}", session);
        final MediaClient mediaClient = session.getMediaClient();
        LOG.info("Client subscribers count " + mediaClient.getSubscribersCount());
        LOG.info("{}", mediaClient.getWCSClient().getClientConfig());
        mediaClient.removeAudioMixer(mixer);
        mediaClient.removeVideoMixer(mixer);
        mixer.removeMediaSession(session.getId(), session.getStream().getName());
        streamNames.remove(session.getStream().getName());
        MixerEventsProcessor.getInstance().removeEvents(stream.getMediaSessionId(), streamName);
        mcuHelper.unpublish(session.getStream().getName());
    }

    public synchronized void processStreamEvent(String streamName, StreamEvent event) {
        // In MCU mode every per-participant stream is also told about the event, with the source
        // stream's name.
        if (config.isMixerMcuAudio()) {
            for (String name : mcuHelper.getStreamNames()) {
                mcuHelper.processEvent(name, event, streamName);
            }
        }
        // The event is cloned and its payload copied before changes are made, so the original
        // event and its map stay as they were. A null payload becomes a new map.
        StreamEvent rootStreamEvent = event.clone();
        MediaWCSClient wcsClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(getClientId());
        Map<String, Object> rootEventPayload = rootStreamEvent.getPayload();
        Map<String, Object> changedPayload = rootEventPayload == null ? new HashMap<>() : new HashMap<>(rootEventPayload);
        changedPayload.put("streamName", streamName);
        rootStreamEvent.setPayload(changedPayload);
        // Tagged with the mixer's own session id and the source stream name, then sent to the WCS
        // client registered under this agent's client id.
        rootStreamEvent.setMediaSessionId(stream.getMediaSessionId());
        wcsClient.processStreamEvent(rootStreamEvent);
    }

    private void initOutBuffer() {
        LOG.info("Init mixer out buffer");
        long mixerOutBufferStartSize = config.getMixerOutBufferStartSize();
        long mixerOutBufferInitialSize = config.getMixerOutBufferInitialSize();
        long mixerOutBufferPollingTime = config.getMixerOutBufferPollingTime();
        int mixerOutBufferMaxBufferingsAllowed = config.getMixerOutBufferMaxBufferingsAllowed();
        // The configured start size becomes the buffer's start time argument, and the initial size
        // becomes its minimum delay.
        outBuffer = new OutBuffer(this,
                mixerOutBufferStartSize,
                mixerOutBufferInitialSize,
                mixerOutBufferPollingTime,
                mixerOutBufferMaxBufferingsAllowed);
    }

    public List<String> getStreamNames() {
        // A read-only view of the live list: later adds and removes show through it, and it cannot
        // change membership.
        return Collections.unmodifiableList(streamNames);
    }

    public synchronized boolean hasStream(String streamName) {
        return streamNames.contains(streamName);
    }

    public MixerConfig getConfig() {
        return config;
    }

    /**
     * Replacing the config affects later reads, such as the idle check and the loop's sleep. The
     * mixer, the helper choice and the out-buffer keep the config they were built with.
     */
    public void setConfig(MixerConfig config) {
        this.config = config;
    }
}
