package com.norvanix.ice;

import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.BindException;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.HostCandidate;
import org.ice4j.ice.IceProcessingState;
import org.ice4j.ice.KeepAliveStrategy;
import org.ice4j.ice.harvest.NorvanixHostCandidateHarvester;
import org.jitsi.utils.logging2.LoggerImpl;
import org.slf4j.Logger;

/**
 * Custom STUN agent which creates host candidates on predefined ports
 *
 */
public class IceAgent extends Agent {

    //клиент, для доступа к параметрам клиента
    protected MediaClient mediaClient;

    /**
     * The streams of this agent. The served ice4j keeps its own map private, so the agent keeps the
     * streams it creates here and answers getStream / getStreams from it.
     */
    private final Map<String, org.ice4j.ice.IceMediaStream> mediaStreams = new LinkedHashMap<>();
    /** The processing state and its listeners, kept here because ice4j's setState is private. */
    private volatile IceProcessingState state = IceProcessingState.WAITING;
    /** Made on first use: ice4j's constructor adds a listener before this class's fields are set. */
    private List<PropertyChangeListener> stateListeners;

    // Log
    private static final String LOGGER_NAME = "_com.norvanix.ice.IceAgent";//параметры логирования
    /**
     * Taken from the media client in the constructor, so log lines go through that client's
     * logger.
     */
    private Logger log; // логгер

    /**
     * @param iceUFragPrefix     value to use as the prefix for generating local ICE ufrag
     */
    public IceAgent(String iceUFragPrefix, MediaClient mediaClient) {
        // The superclass generates the local ufrag here. It has to exist before the agent is
        // registered in IceAgentStat below, because statistics are keyed by it.
        super(iceUFragPrefix, new LoggerImpl(IceAgent.class.getName()));
        this.mediaClient = mediaClient;
        // logger params
        log = this.mediaClient.getWCSClient().getLogger(LOGGER_NAME);
        log.info("Create custom STUN agent: " + getLocalUfrag());
        IceAgentStat.getInstance().createAgent(this);
    }

    /**
     * Creates an instance of {@link IceMediaStream} and associates it
     * with the specified <tt>name</tt> in this <tt>Agent</tt>.
     *
     * @param name the name that we'd like to give to the
     *                   {@link org.ice4j.ice.IceMediaStream} that we will create.
     * @return {@link org.ice4j.ice.IceMediaStream}
     */
    @Override
    public org.ice4j.ice.IceMediaStream createMediaStream(String name) {
        log.info("Create custom STUN media stream: " + name);
        IceMediaStream stream = new IceMediaStream(this, name);
        // Replaces any stream already stored under the same name. The stream is also registered in
        // statistics, whose stream list then shows the name twice.
        synchronized (mediaStreams) {
            mediaStreams.put(name, stream);
        }

        IceAgentStat.getInstance().createStream(this, name);

        return stream;
    }

    /**
     * Switches the state of this agent. and logs the change.
     *
     * @param newState the state to change this <tt>Agent</tt> to.
     */
    public boolean setState(IceProcessingState newState) {
        log.info("Change agent state to: " + newState.name());

        // The statistics are updated before the state changes, so they show the requested state
        // even when it is the current one.
        IceAgentStat.getInstance().setState(this, newState);
        IceProcessingState oldState = state;
        if (oldState == newState) {
            return false;
        }
        state = newState;
        PropertyChangeEvent event = new PropertyChangeEvent(this, PROPERTY_ICE_PROCESSING_STATE, oldState, newState);
        for (PropertyChangeListener listener : stateListeners()) {
            listener.propertyChange(event);
        }
        return true;
    }

    @Override
    public IceProcessingState getState() {
        return state;
    }

    @Override
    public void addStateChangeListener(PropertyChangeListener listener) {
        stateListeners().add(listener);
    }

    private synchronized List<PropertyChangeListener> stateListeners() {
        if (stateListeners == null) {
            stateListeners = new CopyOnWriteArrayList<>();
        }
        return stateListeners;
    }

    @Override
    public void removeStateChangeListener(PropertyChangeListener listener) {
        stateListeners().remove(listener);
    }

    @Override
    public org.ice4j.ice.IceMediaStream getStream(String name) {
        synchronized (mediaStreams) {
            return mediaStreams.get(name);
        }
    }

    @Override
    public List<org.ice4j.ice.IceMediaStream> getStreams() {
        synchronized (mediaStreams) {
            return new ArrayList<>(mediaStreams.values());
        }
    }

    /**
     * Не собирает кандидатов, только выбирает кандидата по умолчанию
     */
    protected void gatherCandidates(Component component, int port, int rangeMin, int rangeMax) {
        if (log.isDebugEnabled()) {
            log.debug("Start network socket with port: " + port + " " + component.getParentStream().getName());
        }
        // Select default candidate
        component.selectDefaultCandidate();
    }

    /**
     * Creates a new <tt>Component</tt> with its STUN socket on the given port and adds host candidates to it.
     *
     * @param stream        the stream the component will belong to
     * @param proto         the transport protocol
     * @param preferredPort the port of the component
     * @param minPort       not used
     * @param maxPort       not used
     * @return the created <tt>Component</tt>
     * @throws IOException in case the IPv6 address cannot be resolved
     * @throws IllegalArgumentException
     */
    @Override
    public org.ice4j.ice.Component createComponent(org.ice4j.ice.IceMediaStream stream, Transport proto, int preferredPort, int minPort, int maxPort) throws BindException, IOException, IllegalArgumentException {

        if (log.isDebugEnabled()) {
            log.debug("Create network socket: " + NorvanixHostCandidateHarvester.getStunExternalAddress().getHostAddress() + ":" + preferredPort);
        }

        // Create component
        Component component = ((IceMediaStream) stream).createComponent(KeepAliveStrategy.ALL_SUCCEEDED, preferredPort, mediaClient, proto);

        HostCandidate hostCandidate =
                new HostCandidate(
                        new TransportAddress(NorvanixHostCandidateHarvester.getStunExternalAddress(), preferredPort, proto), component);

        if(proto.equals(Transport.TCP)) {
            // Local TCP candidates start as passive. Component.addRemoteCandidate may later switch
            // them to match the remote side.
            hostCandidate.setTcpType(CandidateTcpType.PASSIVE);
        }
        component.addLocalCandidate(hostCandidate);

        //add local IP interface candidate
        if(Settings.RTC_ICE_ADD_LOCAL_INTERFACE.getValue()
                && !NorvanixHostCandidateHarvester.getStunLocalAddress().equals(NorvanixHostCandidateHarvester.getStunExternalAddress())) {
            HostCandidate interfaceCandidate = new HostCandidate(
                    new TransportAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), preferredPort, proto), component);
            if(proto.equals(Transport.TCP)) {
                interfaceCandidate.setTcpType(CandidateTcpType.PASSIVE);
            }
            component.addLocalCandidate(interfaceCandidate);
        }

        // IPv6
        if (StunUtil.canUseIPV6()) {
            if (log.isDebugEnabled()) {
                log.debug("Add IPv6 candidate " + Settings.IP_V6.getValue());
            }
            String ipv6Address = Settings.IP_V6.getValue();
            HostCandidate ipv6HostCandidate =
                    new HostCandidate(
                            new TransportAddress(Inet6Address.getByName(ipv6Address), preferredPort, proto), component);
            if(proto.equals(Transport.TCP)) {
                ipv6HostCandidate.setTcpType(CandidateTcpType.PASSIVE);
            }
            component.addLocalCandidate(ipv6HostCandidate);
        }

        // IceAgentStat reads the first local candidate, so at least the external host candidate
        // has to be added before this call.
        IceAgentStat.getInstance().createComponent(this, stream, component);
        return component;
    }

    /**
     * Удаление из статистики и освобождение ресурсов
     */
    @Override
    public void free() {
        log.info("Release agent " + getLocalUfrag() + ", free all resources");
        // The agent is removed from statistics before the parent frees its resources.
        IceAgentStat.getInstance().setFree(this);
        super.free();
    }

    /**
     * Volatile because it is set and read from different threads. It is only ever set to true.
     */
    private volatile boolean complete = false;

    public boolean isComplete() {
        return complete;
    }

    /**
     * Marks the agent as complete
     */
    public void setComplete() {
        this.complete = true;
    }

    public void startIceKeepAlive() {
        // Does not start keep alive threads
    }
    
    @Override
    public void startConnectivityEstablishment() {
        // The state is set to RUNNING before the component sockets start. Streams are iterated
        // under the mediaStreams lock so the map cannot change during the loop.
        setState(IceProcessingState.RUNNING);
        synchronized (mediaStreams) {
            Iterator<org.ice4j.ice.IceMediaStream> iter = mediaStreams.values().iterator();
            while (iter.hasNext()) {
                org.ice4j.ice.IceMediaStream stream = iter.next();
                for (org.ice4j.ice.Component component : stream.getComponents()) {
                    log.info("Start component: " + component);
                    if (component instanceof Component) {
                        ((Component) component).start();
                    }
                }
            }
        }
    }

    /**
     * Returns false while any stream has no remote ufrag or while any of this package's components
     * is not ready. With no streams it returns true.
     */
    public boolean checkReady() {
        synchronized (mediaStreams) {
            Iterator<org.ice4j.ice.IceMediaStream> iter = mediaStreams.values().iterator();
            while (iter.hasNext()) {
                org.ice4j.ice.IceMediaStream stream = iter.next();
                if (stream.getRemoteUfrag() == null) {
                    return false;
                }
                for (org.ice4j.ice.Component component : stream.getComponents()) {
                    if (component instanceof Component) {
                        if (((Component) component).isReady() == false) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
