/*
 * Publishes the packets of a capture file as a local stream and plays them out through a
 * background thread. The constructor takes the file name from the URI's host and builds a
 * PcapStream from it. init moves the agent from NEW to CONNECTED, which registers a connection and
 * publishes the stream with the capture's SDP. play starts one serving thread whose callbacks
 * forward RTP and RTCP to the local side. Status commands arriving through call, and the thread's
 * end or failure callbacks, drive the state to PROCESSED_LOCAL, FAILED or STOPPED.
 * shutdownInternal interrupts the thread.
 */
package com.norvanix.server.remote.pcap;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.IAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.remote.AgentInitException;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentRole;
import com.norvanix.server.remote.AgentState;
import com.norvanix.server.remote.BaseAgent;
import com.norvanix.server.remote.webrtc.AgentException;
import com.norvanix.server.remote.pcap.config.PcapStreamConfigException;
import com.norvanix.util.AmfConverter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.UUID;

public class PcapAgent extends BaseAgent {

    /**
     * Built once in the constructor from the capture file; it supplies the SDP when the agent
     * connects and the serving thread when play runs.
     */
    private final PcapStream pcapStream;

    /**
     * Stays null until the first play creates it under stateLock; shutdownInternal checks for null
     * before interrupting it.
     */
    private Thread servingThread;

    /**
     * Starts at NEW and changes only through setState, which transitionToState calls after a move
     * succeeds.
     */
    private AgentState state = AgentState.NEW;

    public PcapAgent(AgentFilter agentFilter, AgentListener listener) throws PortAllocationException, IOException, URISyntaxException, PcapStreamConfigException {
        super(agentFilter, PcapAgents.getInstance());
        addListener(listener);

        // The URI host names the capture file under MEDIA_DIR, so the host 3010-3012-file.pcap
        // resolves through Config.getFullPath as MEDIA_DIR/3010-3012-file.pcap.
        String mediaFile = Config.getFullPath(Settings.MEDIA_DIR.getValue() + "/" + uri.getHost());
        this.pcapStream = new PcapStream(mediaFile);
        // The second value is the timeout multiplied by the cool-off period, so a timeout of 10
        // with a period of 3 gives 30.
        configureActivity(Settings.MIXER_ACTIVITY_TIMER_TIMEOUT.getValue().intValue(),
                Settings.MIXER_ACTIVITY_TIMER_TIMEOUT.getValue().intValue() * Settings.MIXER_ACTIVITY_TIMER_COOL_OFF_PERIOD.getValue().intValue());
    }

    @Override
    protected boolean doSessionRefresh() {
        return false;
    }

    @Override
    protected void shutdownInternal() {
        // play may never have run, so there may be no thread to interrupt.
        if (servingThread != null) {
            servingThread.interrupt();
        }
    }

    @Override
    public AgentRole getRole() {
        return AgentRole.SUBSCRIBER;
    }

    @Override
    public AgentState getAgentState() {
        return state;
    }

    /**
     * Runs only from NEW, so a repeated call changes nothing; if the move to CONNECTED fails, the
     * agent is shut down before the exception is rethrown to init.
     */
    private void startNegotiation() throws Exception {
        if (!AgentState.NEW.equals(state)) {
            return;
        }
        try {
            log.info("Connect to " + uri.toASCIIString());
            transitionToState(AgentState.CONNECTED);
        } catch (Exception e) {
            shutdown();
            throw e;
        }
    }

    /**
     * Checks the requested move and runs its side effects, then records newState last, so a side
     * effect that throws leaves the old state in place.
     */
    private void transitionToState(AgentState newState) throws AgentException {
        switch (newState) {
            case CONNECTED: {
                // CONNECTED is accepted only from NEW; any other starting state throws.
                if (!AgentState.NEW.equals(state)) {
                    throw new AgentException("Transition from " + state + " to " + AgentState.CONNECTED);
                }
                //tell everyone we are connected and ready to publish
                stream.setMediaProvider("WebRTC");
                stream.setMediaType("pcap");
                stream.setMediaSessionId(UUID.randomUUID().toString());
                stream.setRecord(false);
                stream.setCvoExtension(true);

                Connection localConnection = new Connection();
                localConnection.setMediaProviders(Lists.newArrayList("WebRTC"));
                localConnection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");

                // The connection is registered before the stream is published, and the stream
                // carries the capture's SDP and the published flag when publishStream runs.
                local.connection(this, localConnection);
                stream.setSdp(pcapStream.getSdp());
                stream.setPublished(true);

                local.publishStream(this, stream);
                break;
            }
            case PROCESSED_LOCAL:
            // Both processed states only tell listeners that playback can begin.
            case PROCESSED_REMOTE: {
                notifyReadyToPlay();
                break;
            }
            case FAILED: {
                // A failure reported after STOPPED is ignored: there is no disconnect and no
                // notification, and the state stays STOPPED.
                if (!state.equals(AgentState.STOPPED)) {
                    local.disconnect(this, "");
                    notifyPlayFailed("Stream failed");
                    break;
                }
                // already stopped: keep the current state
                return;
            }
            case STOPPED: {
                //tell owner we are done playing file
                if (!state.equals(AgentState.FAILED)) {
                    // Skipped after FAILED because the FAILED branch has already disconnected.
                    local.disconnect(this, "");
                }
                break;
            }
            default:
                // Any target other than those above, NEW included, is rejected.
                throw new AgentException("Failed to transition to state " + newState);
        }
        setState(newState);
    }

    private void setState(AgentState state) {
        this.state = state;
        log.info("Agent " + getClientId() + " changed state to " + this.state);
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
    public void setPageUrl(String url) {
    }

    @Override
    public void play() {
        // Under stateLock only the first call creates and starts the serving thread; later calls
        // find it non-null and return without effect.
        synchronized (stateLock) {
            if (servingThread == null) {
                servingThread = pcapStream.createServingThread(new StreamHandler() {
                    @Override
                    public void onAudio(RtpPacket rtp) {
                        // Each packet callback passes its packet to the local side together with
                        // this agent, the stream and fakeAddress.
                        local.playAudioRtpPacket(PcapAgent.this, stream, fakeAddress, rtp);
                    }

                    @Override
                    public void onAudioRtcp(RtcpCompound rtcp) {
                        local.playRtcpAudio(PcapAgent.this, stream, fakeAddress, rtcp);
                    }

                    @Override
                    public void onVideo(RtpPacket rtp) {
                        local.playVideoRtpPacket(PcapAgent.this, stream, fakeAddress, rtp);
                    }

                    @Override
                    public void onVideoRtcp(RtcpCompound rtcp) {
                        local.playRtcpVideo(PcapAgent.this, stream, fakeAddress, rtcp);
                    }

                    @Override
                    public void onEOFReached() {
                        try {
                            // When the capture is exhausted, playback ends as STOPPED; an
                            // AgentException is logged because the callback cannot throw it.
                            transitionToState(AgentState.STOPPED);
                        } catch (AgentException e) {
                            log.error("Failed ", e);
                        }
                    }

                    @Override
                    public void onFailed(String reason) {
                        try {
                            // A serving failure moves to FAILED, which is ignored if the agent has
                            // already STOPPED.
                            transitionToState(AgentState.FAILED);
                        } catch (AgentException e) {
                            log.error("Failed ", e);
                        }
                    }
                });
                servingThread.start();
            }
        }
    }

    @Override
    public void init(IStreamProfile profile) throws AgentInitException {
        // Runs base init, then negotiation, then start(); any exception from the last two is
        // wrapped as AgentInitException.
        super.init(profile);

        try {
            //start everything as usual
            startNegotiation();
            start();
        } catch (Exception e) {
            throw new AgentInitException(e);
        }
    }

    @Override
    public boolean matchesByFilter(IAgentFilter filter) {
        return false;
    }

    @Override
    public boolean matchesByUri(String uri) {
        return false;
    }

    @Override
    public void call(String command, Object... args) {
        // Dispatches on the command name; unrecognised commands are only logged at debug level.
        log.debug("Received command " + command);

        if (command.equals("setRemoteSDP")) {
            // Only the second argument is read, and it is only logged, not applied.
            String sdp = args[1].toString();
            log.info("Sdp from media engine " + sdp);
        } else if ("notifyPublishError".equals(command)) {
            try {
                transitionToState(AgentState.FAILED);
            } catch (AgentException e) {
                log.error("Failed ", e);
            }
        } else if ("notifyStreamStatusEvent".equals(command)) {
            // The first argument must be a TransferObject; statuses other than FAILED and
            // PUBLISHING are ignored.
            Stream status = AmfConverter.toStream((TransferObject) args[0]);
            if (StreamStatus.FAILED.equals(status.getStatus())) {
                log.error("Stream local failed");
                try {
                    transitionToState(AgentState.FAILED);
                } catch (AgentException e) {
                    log.error("Failed ", e);
                }
            } else if (StreamStatus.PUBLISHING.equals(status.getStatus())) {
                try {
                    // PUBLISHING confirms the local publish, and the move to PROCESSED_LOCAL calls
                    // notifyReadyToPlay.
                    transitionToState(AgentState.PROCESSED_LOCAL);
                } catch (AgentException e) {
                    log.error("Failed ", e);
                }
            }
        }
    }

    @Override
    public void binaryCall(byte[] bytes) {

    }

    @Override
    public void disconnect(int code, String reason) {

    }

    public PcapStream getPcapStream() {
        return pcapStream;
    }
}
