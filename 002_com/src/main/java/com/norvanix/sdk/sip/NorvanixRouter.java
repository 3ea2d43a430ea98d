/*
 * Chooses the next hop for SIP requests for the JAIN-SIP stack. getNextHop tries these sources in
 * order: the first Route header, rewriting strict routes first; a maddr parameter in the
 * Request-URI; the remote target of an existing dialog; and the outbound proxy of the client found
 * through the Contact URI. Last comes the default route parsed in the constructor. createHop fixes
 * the transport, may switch UDP to TCP or TLS for large messages or when forced, and rewrites the
 * top Via to match. It then picks port and host and resolves the hop through the stack's address
 * resolver.
 */
package com.norvanix.sdk.sip;

import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sip.SipStackManager;
import com.norvanix.sip.SipUserAgent;

import gov.nist.core.net.AddressResolver;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressImpl;
import gov.nist.javax.sip.address.GenericURI;
import gov.nist.javax.sip.address.SipUri;
import gov.nist.javax.sip.header.RequestLine;
import gov.nist.javax.sip.header.Route;
import gov.nist.javax.sip.header.RouteList;
import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.stack.HopImpl;
import gov.nist.javax.sip.stack.SIPDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.address.Address;
import javax.sip.address.Hop;
import javax.sip.address.Router;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Router implementation for WCS.
 */
public class NorvanixRouter implements Router 
{
	/**
	 * Read once when the class loads, so a later change to this setting does not affect
	 * getTCPTransport.
	 */
	private final static boolean SIP_USE_TLS=Settings.SIP_USE_TLS.getValue();
	
	private static Logger log = LoggerFactory.getLogger("_"+NorvanixRouter.class.getName());
	

	private NorvanixRouter() {
	}

	/**
	 * Stack implementation.
	 */
	private SipStackImpl sipStack;

	/**
	 * Default route.
	 */
	private Hop defaultRoute;


	 /**
	* @param hostPort - host:port spec for the outbound proxy.
	*/
    public NorvanixRouter(SipStack sipStack, String hostPort ) 
    {
        if (log.isDebugEnabled())
            log.info("Create NorvanixRouter for outbound proxy, "
                    + "defaultRoute - " + hostPort + " ");
        // The stack must be the NIST implementation, since its dialog table and address resolver
        // are used below.
        this.sipStack = (SipStackImpl) sipStack;
        // Stack default router
        if (hostPort != null) {
            try {
                // host:port/transport, as the stack's own parser reads it; UDP and 5060 when left out
                String[] hostPortTransport = hostPort.split("/");
                String transport = hostPortTransport.length > 1 ? hostPortTransport[1] : "UDP";
                int colon = hostPortTransport[0].lastIndexOf(':');
                Hop defaultRoute = colon < 0 ? new HopImpl(hostPortTransport[0], 5060, transport)
                        : new HopImpl(hostPortTransport[0].substring(0, colon), Integer.parseInt(hostPortTransport[0].substring(colon + 1)), transport);
                AddressResolver addressResolver =  this.sipStack.getAddressResolver();
				this.defaultRoute = addressResolver.resolveAddress(defaultRoute);
            } catch (IllegalArgumentException ex) {
            	log.error("Invalid default route specification - need host:port/transport",ex);
            }
        }
    }
    
    /** Transaction request router method. This inspects the request
      * and returns a Hop to which the request could be routed.
      *
      * @param request -- sip request that is routed.
      * @return Hop to which the request is routed.
      * @throws SipException if the next hop cannot be calculated.
      */
    public Hop getNextHop(Request request) throws SipException {
        // Delegates with no provider.
        return getNextHop(request, null);
    }

    /**
     * The single hop getNextHop gives, for callers of the older list form.
     */
    public ListIterator getNextHops(Request request) {
        // Holds at most one hop; when routing fails, the caller gets an empty iterator.
        List<Hop> hops = new ArrayList<Hop>();
        try {
            hops.add(getNextHop(request));
        } catch (SipException e) {
            log.error("Can not find next hop", e);
        }
        return hops.listIterator();
    }

    /**
     * Null when no host:port was given or it failed to parse.
     */
    public Hop getOutboundProxy() {
        return defaultRoute;
    }

    /**
     * The SipProvider argument is only passed on to createHop and getOutboundProxy.
     */
    public Hop getNextHop(final Request request, SipProvider hostPort)
    		throws SipException {
    	SIPRequest sipRequest = (SIPRequest) request;
        RequestLine requestLine = sipRequest.getRequestLine();
        if (requestLine == null) {
            return getOutboundProxy(sipRequest,hostPort);
        }
        GenericURI requestUri = requestLine.getUri();
        if (requestUri == null) {
            throw new IllegalArgumentException("Bad message: Null requestURI");
        }
        RouteList hroutes = sipRequest.getRouteHeaders();
        if (hroutes != null) {
            Route hroute = (Route) hroutes.getFirst();
            SipURI rsipuri;
            URI uri = hroute.getAddress().getURI();
            if (uri.isSipURI()) {
                rsipuri = (SipURI) uri;
            } else {
                throw new SipException("First Route not a SIP URI");
            }
            // Without lr the next hop is a strict router. The request is rewritten first, but the
            // hop is still built from the Route URI captured above, which is now the Request-URI.
            if (!rsipuri.hasLrParam()) {
                fixStrictRouting(sipRequest);
                log.debug("Route post processing fixed strict routing");
            }
            Hop hop = createHop((SipURI) uri, sipRequest, hostPort);
            log.debug("NextHop based on Route: " + hop);
            return hop;
        } else if (requestUri.isSipURI() &&
                ((SipURI)requestUri).getMAddrParam() != null ) {
        	
        	 // The hop is built while maddr is still present, so createHop uses it as the host; it
        	 // is then removed so it is not sent onward.
        	 Hop hop = createHop((SipURI) requestUri, sipRequest, hostPort);
        	 log.debug("Using request URI maddr to route the request = " + hop.toString());
        	 SipURI rsipuri = (SipURI) requestUri;
        	 rsipuri.removeParameter("maddr");
        	 return hop;
        }
        // The dialog id is computed from the request as the client side and is used to find a
        // dialog already known to the stack.
        String dialogId = sipRequest.getDialogId(false);
        SIPDialog sipDialog = sipStack.getDialog(dialogId);
        if (sipDialog != null) {
            if (log.isDebugEnabled())
            	log.debug("This is in-dialog request, so we need to send request to remote target: " + sipDialog.getRemoteTarget());
            return createHop((SipURI) sipDialog.getRemoteTarget().getURI(), sipRequest, hostPort);
        } else {
            return getOutboundProxy(sipRequest,hostPort);
        }
    }
    
    /**
     * Fix strict-routed request: places the first Route header value into
     * the Request-URI and appends the old Request-URI as a Route header.
     *
     * @param sipRequest
     */
    public void fixStrictRouting(SIPRequest sipRequest) {
        // Example: Request-URI sip:bob@a with Route <sip:p1>,<sip:p2> becomes Request-URI sip:p1
        // with Route <sip:p2>,<sip:bob@a>. The caller ensures at least one Route exists.
        RouteList routes = sipRequest.getRouteHeaders();
        Route firstRoute = (Route) routes.getFirst();
        SipUri uri = (SipUri) firstRoute.getAddress().getURI();
        AddressImpl address = new AddressImpl();
        // The first Route is removed before the old Request-URI is appended, so that URI ends up
        // last.
        routes.removeFirst();
        address.setAddess(sipRequest.getRequestURI());
        Route route = new Route(address);
        routes.add(route);
        sipRequest.setRequestURI(uri);
        log.debug("post: fixStrictRouting " + sipRequest);
    }
    
    /**
     * Transport precedence: tls for a secure URI, then the URI transport parameter, then the top
     * Via transport, then UDP. Example: sip:host;transport=tcp gives tcp.
     */
    private Hop createHop(SipURI sipUri, SIPRequest sipRequest,SipProvider hostPort) {
        String transport;
        if (sipUri.isSecure()) {
            transport = "tls";
        } else {
            transport = sipUri.getTransportParam();
        }
        if (transport == null) {
            ViaHeader viaHeader = (ViaHeader) sipRequest.getHeader(ViaHeader.NAME);
            if (viaHeader != null) {
                transport = viaHeader.getTransport();
            }
        }
        if (transport == null) {
            transport = "UDP";
        }
        
        transport = checkTransport(sipRequest, transport);
        // The top Via is set to the transport actually chosen, so the request says how it was
        // really sent.
        ViaHeader viaHeader = (ViaHeader) sipRequest.getHeader(ViaHeader.NAME);
        if (viaHeader != null) {
        	try {
        		viaHeader.setTransport(transport);
        	} catch (java.text.ParseException e) {
        		throw new IllegalArgumentException("Invalid transport " + transport, e);
        	}
        }
        // Port precedence: an explicit URI port; 5061 for TLS in any letter case; the port of the
        // client found through the Contact URI; otherwise 5060.
        int port;
        if (sipUri.getPort() != -1) {
            port = sipUri.getPort();
        } else if (transport.equalsIgnoreCase("tls")) {
            port = 5061;
        } else if (sipRequest.getContactHeader() != null) {
        	Address address = sipRequest.getContactHeader().getAddress();
        	SipUserAgent sipUserAgent =  SipStackManager.sipListener.get(address.getURI());
            if (sipUserAgent != null)
                port = port(sipRequest,sipUserAgent.getWCSClient().getClientConfig());
            else //by default
                port = 5060;
        } else {
            port = 5060;
        }
        String host;
        // A maddr parameter overrides the URI host as the destination.
        if (sipUri.getMAddrParam() != null) {
        	host = sipUri.getMAddrParam();
        } else {
        	host = sipUri.getHost();
        }
        Hop hop = sipStack.getAddressResolver().resolveAddress(new HopImpl(host, port, transport));
        return hop;
    }

    private String checkTransport(SIPRequest sipRequest, String transport) {
        // replace udp with tcp for long messages
    	String msg = sipRequest.encode();
        // Size is measured on the fully encoded request in the platform default charset.
        int msgSize = msg.getBytes().length;
        if (Settings.USE_TCP_FOR_LONG_SIP_MESSAGES.getValue() && "UDP".equalsIgnoreCase(transport)) {
            // Example: with the setting on, a 1400-byte request over UDP is moved to TCP, or to
            // TLS when SIP_USE_TLS is set; a 1349-byte request stays on UDP.
            if (msgSize >= 1350) {
                return getTCPTransport();
            }
        }
        // if server forces tcp
        if (Settings.SIP_FORCE_TCP.getValue()) {
            return getTCPTransport();
        }
        return transport;
    }

    public static String getTCPTransport() {
		return SIP_USE_TLS?"TLS":"TCP";
	}

	/** Returns the outbound proxy of the contact's client, or the default route.
	 *
	 * @param sipRequest -- the request to process.
	 *
	 */
    public Hop getOutboundProxy(SIPRequest sipRequest,SipProvider sipProvider)
    {
		if (sipRequest.getContactHeader() != null) {
			Address address = sipRequest.getContactHeader().getAddress();
			SipUserAgent sipUserAgent =  SipStackManager.sipListener.get(address.getURI());
			if (sipUserAgent != null) {
				ClientConfig clientConfig = sipUserAgent.getWCSClient().getClientConfig();
				int port = port(sipRequest, clientConfig);
				try {
					 AddressResolver addressResolver =  this.sipStack.getAddressResolver();
					Hop defaultRoute = new HopImpl(clientConfig.getOutboundProxy(), port, checkTransport(sipRequest, "UDP"));
					return  addressResolver.resolveAddress(defaultRoute);
				 } catch (IllegalArgumentException ex) {
					 log.error("Invalid default route specification - need host:port/transport",ex);
				 }
			}
		}
		//by default
		return defaultRoute;
    }

	private int port(SIPRequest sipRequest, ClientConfig clientConfig) {
		int port = clientConfig.getPort();
		
		// use request URI port for local communication
		String localIp=Settings.IP.getValue();
		// For local video chat, when both the client's domain and its outbound proxy equal this
		// server's IP, the Request-URI port replaces the configured client port.
		if (Settings.ENABLE_LOCAL_VIDEOCHAT.getValue() && localIp.equals(clientConfig.getDomain()) && localIp.equals(clientConfig.getOutboundProxy())) {
		    port = ((SipUri)sipRequest.getRequestURI()).getPort();
		}
		return port;
	}

}
