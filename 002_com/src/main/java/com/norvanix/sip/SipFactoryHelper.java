/*
 * Builds JAIN SIP requests, responses and headers for one SipUserAgent, using the NIST factories
 * and the agent's ClientConfig for login, domain, outbound proxy and ports. Callers pass in the
 * Call-ID, CSeq, Via and User-Agent values; this class adds From, To, Contact, Route,
 * P-Preferred-Identity, session-timer and content headers. Bare targets such as a login or phone
 * number become sip:target@domain whenever isSipUri fails. isSipUri counts anything the address
 * factory can parse as already being a URI. The agent's client and config are read in the
 * constructor, so they must exist before the helper is created.
 */
package com.norvanix.sip;

import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.sip.request_params.InviteParams;
import com.norvanix.sdk.sip.request_params.MessageParams;
import com.norvanix.sdk.sip.request_params.SubscribeParams;
import com.norvanix.sdk.softphone.SoftphoneFactory;

import gov.nist.core.Host;
import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.address.SipUri;
import gov.nist.javax.sip.address.TelURLImpl;
import gov.nist.javax.sip.header.HeaderFactoryExt;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.header.Route;
import gov.nist.javax.sip.header.ims.PAssertedIdentity;
import gov.nist.javax.sip.header.ims.PAssertedIdentityList;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ReferToHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipFactoryHelper {

    private static Logger log = LoggerFactory.getLogger("_com.norvanix.sip.SipFactoryHelper");

    private SipFactory sipFactory = SipFactory.getInstance();
    private AddressFactory addressFactory;
    private HeaderFactory headerFactory;
    private MessageFactory messageFactory;
    private HeaderFactoryExt headerFactoryExt;
    private SipUserAgent userAgent;
    private ClientConfig clientConfig;

    /**
     * Shared by every helper instance. It starts at a random value below 0x3FFFFFFF and goes up by
     * one for each createContactHeader call, so each Contact can carry its own suffix when
     * SIP_ADD_CONTACT_ID is on.
     */
    private static Integer contactIdCounter = new Random().nextInt(0x3FFFFFFF);

    public SipFactoryHelper(SipUserAgent userAgent) throws PeerUnavailableException {
        // Selects the NIST implementation; the HeaderFactoryExt cast below and the NIST classes
        // used later (HeaderFactoryImpl, TelURLImpl, SipUri, Route) rely on it.
        sipFactory.setPathName("gov.nist");
        headerFactory = sipFactory.createHeaderFactory();
        addressFactory = sipFactory.createAddressFactory();
        messageFactory = sipFactory.createMessageFactory();
        headerFactoryExt = (HeaderFactoryExt) headerFactory;
        this.userAgent = userAgent;
        // The config reference is read once here and serves every builder for login, domain, proxy
        // and ports.
        this.clientConfig = userAgent.getWCSClient().getClientConfig();
    }

    public HeaderFactory getHeaderFactory() {
        return headerFactory;
    }

    public MessageFactory getMessageFactory() {
        return messageFactory;
    }

    public Request createRegisterRequest(List<ViaHeader> viaHeaders, CallIdHeader callIdHeader, long cseq,
                                         UserAgentHeader ua, String qValue, String contactParams) throws ParseException, InvalidArgumentException {
        // The request URI is the bare registrar domain, so domain example.com gives
        // sip:example.com;lr. From and To both name the user's own address, login@domain, and only
        // From gets a fresh tag.
        URI requestUri = addressFactory.createAddress("sip:" + clientConfig.getDomain() + ";lr").getURI();
        MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);
        String method = Request.REGISTER;
        CSeqHeader cSeq = headerFactory.createCSeqHeader(cseq, Request.REGISTER);
        SipURI fromUri = addressFactory.createSipURI(clientConfig.getLogin(), clientConfig.getDomain());
        Address fromAddress = addressFactory.createAddress(fromUri);
        SipURI toUri = addressFactory.createSipURI(clientConfig.getLogin(), clientConfig.getDomain());
        Address toAddress = addressFactory.createAddress(toUri);
        FromHeader fromHeader = headerFactory.createFromHeader(fromAddress, Utils.getInstance().generateTag());
        ToHeader toHeader = headerFactory.createToHeader(toAddress, null);
        Request messageRequest = messageFactory.createRequest(requestUri, Request.REGISTER, callIdHeader, cSeq, fromHeader, toHeader, viaHeaders, maxForwards);
        messageRequest.setHeader(ua);
        messageRequest.setHeader(headerFactory.createAllowHeader(SipEventDispatcher.SUPPORTED_METHODS_STRING));

        //Contact header of the user agent, updated with the parameters of this request
        ContactHeader contact = userAgent.getContactHeader();

        // contactParams is added as one parameter name with no value, so "+sip.instance" becomes
        // ;+sip.instance on the Contact. A null or empty value leaves the Contact's parameters
        // unchanged.
        if (contactParams != null && contactParams.length() != 0) {
            log.info("setting contactParams: {}", contactParams);
            contact.setParameter(contactParams, null);
        }

        // The registration lifetime is sent twice, both times from Settings.REG_EXPIRES: as the
        // Contact expires parameter and, below, as an Expires header.
        contact.setExpires(Settings.REG_EXPIRES.getValue());

        //Q value
        if (qValue != null && !qValue.equals("")) {
            // A qValue such as "0.8" becomes ;q=0.8. Text that Float.parseFloat rejects, or a
            // value the header refuses, is only logged, and the Contact goes out without q.
            try {
                contact.setQValue(Float.parseFloat(qValue));
            } catch (Exception e) {
                log.info("Can not parse float qValue from string: " + qValue + ". QValue is undefined or mailformed.", e);
            }
        }
        messageRequest.addHeader(contact);
        messageRequest.addHeader(headerFactory.createExpiresHeader(Settings.REG_EXPIRES.getValue()));
        return messageRequest;
    }

    /**
     * Returns the target unchanged if it is a tel uri, otherwise builds a sip uri
     * from the target as user part and the configured domain
     *
     * @param target string to construct sip uri from
     * @return sip uri
     */
    public String toSipUri(String target) {
        if (target.indexOf("tel:") != -1) {
            return target;
        } else {
            return "sip:" + target + "@" + clientConfig.getDomain();
        }
    }

    public Request createInviteRequest(InviteParams inviteParams) throws ParseException, InvalidArgumentException {

        // For a local callee, the port of the agent's UDP listening point is appended, for example
        // ":5070"; otherwise nothing is added.
        String calleePort = inviteParams.isLocal() ? ":" + userAgent.getSipProvider().getListeningPoint(ListeningPoint.UDP).getPort() : "";

        String calleeString = inviteParams.isValidUri() == false ? "sip:" + inviteParams.getCallee() + "@" + clientConfig.getDomain() + calleePort : inviteParams.getCallee();

        // With local video chat on, every user agent known to the stack is scanned. A callee equal
        // to some agent's login is addressed at that agent's Contact URI, and if several agents
        // match, the last one wins.
        if (Settings.ENABLE_LOCAL_VIDEOCHAT.getValue()) {
            for (SipUserAgent ua : SipStackManager.sipListener.getSipUserAgents()) {
                if (ua.getWCSClient().getClientConfig().getLogin().equals(inviteParams.getCallee()))
                    calleeString = ua.getContactHeader().getAddress().getURI().toString();
            }
        }

        URI calleeUri = addressFactory.createURI(calleeString);

        // A tel URI without a leading + is not global, so the domain is set as its phone-context:
        // tel:1234 becomes tel:1234;phone-context=example.com.
        if (calleeUri instanceof TelURLImpl) {
            TelURLImpl telURLimp = (TelURLImpl) calleeUri;
            if (telURLimp.isGlobal() == false) {
                log.info("Local tel uri detected. Set context: {}", clientConfig.getDomain());
                ((TelURLImpl) calleeUri).setPhoneContext(clientConfig.getDomain());
            }
        }

        // A null or empty caller falls back to the configured login. The result is then wrapped as
        // a sip URI unless the address factory can already parse it.
        String fromString = inviteParams.getCaller() == null || inviteParams.getCaller().length() == 0 ? clientConfig.getLogin() : inviteParams.getCaller();

        if (log.isDebugEnabled()){
            log.info("createInviteRequest caller=" + inviteParams.getCaller() + " callee="+inviteParams.getCallee()+" displayName=" + inviteParams.getDisplayName());
        }

        fromString = isSipUri(fromString) ? fromString : "sip:" + fromString + "@" + clientConfig.getDomain();


        URI fromUri = addressFactory.createURI(fromString);
        Address fromNameAddress = addressFactory.createAddress(fromUri);
        // A null display name is replaced by an empty one.
        fromNameAddress.setDisplayName(inviteParams.getDisplayName() == null ? "" : inviteParams.getDisplayName());
        FromHeader fromHeader = headerFactory.createFromHeader(fromNameAddress, Utils.getInstance().generateTag());

        Address toNameAddress = addressFactory.createAddress(calleeUri);
        ToHeader toHeader = headerFactory.createToHeader(toNameAddress, null);

        // The Via list holds only the header from the params, so the caller controls the branch
        // id.
        ArrayList via = new ArrayList();
        ViaHeader viaHeader = inviteParams.getViaHeader();

        via.add(viaHeader);

        // A new INVITE always starts its dialog at CSeq 1.
        CSeqHeader cSeq = headerFactory.createCSeqHeader((long) 1, Request.INVITE);
        MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);

        Request inviteRequest = messageFactory.createRequest(calleeUri, Request.INVITE, inviteParams.getCallIdHeader(), cSeq, fromHeader, toHeader, via, maxForwards);
        // The Contact comes from the params, not from the agent's registration Contact.
        inviteRequest.setHeader(inviteParams.getContactHeader());

        if (Settings.SIP_SESSION_EXPIRES_HEADER.getValue())
            addSessionTimerHeaders(inviteRequest);

        // MSRP sessions advertise the OMA instant messaging feature tag and list every content
        // type the session accepts.
        if (inviteParams.isMsrp()) {
            inviteRequest.addHeader(headerFactory.createHeader("Accept-Contact", "*;+g.oma.sip-im"));
            inviteRequest.addHeader(headerFactory.createAcceptHeader("image", "jpeg"));
            inviteRequest.addHeader(headerFactory.createAcceptHeader("application", "resource-lists+xml"));
            inviteRequest.addHeader(headerFactory.createAcceptHeader("message", "cpim"));
            inviteRequest.addHeader(headerFactory.createAcceptHeader("application", "sdp"));
            inviteRequest.addHeader(headerFactory.createAcceptHeader("application", "conference-info+xml"));
            inviteRequest.addHeader(headerFactory.createAcceptHeader("application", "vnd.IM.group-advertisement+xml"));
            inviteRequest.addHeader(headerFactory.createAcceptHeader("text", "plain"));
            inviteRequest.addHeader(headerFactory.createAcceptHeader("multipart", "mixed"));
            inviteRequest.addHeader(headerFactory.createAcceptHeader("text", "directory"));
        }

        if (inviteParams.getUserAgentHeader() != null) {
            log.info("User-Agent header - " + inviteParams.getUserAgentHeader());
            inviteRequest.addHeader(inviteParams.getUserAgentHeader());
        }

        // P-Preferred-Identity always carries the configured login, even when From names another
        // caller.
        addPPreferredIdentity(inviteRequest);
        return inviteRequest;
    }

    /**
     * Adds Supported: timer, Min-SE: 90 and Session-Expires: 1800;refresher=uac. setHeader
     * replaces a header of the same name, so calling this twice still leaves one of each. The
     * Min-SE call needs the NIST HeaderFactoryImpl.
     */
    private void addSessionTimerHeaders(Message inviteRequest) throws ParseException, InvalidArgumentException {
        inviteRequest.setHeader(headerFactory.createSupportedHeader("timer"));
        inviteRequest.setHeader(((HeaderFactoryImpl) headerFactory).createMinSEHeader(90));
        inviteRequest.setHeader(headerFactory.createHeader("Session-Expires", "1800;refresher=uac"));
    }

    /**
     * Removes every header of the given name before adding, so the message ends up with exactly
     * this one.
     */
    private void replaceHeader(Message ack, Header header) {
        if (ack.getHeader(header.getName()) != null) {
            ack.removeHeader(header.getName());
        }
        ack.addHeader(header);
    }

    public Request createUpdateRequest(Dialog dialog, Header sessionExpire) throws SipException, InvalidArgumentException, ParseException {
        // The dialog supplies Call-ID, CSeq, tags and the route set. The default Session-Expires
        // from addSessionTimerHeaders is then swapped for the header passed in, so these two steps
        // must stay in this order.
        Request update = dialog.createRequest(Request.UPDATE);
        addSessionTimerHeaders(update);
        replaceHeader(update, sessionExpire);
        return update;
    }

    public boolean isSipUri(String target) {
        // Any string the address factory parses counts, tel: and other schemes included. Any
        // Throwable, not only ParseException, yields false.
        try {
            URI uri = addressFactory.createURI(target);
            return uri != null;
        } catch (Throwable err) {
            if (log.isDebugEnabled()) {
                log.info(target + " is not sip uri format");
            }
            return false;
        }
    }


    public Response createResponse(RequestEvent requestEvent, UserAgentHeader ua) throws ParseException {
        // Always a 200 OK built from the request. A To tag is added only when the request's To has
        // none.
        Response response = messageFactory.createResponse(200, requestEvent.getRequest());
        addToTag(response);
        response.setHeader(ua);
        return response;
    }


    public UserAgentHeader buildUserAgentHeader(Vector<String> products)
            throws ParseException {
        return headerFactory.createUserAgentHeader(products);
    }

    public ReferToHeader createReferToHeader(String uri) throws ParseException {
        // A target that does not parse is wrapped as sip:target@domain. The parsed URI must be a
        // SipURI, so a tel: target fails the cast with ClassCastException.
        uri = isSipUri(uri) ? uri : "sip:" + uri + "@" + clientConfig.getDomain();
        SipURI refToUri = (SipURI) addressFactory.createURI(uri);
        Address referToAddress = addressFactory.createAddress(refToUri);
        ReferToHeader referToHeader = headerFactory.createReferToHeader(referToAddress);
        return referToHeader;
    }

    public ContactHeader createContactHeader(int port) throws ParseException {
        SipURI contactUri = null;
        synchronized (contactIdCounter) {
            if (Settings.SIP_ADD_CONTACT_ID.getValue()) {
                // With SIP_ADD_CONTACT_ID on, login alice and counter 12345 give the user part
                // alice-12345; with it off, the plain login is used. The host is
                // SoftphoneFactory's external address, and the counter advances either way.
                contactUri = addressFactory.createSipURI(clientConfig.getLogin() + "-" + contactIdCounter, SoftphoneFactory.getExternalInetAddress().getHostAddress());
            } else {
                contactUri = addressFactory.createSipURI(clientConfig.getLogin(), SoftphoneFactory.getExternalInetAddress().getHostAddress());
            }
            contactIdCounter++;
        }
        Address contactAddress = addressFactory.createAddress(contactUri);
        ((SipURI) contactAddress.getURI()).setPort(port);
        ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);

        return contactHeader;
    }


    public ViaHeader createViaHeader(String ip, int port, String branchId) throws InvalidArgumentException, ParseException {
        // Transport is always UDP.
        return headerFactory.createViaHeader(ip, port, "UDP", branchId);
    }

    /**
     * An existing non-blank To tag is left alone, a missing To header means nothing is done, and a
     * tag the header rejects is only logged.
     */
    private void addToTag(Response response) {
        ToHeader to = (ToHeader) response.getHeader("To");
        try {
            if (to == null) {
                return;
            }
            String tag = to.getTag();
            if (tag == null || tag.trim().length() == 0) {
                to.setTag(generateTag());
            }
        } catch (ParseException e) {
            log.error(e.getMessage(), e);
        }
    }

    public CSeqHeader createCSeqHeader(long seqNum, String method) throws InvalidArgumentException, ParseException {
        return headerFactory.createCSeqHeader(seqNum, method);
    }

    /**
     * Hex of a random int, so 255 gives "ff" and -1 gives "ffffffff"; each call creates a new
     * Random.
     */
    private String generateTag() {
        Random random = new Random();
        int i = random.nextInt();
        return Integer.toHexString(i);
    }

    public Request createMessageRequest(MessageParams messageParams)
            throws ParseException, InvalidArgumentException {

        // The To target is wrapped as sip:to@domain when it does not parse, then serves as both
        // the request URI and the To address.
        URI to = parseUri(normalizeSipUri(messageParams.getSimpleMessage().getTo()));

        FromHeader from = createFromHeader(clientConfig.getLogin(), null);
        ToHeader toHeader = createToHeader(to);
        MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);

        CSeqHeader cSeq = headerFactory.createCSeqHeader(messageParams.getCseq(), Request.MESSAGE);
        // The content type is split on "/", so text/plain gives type text and subtype plain. A
        // value without "/" makes content[1] throw ArrayIndexOutOfBoundsException.
        String[] content = messageParams.getSimpleMessage().getContentType().split("/");

        ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader(content[0], content[1]);

        Request messageRequest = messageFactory.createRequest(to, Request.MESSAGE, messageParams.getCallIdHeader(), cSeq, from, toHeader, messageParams.getVia(), maxForwards, contentTypeHeader, messageParams.getSimpleMessage().getBody());

        messageRequest.addHeader(headerFactory.createSupportedHeader("replaces"));
        messageRequest.addHeader(headerFactory.createHeader("Message-Type", messageParams.getSimpleMessage().getMessageType()));
        messageRequest.addHeader(headerFactory.createHeader("Accept-Contact", "*;+g.oma.sip-im"));

        addPPreferredIdentity(messageRequest);
        messageRequest.addHeader(headerFactory.createMimeVersionHeader(1, 0));

        // This Allow list is a fixed string, separate from
        // SipEventDispatcher.SUPPORTED_METHODS_STRING used for REGISTER.
        messageRequest.addHeader(headerFactory.createAllowHeader("INVITE,ACK,CANCEL,BYE,OPTIONS,REFER,NOTIFY,MESSAGE"));
        messageRequest.addHeader(messageParams.getUserAgentHeader());
        addRouteHeader(messageRequest);

        return messageRequest;
    }


    private void addPPreferredIdentity(Request messageRequest) throws ParseException {
        // Builds a From header only to reuse its login-to-URI wrapping; its tag and display name
        // are discarded.
        Header pPrefIdentity = headerFactoryExt.createPPreferredIdentityHeader(addressFactory.createAddress(createFromHeader(clientConfig.getLogin(), null).getAddress().getURI()));
        messageRequest.addHeader(pPrefIdentity);
    }

    private FromHeader createFromHeader(String from, String displayName) throws ParseException {
        // The parsed URI must be a SipURI, so a from value that parses as tel: fails the cast.
        String fromString = isSipUri(from) ? from : "sip:" + from + "@" + clientConfig.getDomain();
        SipURI fromUri = (SipURI) addressFactory.createURI(fromString);
        Address fromNameAddress = addressFactory.createAddress(fromUri);
        fromNameAddress.setDisplayName(displayName == null ? "" : displayName);
        return headerFactory.createFromHeader(fromNameAddress, Utils.getInstance().generateTag());
    }

    /**
     * Follows the same rule as normalizeSipUri and the inline wrapping in the other builders.
     */
    public String ensureSipUri(String target) {
        return isSipUri(target) ? target : "sip:" + target + "@" + clientConfig.getDomain();
    }

    public URI parseUri(String target) throws ParseException {
        return addressFactory.createURI(target);
    }

    public ToHeader createToHeader(URI toUri) throws ParseException {
        Address toNameAddress = addressFactory.createAddress(toUri);
        ToHeader toHeader = headerFactory.createToHeader(toNameAddress, null);
        return toHeader;
    }

    public void setMessageBody(Message message, String contentType, String messageBody) throws ParseException, UnsupportedEncodingException {
        String[] content = contentType.split("/");
        // Both parts are trimmed, so "text / plain" also works. The body is sent as UTF-8 bytes,
        // where one non-ASCII character may take several bytes.
        ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader(content[0].trim(), content[1].trim());
        message.setContent(messageBody.getBytes("UTF-8"), contentTypeHeader);
    }

    public void setContentLength(Message message, int length) throws InvalidArgumentException {
        message.setContentLength(headerFactory.createContentLengthHeader(length));
    }

    public String normalizeSipUri(String target) {
        return isSipUri(target) ? target : "sip:" + target + "@" + clientConfig.getDomain();
    }

    public URI getOutboundProxyUri() {
        try {
            return addressFactory.createURI("sip:" + clientConfig.getOutboundProxy() + ":" + clientConfig.getPort());
        } catch (Throwable e) {
            SipUri uri = new SipUri();
            uri.setHost(new Host(clientConfig.getOutboundProxy()));
            uri.setPort(clientConfig.getPort());
            return uri;
        }
    }

    public URI getOutboundProxyUriWithLocalPort() {
        try {
            return addressFactory.createURI("sip:" + clientConfig.getOutboundProxy() + ":" + clientConfig.getPort() + "?localPort=" + clientConfig.getLocalPort());
        } catch (Throwable e) {
            SipUri uri = new SipUri();
            uri.setHost(new Host(clientConfig.getOutboundProxy()));
            uri.setPort(clientConfig.getPort());
            return uri;
        }
    }


    void addRouteHeader(Request messageRequest) throws ParseException {
        // Route the request through the configured outbound proxy (loose routing)
        URI outboundProxyUri = addressFactory.createURI("sip:" + clientConfig.getOutboundProxy() + ":" + clientConfig.getPort() + ";lr");
        Address outboundProxyAddress = addressFactory.createAddress(outboundProxyUri);
        // Route is the NIST class, so the header is built directly rather than through the header
        // factory.
        Route routeHeader = new Route();
        routeHeader.setAddress(outboundProxyAddress);
        messageRequest.addHeader(routeHeader);
        log.debug("Added Route header into messageRequest:\n" + messageRequest);
    }

    public PAssertedIdentityList createPAssertedIdentityList(String pAssertedIdentity) throws ParseException {
        String[] parts = pAssertedIdentity.split(",");

        PAssertedIdentityList empty = new PAssertedIdentityList();
        for (String part : parts)
            empty.add((PAssertedIdentity) headerFactoryExt.createPAssertedIdentityHeader(addressFactory.createAddress(normalizeSipUri(part))));
        return empty;
    }


    public Request createSubscribeRequestInDialog(SubscribeParams subParams, Dialog subscribedDialog) throws SipException, InvalidArgumentException, ParseException {

        Request subscribe = null;

        // The dialog fills in Call-ID, the next CSeq, tags and the route set; only the common
        // subscribe headers are added on top.
        subscribe = subscribedDialog.createRequest(Request.SUBSCRIBE);

        addSubscribeHeaders(subscribe, subParams);
        return subscribe;
    }


    public Request createSubscribeRequest(SubscribeParams subParams) throws ParseException, InvalidArgumentException {

        // The request URI, From and To all name the user's own address, built from the configured
        // login.
        URI to = parseUri(normalizeSipUri(clientConfig.getLogin()));

        FromHeader fromHeader = headerFactory.createFromHeader(addressFactory.createAddress(to), Utils.getInstance().generateTag());

        ToHeader toHeader = headerFactory.createToHeader(addressFactory.createAddress(to), null);
        MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);

        CSeqHeader cSeq = headerFactory.createCSeqHeader(subParams.getCseq(), Request.SUBSCRIBE);


        Request messageRequest = messageFactory.createRequest(to, Request.SUBSCRIBE, subParams.getCallIdHeader(), cSeq, fromHeader, toHeader, subParams.getVia(), maxForwards);
        // The Contact is the agent's own Contact header.
        messageRequest.setHeader(userAgent.getContactHeader());

        addSubscribeHeaders(messageRequest, subParams);
        return messageRequest;
    }

    void addSubscribeHeaders(Request messageRequest, SubscribeParams subParams) throws ParseException, InvalidArgumentException {
        // Both SUBSCRIBE builders go through here, so each request gets the outbound-proxy Route,
        // the User-Agent from the params and a P-Preferred-Identity for the login.
        addRouteHeader(messageRequest);
        messageRequest.addHeader(subParams.getUserAgentHeader());

        URI to = parseUri(normalizeSipUri(clientConfig.getLogin()));

        Header pHeader = headerFactoryExt.createPPreferredIdentityHeader(addressFactory.createAddress(to));
        messageRequest.addHeader(pHeader);

        // Event "reg" accepts reginfo+xml and multipart bodies and advertises replaces and reg,
        // while "presence" accepts pidf+xml. Any other event adds no Accept header, and a null
        // event throws NullPointerException here.
        if (subParams.getEvent().equals("reg")) {
            messageRequest.addHeader(headerFactory.createAcceptHeader("application", "reginfo+xml"));
            messageRequest.addHeader(headerFactory.createAcceptHeader("multipart", "mixed"));
            messageRequest.addHeader(headerFactory.createAcceptHeader("multipart", "related"));
            messageRequest.addHeader(headerFactory.createSupportedHeader("replaces,reg"));

        } else if (subParams.getEvent().equals("presence")) {
            messageRequest.addHeader(headerFactory.createAcceptHeader("application", "pidf+xml"));
        }

        messageRequest.addHeader(headerFactory.createExpiresHeader(subParams.getExpires()));
        messageRequest.addHeader(headerFactory.createEventHeader(subParams.getEvent()));
        // Allow names only NOTIFY, and Content-Length 0 marks the SUBSCRIBE as having no body.
        messageRequest.addHeader(headerFactory.createAllowHeader(Request.NOTIFY));

        messageRequest.addHeader(headerFactory.createContentLengthHeader(0));
    }
}
