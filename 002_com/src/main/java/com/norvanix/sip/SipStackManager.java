/*
 * Keeps one process-wide JAIN SIP stack and shares SIP providers among user agents that reach the
 * same outbound proxy URI. The static initializer reads the thread pool size, then builds the
 * stack and the single event dispatcher before any agent is added. addAgent and addAgentOnPort
 * either reuse the provider stored under the agent's proxy URI and raise its reference count, or
 * bind a new UDP and TCP provider on a port. removeAgent drops the agent from the dispatcher and,
 * once the count reaches zero, deletes the listening points, returns the port to the allocator and
 * deletes the provider. Both maps are changed only inside these synchronized methods, under the
 * class lock.
 */
package com.norvanix.sip;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.sip.NorvanixRouter;
import com.norvanix.sdk.softphone.SoftphoneFactory;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.port.PortAllocatorHolder;
import com.google.common.base.Strings;

import gov.nist.javax.sip.ProviderFields;
import gov.nist.javax.sip.SipProviderImpl;
import gov.nist.javax.sip.SipStackImpl;

import java.text.ParseException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TooManyListenersException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.SipProvider;
import javax.sip.TransportAlreadySupportedException;
import javax.sip.TransportNotSupportedException;
import javax.sip.address.URI;
import javax.sip.header.ContactHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipStackManager {
    /**
     * Read once at class load and passed to the stack as STACK_NAME.
     */
    public final static String stackName = Settings.USER_AGENT.getValue();
    /**
     * Provider shared by every agent whose proxy URI equals the key; entries are put and removed
     * together with those in refCountsByUri.
     */
    private static final Map<URI, SipProvider> providersByUri = new ConcurrentHashMap<URI, SipProvider>();
    /**
     * Number of agents using the provider under the same key; the provider is torn down when this
     * drops to zero.
     */
    private static final Map<URI, AtomicInteger> refCountsByUri = new ConcurrentHashMap<URI, AtomicInteger>();

    /**
     * Stays null when stack creation fails, and removeAgent then returns at once.
     */
    public static SipStackImpl sipStack = null;
    /**
     * One dispatcher is attached to every provider and routes incoming events to agents by contact
     * URI.
     */
    public static SipEventDispatcher sipListener;
    private static Logger log = LoggerFactory.getLogger("SipProviders");

    /**
     * Falls back to 1 when the setting is missing or not a number, because any exception from
     * reading or parsing it is caught.
     */
    private static int threadPoolSize = 1;

    static {
        try {
            String s = Settings.SIP_THREAD_POOL_SIZE.getValue();
            threadPoolSize = Integer.parseInt(s);
        } catch (Exception e) {
            threadPoolSize = 1;
        }

        // Runs after the pool size is known, since initStack writes it into the stack properties.
        initStack();
    }

    /**
     * A stack creation failure is only logged, leaving sipStack null, while the dispatcher is
     * still created.
     */
    private static void initStack() {
        log.info("SIP stack initializing...");

        String outboundProxy = Settings.OUTBOUND_PROXY.getValue();

        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", stackName);
        // The proxy is passed as host:port, with 5060 when no port is configured, so a proxy host
        // with an empty port setting becomes host:5060.
        if (!Strings.isNullOrEmpty(outboundProxy)) {
            String outboundPort = Settings.OUTBOUND_PORT.getValue();
            if(Strings.isNullOrEmpty(outboundPort)) {
                outboundPort = Integer.toString(5060);
            }
            properties.setProperty("javax.sip.OUTBOUND_PROXY", outboundProxy+":"+outboundPort);
        }
        // The stack loads the router by this class name.
        properties.setProperty("javax.sip.ROUTER_PATH", NorvanixRouter.class.getName());
        properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", threadPoolSize+"");
        properties.setProperty("gov.nist.javax.sip.LOG_MESSAGE_CONTENT", "true");

        if(Settings.SIP_USE_REENTRANT_LISTENER.getValue()){
            properties.setProperty("gov.nist.javax.sip.REENTRANT_LISTENER", "true");
        }

        boolean enableThreadAudit = Settings.ENABLE_SIP_STACK_THREAD_AUDIT.getValue();
        if (enableThreadAudit) {
            // Audits stack threads every 30 seconds when enabled.
            properties.setProperty("gov.nist.javax.sip.THREAD_AUDIT_INTERVAL_IN_MILLISECS", Long.toString(30000));
        }

        try {
            sipStack = new SipStackImpl(properties);
            log.info("SIP stack has been initialized with such properties: " + stackName + " outbound proxy: " + outboundProxy + " THREAD_POOL_SIZE: " + threadPoolSize);
        } catch (PeerUnavailableException e) {
            log.error("Can not create SipStack", e);
        }

        sipListener = new SipEventDispatcher();
    }

    /**
     * Sets the stack's current event scanner on every existing provider, so providers created
     * earlier use the same scanner.
     */
    public static synchronized void updateEventScanners() {
        for (SipProvider lsp : providersByUri.values()) {
            SipProviderImpl lspi = (SipProviderImpl) lsp;
            ProviderFields.setEventScanner(lspi, sipStack.getEventScanner());
        }
    }

    /**
     * Precondition: no provider exists for uriSample. Binds UDP on the local IP and port, adds the
     * TCP transport on the same port, attaches the dispatcher, maps the agent by contact URI, then
     * stores the provider with a count of 1.
     */
    private static void createProvider(SipUserAgent ua, int port, URI uriSample) throws ParseException,
            InvalidArgumentException, TransportNotSupportedException, ObjectInUseException,
            TransportAlreadySupportedException, TooManyListenersException {
        // Built for this port so the URI the dispatcher is keyed by carries the port the provider
        // listens on.
        ContactHeader contactHeader = ua.createContactHeader(port);
        log.info("Create TCP and UDP listening points on {} this: {}", port);

        SipProviderImpl sipProviderImpl = (SipProviderImpl) sipStack.createSipProvider(sipStack.createListeningPoint(SoftphoneFactory.getLocalIp().getHostAddress(),
                port, "UDP"));
        sipProviderImpl.addListeningPoint(sipStack.createListeningPoint(SoftphoneFactory.getLocalIp().getHostAddress(),
                port, NorvanixRouter.getTCPTransport()));

        sipProviderImpl.addSipListener(sipListener);
        ua.setSipProvider(sipProviderImpl);
        sipListener.put(contactHeader.getAddress().getURI(), ua);

        providersByUri.put(uriSample, sipProviderImpl);
        refCountsByUri.put(uriSample, new AtomicInteger(1));
    }

    /**
     * A second agent for the same proxy reuses the provider's UDP port for its contact and only
     * raises the count. Otherwise a port comes from the SIP allocator; an allocation failure
     * propagates before anything is created.
     */
    public static synchronized void addAgent(SipUserAgent ua) throws ObjectInUseException,
            TransportAlreadySupportedException, TooManyListenersException, InvalidArgumentException,
            TransportNotSupportedException, ParseException, PortAllocationException {
        URI uriSample = ua.getSipFactoryHelper().getOutboundProxyUri();
        SipProvider provider = providersByUri.get(uriSample);
        if (provider != null) {
            int port = provider.getListeningPoint("UDP").getPort();
            ContactHeader contactHeader = ua.createContactHeader(port);

            ua.setSipProvider(provider);
            sipListener.put(contactHeader.getAddress().getURI(), ua);
            refCountsByUri.get(uriSample).incrementAndGet();
        } else {
            int port = PortAllocatorHolder.getSipAllocator().allocate();
            createProvider(ua, port, uriSample);
        }
    }

    /**
     * Trunk variant: the key also carries the local port and the caller chooses the port. Reuse is
     * allowed only on the provider's own port; any other port throws RuntimeException and leaves
     * the maps unchanged.
     */
    public static synchronized void addAgentOnPort(SipUserAgent ua, int port) throws ObjectInUseException,
            TransportAlreadySupportedException, TooManyListenersException, InvalidArgumentException,
            TransportNotSupportedException, ParseException, PortAllocationException {
        URI uriSample = ua.getSipFactoryHelper().getOutboundProxyUriWithLocalPort();
        SipProvider provider = providersByUri.get(uriSample);
        if (provider != null) {
            int providerPort = provider.getListeningPoint("UDP").getPort();
            if (port != providerPort) {
                throw new RuntimeException("Can't create sip trunk resource, uri is already taken");
            }
            ContactHeader contactHeader = ua.createContactHeader(providerPort);

            ua.setSipProvider(provider);
            sipListener.put(contactHeader.getAddress().getURI(), ua);
            refCountsByUri.get(uriSample).incrementAndGet();
        } else {
            createProvider(ua, port, uriSample);
        }
    }

    /**
     * Picks the key the agent was added with: a positive configured local port selects the trunk
     * key of addAgentOnPort, otherwise the plain proxy key of addAgent.
     */
    public static synchronized void removeAgent(SipUserAgent ua) {
        if (sipStack == null) {
            return;
        }

        URI uriSample;

        if(ua.getWCSClient().getClientConfig().getLocalPort() > 0) {
            // trunk
            uriSample = ua.getSipFactoryHelper().getOutboundProxyUriWithLocalPort();
        } else {
            uriSample = ua.getSipFactoryHelper().getOutboundProxyUri();
        }

        // The agent leaves the dispatcher even while other agents keep the provider.
        sipListener.remove(ua.getContactHeader().getAddress().getURI());
        // Only the call that brings the count to zero tears down; a key with no count skips
        // teardown.
        if(refCountsByUri.get(uriSample) != null && refCountsByUri.get(uriSample).decrementAndGet() == 0) {
            log.info("Destroy sip provider by uri", uriSample);
            refCountsByUri.remove(uriSample);
            SipProvider provider = providersByUri.remove(uriSample);
            provider.removeSipListener(sipListener);
            if (provider.getListeningPoints() != null) {
                for (ListeningPoint l : provider.getListeningPoints()) {
                    try {
                        sipStack.deleteListeningPoint(l);
                    } catch (ObjectInUseException e) {
                        log.error("Can not delete listening point! " + l.getIPAddress() + ":" + l.getPort(), e);
                    }
                    // The port goes back to the allocator even when deleting the listening point
                    // failed.
                    PortAllocatorHolder.getSipAllocator().release(l.getPort());
                }
            }
            // The stack stops itself when its last provider is deleted, so the last one stays.
            Iterator<?> providers = sipStack.getSipProviders();
            // Skips the first provider so deleteSipProvider runs only while the stack holds at
            // least two.
            providers.next();
            if (providers.hasNext()) {
                try {
                    sipStack.deleteSipProvider(provider);
                } catch (ObjectInUseException e) {
                    log.error("Can not delete sip provider by uri " + uriSample, e);
                }
            }
        }
    }
}
