/*
 * Runs a server-side mixer as an agent: it combines the media of published streams and plays the
 * result into the local server as one stream of its own. The constructor builds the config, the
 * output codec, the Mixer and a delivery helper chosen by the MCU settings. init connects (NEW to
 * CONNECTED), starts the optional out buffer and then the agent thread, whose run loop sleeps,
 * publishes once and mixes on every pass. addStream, removeStream and removeSession keep
 * streamNames, the Mixer and the helper in step, all state changes pass through applyState under
 * stateLock, and shutdown tears down the mixer, the buffer, the streams and the helper.
 */
package com.norvanix.server.remote.mixer;

import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.audiomixer.AudioMixerBase;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerListener;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.utils.buffer.AdaptiveBuffer;
import com.norvanix.media.utils.buffer.BufferListener;
import com.norvanix.media.utils.buffer.MediaBuffer;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.rmi.data.IAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.remote.AgentInitException;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentRole;
import com.norvanix.server.remote.AgentState;
import com.norvanix.server.remote.BaseAgent;
import com.norvanix.server.remote.webrtc.AgentException;
import com.norvanix.server.remote.mixer.helper.MixerHelper;
import com.norvanix.server.remote.mixer.helper.NoopMixerHelper;
import com.norvanix.server.remote.mixer.helper.SimpleMixerHelper;
import com.norvanix.server.remote.mixer.helper.WorkerMixerHelper;
import com.norvanix.util.AmfConverter;
import com.google.common.collect.Lists;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent with no remote peer: the Mixer produces RTP packets in-process, and they are handed to the
 * local server with fakeAddress as their source.
 */
public class MixerAgent extends BaseAgent {

    private static final Logger log = LoggerFactory.getLogger("MixerAgent");

    /**
     * Decides in startPublishing whether the mixed stream is published (SUBSCRIBER) or played (any
     * other role).
     */
    private final AgentRole role;
    /**
     * Starts as NEW and is written only by setAgentState; run skips every pass while it is still
     * NEW.
     */
    private AgentState agentState = AgentState.NEW;
    /**
     * RTP payload type of the mixer's output audio codec; any packet carrying it is routed as
     * audio, and every other packet is routed as video.
     */
    private final int payloadType;
    /**
     * Fixed at construction and handed to Mixer.create alongside the audio payload type.
     */
    private final int videoPayloadType;
    private final Mixer mixer;
    /**
     * Set by shutdown; the run loop checks it before each pass and leaves once it is true.
     */
    private boolean stopped = false;
    /**
     * Guards startPublishing so that the SDP and the publish or play call happen once per run.
     */
    private boolean published = false;
    private long idleTimeout;
    private MixerConfig config;
    /**
     * Copy-on-write, so shutdown can iterate a snapshot while removeStream deletes entries from
     * the same list without a ConcurrentModificationException.
     */
    private final List<String> streamNames = new CopyOnWriteArrayList<>();
    /**
     * Null unless the out buffer is enabled in config; every packet path checks it to choose
     * buffered or direct delivery.
     */
    private MixerOutBuffer outBuffer;
    /**
     * Set in every branch of the constructor, so later code calls it without null checks.
     */
    private MixerHelper mcuHelper;

    public MixerAgent(AgentFilter filter, AgentRole role, AgentListener agentListener)
            throws PortAllocationException, URISyntaxException {
        super(filter, WebRtcAgentManager.getInstance());
        // Built first because every later step in the constructor reads it; a filter that is not a
        // MixerAgentFilter fails this cast with a ClassCastException.
        config = createConfig((MixerAgentFilter) filter);
        this.role = role;
        addListener(agentListener);
        stream.setHasVideo(config.isHasVideo());
        stream.setHasAudio(config.isHasAudio());
        idleTimeout = config.getMixerIdleTimeout();
        setAppKey(config.getMixerAppName());
        // When the Mixer reports a tick whose count exceeds the configured idle timeout, the agent
        // shuts itself down from the mixer's callback.
        MixerListener mixerListener = new MixerListener() {
            @Override
            public void onTick(Mixer mixer, long usersCount) {
                if (usersCount > config.getMixerIdleTimeout()) {
                    log.info("Shutdown mixer by idle timeout " + usersCount);
                    shutdown();
                }
            }
        };
        // The output codec is picked from a fresh streaming codec set and the config; its sample
        // rate and name are written back into config, so toFilter reports the codec in use, and
        // its payload type becomes payloadType.
        Codec codec = AudioMixerBase.createOutputCodec(Codecs.create(null, true, CodecMode.STREAMING), config);
        config.setAudioMixerOutputSampleRate(codec.getSampleRate());
        config.setAudioMixerOutputCodec(codec.getName());
        this.payloadType = codec.getPt();
        this.videoPayloadType = 119;

        // The Mixer gets a MockMediaClient built on this agent's URI, both payload types, the
        // audio and video flags from the filter and the layout, background and watermark settings
        // from config.
        this.mixer = Mixer.create(new MockMediaClient(this.uri.toASCIIString()), mixerListener,
                payloadType, videoPayloadType, filter.isHasAudio(), filter.isHasVideo(), config.getMixerVideoFps(),
                config.isMixerMcuAudio(),
                config.getBackground(),
                config.getMixerLayoutClass(),
                config.getWatermark(),
                config);
        setName("MIXER-AGENT-" + getClientId());
        // The second argument is the timeout multiplied by the cool-off period; for example a
        // timeout of 5 and a cool-off of 3 give 15.
        configureActivity(config.getMixerActivityTimerTimeout(), config.getMixerActivityTimerTimeout() * config.getMixerActivityTimerCoolOffPeriod());
        // The buffer is only created here; init starts it before the agent thread begins sending
        // packets into it.
        if (config.isMixerOutBufferEnabled()) {
            initOutBuffer();
        }
        setPriority(Settings.MIXER_THREAD_PRIORITY.getValue().intValue());

        // MCU audio off gives a helper that does nothing; MCU audio on gives a worker-based helper
        // when multithreaded delivery is set and a simple one otherwise, both fed with the MCU
        // video flag, the local server, the stream and the audio payload type.
        if (config.isMixerMcuAudio()) {
            if (config.isMixerMcuMultithreadedDelivery()) {
                mcuHelper = new WorkerMixerHelper(this, config.isMixerMcuVideo(), local, stream, payloadType);
            } else {
                mcuHelper = new SimpleMixerHelper(this, config.isMixerMcuVideo(), local, stream, payloadType);
            }
        } else {
            mcuHelper = new NoopMixerHelper();
        }
    }

    private static MixerConfig createConfig(MixerAgentFilter filter) {
        return new MixerConfig(filter);
    }

    /**
     * Acts only in state NEW and returns silently otherwise, so repeated calls are harmless; a
     * failed transition shuts the agent down and rethrows, which init wraps in AgentInitException.
     */
    public void connect() throws Exception {
        if (!AgentState.NEW.equals(agentState)) {
            //already connected
            return;
        }

        try {
            log.info("Connect to " + this.uri.toASCIIString());
            transitionTo(AgentState.CONNECTED);
        } catch (Exception e) {
            shutdown();
            throw e;
        }

    }

    /**
     * Builds a report of this agent: identity, state, the per-session statuses from the Mixer and
     * every setting of the current config. Each value is read through getConfig, so a config
     * replaced by setConfig is what gets reported.
     */
    public AgentFilter toFilter() {
        MixerAgentFilter filter = new MixerAgentFilter();

        filter.setLocalMediaSessionId(stream.getMediaSessionId());
        filter.setLocalStreamName(stream.getName());
        filter.setUri(this.uri.toASCIIString());
        filter.setStatus(agentState.toString());
        filter.setMediaSessions(mixer.getSessionStatuses());
        filter.setAudioMixerOutputCodec(getConfig().getAudioMixerOutputCodec());
        filter.setAudioMixerOutputSampleRate(getConfig().getAudioMixerOutputSampleRate());
        filter.setAudioMixerMaxDelay(getConfig().getAudioMixerMaxDelay());
        filter.setMixerAppName(getConfig().getMixerAppName());
        filter.setMixerActivityTimerCoolOffPeriod(getConfig().getMixerActivityTimerCoolOffPeriod());
        filter.setMixerActivityTimerTimeout(getConfig().getMixerActivityTimerTimeout());
        filter.setMixerAudioOnlyHeight(getConfig().getMixerAudioOnlyHeight());
        filter.setMixerAudioOnlyWidth(getConfig().getMixerAudioOnlyWidth());
        filter.setMixerAudioOpusFloatCoding(getConfig().isMixerAudioOpusFloatCoding());
        filter.setMixerLayoutClass(getConfig().getMixerLayoutClass());
        filter.setMixerAudioSilenceThreshold(getConfig().getMixerAudioSilenceThreshold());
        filter.setMixerAudioThreads(getConfig().getMixerAudioThreads());
        filter.setMixerAutoScaleDesktop(getConfig().isMixerAutoScaleDesktop());
        filter.setMixerDebugMode(getConfig().isMixerDebugMode());
        filter.setMixerDesktopAlign(getConfig().getMixerDesktopAlign());
        filter.setMixerFontSize(getConfig().getMixerFontSize());
        filter.setMixerFontSizeAudioOnly(getConfig().getMixerFontSizeAudioOnly());
        filter.setMixerIdleTimeout(getConfig().getMixerIdleTimeout());
        filter.setMixerInBufferingMs(getConfig().getMixerInBufferingMs());
        filter.setMixerIncomingTimeRateLowerThreshold(getConfig().getMixerIncomingTimeRateLowerThreshold());
        filter.setMixerIncomingTimeRateUpperThreshold(getConfig().getMixerIncomingTimeRateUpperThreshold());
        filter.setMixerMcuAudio(getConfig().isMixerMcuAudio());
        filter.setMixerMcuVideo(getConfig().isMixerMcuVideo());
        filter.setMixerMcuMultithreadedMix(getConfig().isMixerMcuMultithreadedMix());
        filter.setMixerMcuMultithreadedDelivery(getConfig().isMixerMcuMultithreadedDelivery());
        filter.setMixerOutBufferEnabled(getConfig().isMixerOutBufferEnabled());
        filter.setMixerOutBufferInitialSize(getConfig().getMixerOutBufferInitialSize());
        filter.setMixerOutBufferStartSize(getConfig().getMixerOutBufferStartSize());
        filter.setMixerOutBufferPollingTime(getConfig().getMixerOutBufferPollingTime());
        filter.setMixerOutBufferMaxBufferingsAllowed(getConfig().getMixerOutBufferMaxBufferingsAllowed());
        filter.setMixerShowSeparateAudioFrame(getConfig().isMixerShowSeparateAudioFrame());
        filter.setMixerTextColour(getConfig().getMixerTextColour());
        filter.setMixerTextBulkWriteWithBuffer(getConfig().isMixerTextBulkWriteWithBuffer());
        filter.setMixerTextBulkWrite(getConfig().isMixerTextBulkWrite());
        filter.setMixerTextBackgroundOpacity(getConfig().getMixerTextBackgroundOpacity());
        filter.setMixerTextBackgroundColour(getConfig().getMixerTextBackgroundColour());
        filter.setMixerTextPaddingLeft(getConfig().getMixerTextPaddingLeft());
        filter.setMixerTextPaddingRight(getConfig().getMixerTextPaddingRight());
        filter.setMixerTextPaddingTop(getConfig().getMixerTextPaddingTop());
        filter.setMixerTextPaddingBottom(getConfig().getMixerTextPaddingBottom());
        filter.setMixerVoiceActivitySwitchDelay(getConfig().getMixerVoiceActivitySwitchDelay());
        filter.setMixerVoiceActivityFrameThickness(getConfig().getMixerVoiceActivityFrameThickness());
        filter.setMixerVoiceActivityColour(getConfig().getMixerVoiceActivityColour());
        filter.setMixerVideoThreads(getConfig().getMixerVideoThreads());
        filter.setMixerVoiceActivity(getConfig().isMixerVoiceActivity());
        filter.setMixerVideoStableFpsThreshold(getConfig().getMixerVideoStableFpsThreshold());
        filter.setMixerVideoQuality(getConfig().getMixerVideoQuality());
        filter.setMixerVideoProfileLevel(getConfig().getMixerVideoProfileLevel());
        filter.setMixerVideoLayoutDesktopKeyWord(getConfig().getMixerVideoLayoutDesktopKeyWord());
        filter.setMixerVideoHeight(getConfig().getMixerVideoHeight());
        filter.setMixerVideoWidth(getConfig().getMixerVideoWidth());
        filter.setMixerVideoGridLayoutPadding(getConfig().getMixerVideoGridLayoutPadding());
        filter.setMixerVideoFps(getConfig().getMixerVideoFps());
        filter.setMixerVideoGridLayoutMiddlePadding(getConfig().getMixerVideoGridLayoutMiddlePadding());
        filter.setMixerVideoDesktopLayoutPadding(getConfig().getMixerVideoDesktopLayoutPadding());
        filter.setMixerVideoDesktopLayoutInlinePadding(getConfig().getMixerVideoDesktopLayoutInlinePadding());
        filter.setMixerVideoBufferLength(getConfig().getMixerVideoBufferLength());
        filter.setMixerVideoBitrateKbps(getConfig().getMixerVideoBitrateKbps());
        filter.setMixerUseSdpState(getConfig().isMixerUseSdpState());
        filter.setMixerThreadTimeoutMs(getConfig().getMixerThreadTimeoutMs());
        filter.setMixerTextDisplayRoom(getConfig().isMixerTextDisplayRoom());
        filter.setMixerTextCutTop(getConfig().getMixerTextCutTop());
        filter.setMixerPruneStreams(getConfig().isMixerPruneStreams());
        filter.setMixerDisplayStreamName(getConfig().isMixerDisplayStreamName());
        filter.setMixerTextAutoscale(getConfig().isMixerTextAutoscale());
        filter.setBackground(getConfig().getBackground());
        filter.setHasAudio(getConfig().isHasAudio());
        filter.setHasVideo(getConfig().isHasVideo());
        filter.setRecord(getConfig().isRecord());
        filter.setWatermark(getConfig().getWatermark());
        filter.setMixerRealtime(getConfig().isMixerRealtime());
        filter.setMixerTextFont(getConfig().getMixerTextFont());
        filter.setMixerMinimalFontSize(getConfig().getMixerMinimalFontSize());
        filter.setMixerVoiceActivityFramePositionInner(getConfig().isMixerVoiceActivityFramePositionInner());
        filter.setMixerType(getConfig().getMixerType());
        filter.setMixerTextOutsideFramePadding(getConfig().getMixerTextOutsideFramePadding());
        filter.setMixerTextOutsideFrame(getConfig().getMixerTextOutsideFrame());
        filter.setMixerVideoDesktopFullscreen(getConfig().isMixerVideoDesktopFullscreen());

        return filter;
    }

    @Override
    public AgentRole getRole() {
        return role;
    }

    @Override
    public AgentState getAgentState() {
        return agentState;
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

    /**
     * Main loop of the agent thread. Each pass sleeps mixerThreadTimeoutMs, so a setting of 40 ms
     * yields at most about 25 passes a second, fewer when mixing takes time.
     */
    @Override
    public void run() {
        // Reset on each start, so a restarted thread publishes again; the subscriber timeout is
        // measured from this moment.
        published = false;
        lastSubscribersCheck = System.currentTimeMillis();
        long start = 0;
        try {
            while (!stopped) {
                try {
                    Thread.sleep(config.getMixerThreadTimeoutMs());
                } catch (InterruptedException e1) {
                    log.error("Thread interrupted");
                    shutdown();
                    continue;
                }
                // The first pass in CONNECTED publishes; a pass in NEW does nothing more; any
                // state other than NEW reaches the mixing step below.
                if (agentState.equals(AgentState.CONNECTED) && !published) {
                    startPublishing();
                } else if (agentState.equals(AgentState.NEW)) {
                    continue;
                }
                if (log.isDebugEnabled()) {
                    log.debug("Mix streams " + streamNames.size());
                    start = System.nanoTime();
                }
                // MCU audio mode mixes per named stream and hands the results to the helper;
                // otherwise one mixed packet list is delivered to this agent's stream.
                if (config.isMixerMcuAudio()) {
                    mixAndSend();
                } else {
                    deliverAudioVideoPackets();
                }
                if (log.isDebugEnabled()) {
                    log.debug("Mix iteration took " + (System.nanoTime() - start));
                }
                // The base class decides whether subscribers have been missing for too long; if so
                // the agent shuts down and the loop ends at once.
                if (checkSubscribersTimeout(System.currentTimeMillis())) {
                    shutdown();
                    break;
                }
            }
        } catch (Throwable e) {
            log.error("Mixer closed due to error", e);
        }
    }

    /**
     * Synchronized with the flag check so that addStream and the run loop cannot both publish.
     */
    private synchronized void startPublishing() {
        if (!published) {
            stream.setSdp(mixer.getSdp());
            // A SUBSCRIBER agent publishes the mixed stream into the local server; any other role
            // plays it.
            if (AgentRole.SUBSCRIBER.equals(getRole())) {
                stream.setPublished(true);
                local.publishStream(this, stream);
            } else {
                stream.setPublished(false);
                local.playStream(this, stream);
            }
            // Sends one RTCP sender report per medium with both NTP words zero and RTP timestamp 1
            // for audio and 2 for video.
            playRtcpAudio(0, 0, 1l, stream);
            playRtcpVideo(0, 0, 2l, stream);
            published = true;
        }
    }

    /**
     * Non-MCU path: a null list from the Mixer means nothing to send this pass. Packets go to the
     * out buffer when it exists and straight to the local server otherwise.
     */
    private void deliverAudioVideoPackets() {
        List<RtpPacket> packets = mixer.mix();
        if (packets != null) {
            for (RtpPacket packet : packets) {
                if (packet.getPayloadType() == payloadType) {
                    if (outBuffer != null) {
                        outBuffer.offerAudioPacket(packet);
                    } else {
                        local.playAudioRtpPacket(this, stream, fakeAddress, packet);
                    }
                } else {
                    if (outBuffer != null) {
                        outBuffer.offerVideoPacket(packet);
                    } else {
                        local.playVideoRtpPacket(this, stream, fakeAddress, packet);
                    }
                }
            }
        }
    }

    /**
     * MCU path: nothing is mixed until the Mixer says it is ready. The result maps a stream name
     * to its packets; the entry under "ROOT" is this agent's own output, and the whole map, ROOT
     * included, goes to the helper.
     */
    private void mixAndSend() {
        if (!mixer.isReadyForMix()) {
            if (log.isDebugEnabled()) {
                log.debug("Not ready for mix");
            }
            return;
        }
        Map<String, List<RtpPacket>> mix = mixer.mix(mcuHelper.getStreamNames());
        long startTime = 0;
        if (log.isDebugEnabled()) {
            startTime = System.nanoTime();
        }
        if (!mix.isEmpty()) {
            playRootMix(mix.get("ROOT"), stream);

            if (log.isDebugEnabled()) {
                log.debug("Mix root mix send took " + (System.nanoTime() - startTime));
                startTime = System.nanoTime();
            }
            mcuHelper.sendRtpPacketsToStreams(mix);
            if (log.isDebugEnabled()) {
                log.debug("Mix mcu mix send took " + (System.nanoTime() - startTime));
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("EMPTY MIX");
            }
        }
    }

    /**
     * Plays the ROOT mix to the given stream; a null list means the mix had no ROOT entry. Unlike
     * deliverAudioVideoPackets, this path never goes through outBuffer.
     */
    private void playRootMix(List<RtpPacket> root, Stream stream) {
        if (root == null) {
            return;
        }
        for (RtpPacket packet : root) {
            if (packet.getPayloadType() == payloadType) {
                local.playAudioRtpPacket(this, stream, fakeAddress, packet);
            } else {
                // With MCU video on, a clone of each video packet is played here rather than the
                // object kept in the mix map that the helper also receives.
                if (config.isMixerMcuVideo()) {
                    local.playVideoRtpPacket(this, stream, fakeAddress, packet.clone());
                } else {
                    local.playVideoRtpPacket(this, stream, fakeAddress, packet);
                }
            }
        }
    }

    /**
     * msw and lsw are the two halves of the NTP timestamp carried in an RTCP sender report, and
     * rtpts is its RTP timestamp.
     */
    private void playRtcpAudio(long msw, long lsw, long rtpts, Stream stream) {
        local.playRtcpAudio(this, stream, fakeAddress, createSenderReport(msw, lsw, rtpts));
    }

    private void playRtcpVideo(long msw, long lsw, long rtpts, Stream stream) {
        local.playRtcpVideo(this, stream, fakeAddress, createSenderReport(msw, lsw, rtpts));
    }

    /**
     * Can be reached more than once: from the run loop, the idle listener and the FAILED
     * transition. The order is base shutdown, stop flag, mixer close, buffer stop, removal of each
     * stream, STOPPED transition, then helper shutdown.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        stopped = true;
        mixer.close();
        if (outBuffer != null) {
            outBuffer.stopBuffer();
        }
        // A stream whose published session is already gone throws StreamNotFoundException, which
        // is only logged so that the remaining streams are still removed.
        for (String streamName : streamNames) {
            try {
                removeStream(streamName);
            } catch (StreamNotFoundException e) {
                log.info("{}", e);
            }
        }
        try {
            transitionTo(AgentState.STOPPED);
        } catch (AgentException exception) {
            log.error("Failed to shutdown ", exception);
        }
        try {
            mcuHelper.stopAll();
        } catch (Exception e) {
            log.error("Failed to shutdown helper", e);
        }
    }

    /**
     * A null filter matches every agent and a filter of another type matches none. Otherwise an
     * equal URI is enough on its own; without one, each of status (compared ignoring case to
     * agentState.toString()), URI and local stream name must be null or equal. For example, a
     * filter holding only local stream name "x" matches the agent whose stream is named "x".
     */
    @Override
    public boolean matchesByFilter(IAgentFilter agentFilter) {
        if (agentFilter == null) {
            return true;
        }
        if (!(agentFilter instanceof AgentFilter)) {
            return false;
        }
        AgentFilter filter = (AgentFilter) agentFilter;
        return (filter.getUri() != null && filter.getUri().equals(this.uri.toASCIIString()))
                || ((filter.getStatus() == null || filter.getStatus().equalsIgnoreCase(this.agentState.toString()))
                && (filter.getUri() == null || filter.getUri().equals(this.uri.toASCIIString()))
                && (filter.getLocalStreamName() == null || filter.getLocalStreamName().equals(this.stream.getName())));
    }

    @Override
    public boolean matchesByUri(String uri) {
        // Compares ignoring case against this agent's own URI.
        return uri.equalsIgnoreCase(this.getUri().toASCIIString());
    }

    /**
     * Handles commands sent by the local server. setRemoteSDP only logs params[1]. For both status
     * commands the helper is asked first, and a true reply means it has handled the event, so the
     * agent state stays unchanged.
     */
    @Override
    public void call(String command, Object... params) {
        log.debug("Received command " + command);
        if (command.equals("setRemoteSDP")) {
            String sdp = params[1].toString();
            log.info("Sdp from media engine " + sdp);
        } else if ("notifyPublishError".equals(command)) {
            if (mcuHelper.onStreamStatus(command, StreamStatus.FAILED)) {
                return;
            }
            try {
                transitionTo(AgentState.FAILED);
            } catch (AgentException exception) {
                log.error("Failed ", exception);
            }
        } else if ("notifyStreamStatusEvent".equals(command)) {
            Stream stream = AmfConverter.toStream((TransferObject) params[0]);
            if (mcuHelper.onStreamStatus(command, stream.getStatus())) {
                return;
            }
            // A FAILED status fails the whole agent; PUBLISHING marks the stream ready to play;
            // any other status is ignored.
            if (StreamStatus.FAILED.equals(stream.getStatus())) {
                log.error("Stream local failed");
                try {
                    transitionTo(AgentState.FAILED);
                } catch (AgentException exception) {
                    log.error("Failed ", exception);
                }
            } else if (StreamStatus.PUBLISHING.equals(stream.getStatus())) {
                try {
                    applyState(AgentState.PROCESSED_LOCAL, stream.getName());
                } catch (AgentException | IllegalArgumentException e) {
                    log.error("Failed ", e);
                }
            }
        }

    }

    /**
     * This callback and the client stubs below do nothing or return null.
     */
    @Override
    public void binaryCall(byte[] bytes) {

    }

    @Override
    public String getClientIp() {
        return null;
    }

    @Override
    public void disconnect(int i, String s) {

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
    public void setPageUrl(String s) {

    }

    @Override
    public void play() {
        //do nothing
    }

    /**
     * State change that is not tied to one stream.
     */
    private void transitionTo(AgentState state) throws AgentException {
        applyState(state, null);
    }

    /**
     * Runs under stateLock; each case throws, returns early without changing the state, or falls
     * through to setAgentState, which sets the new state only after the case's side effects have
     * run.
     */
    private void applyState(AgentState state, String streamName) throws AgentException {
        synchronized (stateLock) {
            switch (state) {
                // Allowed only from NEW. Marks the stream as a WebRTC mixer with a fresh random
                // session id and registers a connection with the local server.
                case CONNECTED:
                    if (!AgentState.NEW.equals(agentState)) {
                        throw new AgentException("Transition from " + agentState + " to " + AgentState.CONNECTED);
                    }
                    stream.setMediaProvider("WebRTC");
                    stream.setMediaType("mixer");
                    stream.setMediaSessionId(UUID.randomUUID().toString());
                    // A record flag already true on the stream is kept; otherwise the config
                    // decides.
                    if (!stream.getRecord()) {
                        stream.setRecord(config.isRecord());
                    }
                    Connection connection = new Connection();
                    connection.setMediaProviders(Lists.newArrayList("WebRTC"));
                    connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
                    injectRestContext(connection);
                    local.connection(this, connection);
                    break;
                case PROCESSED_LOCAL:
                // Both cases notify readiness for the named stream; from transitionTo the name is
                // null.
                case PROCESSED_REMOTE:
                    notifyReadyToPlay(streamName);
                    break;
                // Trace: from CONNECTED, FAILED disconnects, removes the agent from storage,
                // reports the failure and calls shutdown, whose STOPPED transition re-enters this
                // lock (intrinsic locks are reentrant), disconnects again and sets STOPPED; back
                // here the state is then set to FAILED. An agent already STOPPED stays STOPPED.
                case FAILED:
                    if (agentState.equals(AgentState.STOPPED)) {
                        return;
                    }
                    local.disconnect(this, "");
                    storage.removeAgent(this);
                    notifyPlayFailed("Stream failed");
                    shutdown();
                    break;
                case STOPPED:
                    // A FAILED agent stays FAILED, so a later shutdown does not overwrite the
                    // failure.
                    if (agentState.equals(AgentState.FAILED)) {
                        return;
                    }
                    local.disconnect(this, "");
                    break;
                // NEW and any other unlisted state cannot be entered this way.
                default:
                    throw new AgentException("Failed to transition to state " + state);
            }
            setAgentState(state);
        }
    }

    public String getSdp() {
        return mixer.getSdp();
    }

    /**
     * Returns the Mixer's audio SDP.
     */
    public String getRemoteSdp() {
        return mixer.getAudioSdp();
    }

    /**
     * Only writer of agentState; every caller goes through applyState under stateLock.
     */
    private void setAgentState(AgentState state) {
        this.agentState = state;
        log.info("Agent " + getClientId() + " changed state to " + this.agentState);
    }

    /**
     * Order matters: the base is initialised first, then the agent connects, then the buffer
     * starts so that it is running before the thread starts offering packets to it. Any failure is
     * wrapped in AgentInitException.
     */
    @Override
    public void init(IStreamProfile profile) throws AgentInitException {
        super.init(profile);
        try {
            connect();
            if (outBuffer != null) {
                outBuffer.startBuffer();
            }
            start();
        } catch (Exception e) {
            throw new AgentInitException(e);
        }
    }

    /**
     * Only a stream with a published session can be mixed; otherwise StreamNotFoundException is
     * thrown and nothing changes. The session is added to the Mixer, the Mixer is attached to the
     * session's client for each requested medium, the name is recorded, the mix is published if it
     * is not yet, and the helper starts a per-stream output.
     */
    public synchronized void addStream(String streamName, boolean audio, boolean video) throws StreamNotFoundException {
        MediaSession session = SessionManager.getInstance().findPublishedByStreamName(streamName);
        if (session != null) {
            log.info("Found session with stream name " + streamName + ", adding to mix");
            MediaClient mediaClient = session.getMediaClient();
            String label = session.getStream().getNamedParameter("label");
            mixer.addMediaSession(session.getId(), streamName, label, audio, video);
            if (audio) {
                mediaClient.addAudioMixer(mixer);
            }
            if (video) {
                mediaClient.addVideoMixer(mixer);
            }
            // The list keeps duplicates, so adding a name twice stores it twice, and one
            // removeSession deletes only one occurrence.
            streamNames.add(streamName);
            if (!published) {
                startPublishing();
            }
            mcuHelper.startStream(streamName);

            // Every failure or close event of the session detaches it from the mix through
            // removeSession, which is synchronized, so these callbacks are serialised with
            // addStream and removeStream.
            session.addSessionEventListener(new SessionListener() {

                @Override
                public void onSessionCreationProblem(String id) throws SoftphoneCallException {
                    removeSession(session);
                }

                @Override
                public void onNoRtpActivity(String id) throws SoftphoneCallException {
                    removeSession(session);
                }

                @Override
                public void onProxyClosed() {
                    removeSession(session);
                }

                @Override
                public void onIceFailed(String id) {
                    removeSession(session);
                }

                @Override
                public void onDtlsAlert(short alertNum, short alertLevel, String alertType, Throwable throwable) {
                    removeSession(session);
                }

                @Override
                public void onWrongFingerprint(String fpg1, String fpg2) {
                    removeSession(session);
                }

                @Override
                public void onVideoFormat(MediaSession session, VideoFormat format) {

                }

                @Override
                public void onSessionEstablished(MediaSession session) {
                    // On establishment the Mixer is attached for both audio and video, whatever
                    // flags were passed to addStream.
                    mediaClient.addAudioMixer(mixer);
                    mediaClient.addVideoMixer(mixer);
                }

                @Override
                public void onFFWriterError(Exception e, boolean video) {
                    removeSession(session);
                }

                @Override
                public void onSessionShutdown(MediaSession session) {
                    removeSession(session);
                }
            });
        } else {
            throw new StreamNotFoundException("Stream not found");
        }
    }

    /**
     * Looks up the published session by name each time; a session that has ended is no longer
     * found and the call throws.
     */
    public synchronized void removeStream(String streamName) throws StreamNotFoundException {
        MediaSession session = SessionManager.getInstance().findPublishedByStreamName(streamName);
        if (session != null) {
            removeSession(session);
        } else {
            throw new StreamNotFoundException("Stream not found");
        }
    }

    private boolean containsAllStreams(Collection<String> names) {
        return streamNames.containsAll(names);
    }

    /**
     * String.matches tests the whole name, so "room1-.*" matches "room1-alice" but not
     * "x-room1-alice". No match throws; otherwise every matching stream is updated.
     */
    public synchronized void setStreamVolume(String streamRegex, Integer percent, Boolean muted) throws StreamNotFoundException {
        List<String> names = streamNames.stream().filter(s -> s.matches(streamRegex)).collect(Collectors.toList());
        if (names.isEmpty()) {
            log.warn("No streams found for pattern {}", streamRegex);
            throw new StreamNotFoundException("Streams not found");
        } else {
            setStreamsVolume(names, percent, muted);
        }
    }

    /**
     * All or nothing: every name must be in the mix before any volume changes. The parameter
     * shadows the field, but containsAllStreams reads the field, so the check is against the
     * streams being mixed.
     */
    public synchronized void setStreamsVolume(List<String> streamNames, Integer percent, Boolean muted) throws StreamNotFoundException {
        if (!containsAllStreams(streamNames)) {
            throw new StreamNotFoundException("Requested streams not in mixer");
        }
        for (String streamName : streamNames) {
            mixer.updateStream(streamName, percent, muted);
        }
    }

    /**
     * Detaches the Mixer from the session's client for both audio and video, removes the session
     * from the Mixer by id and name, drops one occurrence of the name and stops the helper's
     * output for it.
     */
    public synchronized void removeSession(MediaSession session) {
        log.info("Found session with stream name " + session.getStream().getName() + ", removing from mix");
        log.info("{}", session);
        MediaClient mediaClient = session.getMediaClient();
        log.info("Client subscribers count " + mediaClient.getSubscribersCount());
        log.info("{}", mediaClient.getWCSClient().getClientConfig());
        mediaClient.removeAudioMixer(mixer);
        mediaClient.removeVideoMixer(mixer);
        mixer.removeMediaSession(session.getId(), session.getStream().getName());
        streamNames.remove(session.getStream().getName());
        mcuHelper.stopStream(session.getStream().getName());
    }

    /**
     * Builds the adaptive out buffer from four config values, with this agent as the client that
     * emitted packets are played for.
     */
    private void initOutBuffer() {
        log.info("Init mixer out buffer");
        long startSize = config.getMixerOutBufferStartSize();
        long initialSize = config.getMixerOutBufferInitialSize();
        long pollingTime = config.getMixerOutBufferPollingTime();
        int maxBufferingsAllowed = config.getMixerOutBufferMaxBufferingsAllowed();
        outBuffer = new MixerOutBuffer(this, startSize, initialSize, pollingTime, maxBufferingsAllowed);
    }

    /**
     * Wraps an adaptive buffer keyed by RTP timestamp: packets go in through the offer methods,
     * and the buffer's listener plays each released packet to the local server for this agent's
     * stream.
     */
    private class MixerOutBuffer {
        private IClient client;
        private final MediaBuffer<RtpPacket, RtpPacket> buffer;

        MixerOutBuffer(IClient client, long startSize, long initialSize, long pollingTime, int maxBufferingsAllowed) {
            this.client = client;
            this.buffer = new AdaptiveBuffer<>(startSize, initialSize, pollingTime, maxBufferingsAllowed);
            this.buffer.setListener(new BufferListener<RtpPacket, RtpPacket>() {
                @Override
                public void onAudio(long rtpTs, RtpPacket audio) {
                    local.playAudioRtpPacket(client, stream, fakeAddress, audio);
                }

                @Override
                public void onVideo(long rtpTs, RtpPacket video) {
                    local.playVideoRtpPacket(client, stream, fakeAddress, video);
                }
            });
        }

        public void offerAudioPacket(RtpPacket packet) {
            buffer.putAudio(packet.getTimestamp(), packet);
        }

        public void offerVideoPacket(RtpPacket packet) {
            buffer.putVideo(packet.getTimestamp(), packet);
        }

        public void stopBuffer() {
            buffer.stop();
        }

        public void startBuffer() {
            buffer.start();
        }
    }

    /**
     * Read-only view of the live list, so it shows later additions and removals.
     */
    public List<String> getStreamNames() {
        return Collections.unmodifiableList(streamNames);
    }

    public synchronized boolean hasStream(String streamName) {
        return streamNames.contains(streamName);
    }

    public MixerConfig getConfig() {
        return config;
    }

    /**
     * Replaces the config read by the run loop, the idle listener and toFilter; the Mixer and the
     * helper keep the values they were built with.
     */
    public void setConfig(MixerConfig config) {
        this.config = config;
    }
}
