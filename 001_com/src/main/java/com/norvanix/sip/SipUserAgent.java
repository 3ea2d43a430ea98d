/*
 * Implements one SIP user agent per WCSClient. It registers and unregisters with the configured
 * registrar, places outgoing INVITE calls, and sends in-dialog INFO and UPDATE requests, plain
 * responses and XCAP HTTP GETs. The SIP stack is static and shared through SipStackManager. An
 * agent attaches to it in init, reached from the constructor, and detaches in delayedShutdown. A
 * one-shot registration refresh timer, the REGISTER Call-ID, the CSeq counter and a deque of
 * outbound-proxy SRV records are kept per agent. The register and call failover methods consume
 * the deque one record at a time. Outcomes reach the client through its callback handler.
 */
package com.norvanix.sip;

import com.norvanix.media.PlayerType;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.sip.request_params.CallParams;
import com.norvanix.sdk.sip.request_params.InfoParams;
import com.norvanix.sdk.sip.request_params.InviteParams;
import com.norvanix.sdk.sip.request_params.SubscribeParams;
import com.norvanix.sdk.sip.request_params.XcapParams;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.SoftphoneFactory;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sdk.util.LogUtils;
import com.norvanix.server.commons.rmi.data.impl.RtmpStreamStatus;
import com.norvanix.server.http.HttpClient;
import com.norvanix.sip.auth.SipBaseException;
import com.norvanix.sip.auth.SipRequestException;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.call.SipCallImpl;
import com.norvanix.sip.call.SipCalls;
import com.norvanix.sip.call.error.RequestException;
import com.norvanix.sip.dns.DnsSrvLocator;
import com.norvanix.sip.dns.SrvRecord;
import com.norvanix.sip.simple.PagerModeClient;
import com.norvanix.sip.subscribe.SubscribeClient;
import com.norvanix.sip.subscribe.SubscribeException;
import com.norvanix.sip.trunk.SipTrunkWCSClient;
import com.google.common.base.Strings;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.address.SipUri;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.RtspAuthenticationHelperImpl;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.header.AcceptLanguage;
import gov.nist.javax.sip.header.Allow;
import gov.nist.javax.sip.header.Authorization;
import gov.nist.javax.sip.header.CallID;
import gov.nist.javax.sip.header.Contact;
import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.header.UserAgent;
import gov.nist.javax.sip.header.WWWAuthenticate;
import gov.nist.javax.sip.parser.WWWAuthenticateParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.TransactionUnavailableException;
import javax.sip.header.AcceptLanguageHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.Header;
import javax.sip.header.ReferToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SIP client bound to one WCSClient and its SipCalls registry. Constructing it attaches it to the
 * shared stack. shutdown or delayedShutdown must be called to detach it and to lower the
 * live-instance count.
 */
public class SipUserAgent implements SipClient {

    /**
     * Header names read once from Settings when the class loads, so later setting changes do not
     * affect them.
     */
    public static final String COST_HEADER = Settings.COST_HEADER.getValue();
    public static final String BALANCE_HEADER = Settings.BALANCE_HEADER.getValue();
    /**
     * Tokens put in the User-Agent header by getUserAgentHeader. FLASH_USER_AGENT also serves as
     * the media provider that call forces for MSRP calls.
     */
    public static final String FLASH_USER_AGENT = "Flash";
    public static final String WEBRTC_USER_AGENT = "WebRTC";
    public static final String WEB_CALL_SERVER = "WebCallServer";

    /**
     * Count of agents that completed init and have not yet passed delayedShutdown. It is logged on
     * each change.
     */
    public static int userAgents = 0;

    private static Logger log = LoggerFactory.getLogger(SipUserAgent.class.getSimpleName());

    SipCalls calls;
    private Timer registrationRefreshTimer;
    private SipProvider sipProvider;
    private SipFactoryHelper sipFactoryHelper;
    /**
     * CSeq counter for this agent's REGISTER requests. getNextCSeqValue increments it before
     * returning, so the first value handed out is 1. failoverRegister resets it to 0.
     */
    private long cseq = 0x0L;
    private AccountManager accountManager;
    private AuthenticationHelper authenticationHelper;
    /**
     * The last REGISTER sent, set by register and by unregister. unregister clones it to build the
     * expiring request.
     */
    private Request registerRequest;
    /**
     * Volatile so that a value written through setRegistered or unregister is visible to other
     * threads calling isRegistered.
     */
    private volatile boolean registered = false;
    /**
     * Set by a successful unregister and by delayedShutdown. While it is true, unregister sends
     * nothing. init clears it.
     */
    private boolean unregisterRequested = false;
    /**
     * Contact used in INVITE params and UPDATE requests. It holds whatever createContactHeader
     * built last.
     */
    private ContactHeader contactHeader;
    private PagerModeClient pagerModeClient;
    private SubscribeClient subscribeClient;
    private WCSClient wcsClient;
    /**
     * Counter changed only through incFailAuthCount and resetFailAuthCount. Callers read it
     * through getFailAuthCount.
     */
    private int failAuthCount = 0;
    private Object shutdownLock = new Object();
    private boolean shutdown = false;
    private boolean initialized = false;

    // sip srv records
    private Deque<SrvRecord> outboundProxySrvRecords;

    // call id for REGISTER
    private CallIdHeader callId;


    public SipUserAgent() {
    }

    /**
     * The account manager and factory helper must exist before init, because init builds the
     * authentication helper from both. After init succeeds, the outbound proxy may be replaced by
     * an SRV-resolved host.
     */
    public SipUserAgent(WCSClient wcsClient, SipCalls calls) throws Exception{
        this.wcsClient = wcsClient;
        this.calls = calls;

        accountManager = new ClientCredentialsManager(wcsClient.getClientConfig());

        sipFactoryHelper = new SipFactoryHelper(this);

        // If init throws, shutdown detaches whatever was attached and the exception is rethrown.
        // Since initialized is still false then, the instance count is not lowered.
        try {
            init(wcsClient.getClientConfig());
        } catch (Exception e) {
            shutdown();
            throw e;
        }

        // resolve ip and port of outbound proxy via SRV lookup
        if (Settings.SIP_SRV_LOOKUP.getValue()) {
            // The SRV lookup runs once per agent. Its records stay in the deque for the failover
            // methods.
            if (outboundProxySrvRecords == null) {
                outboundProxySrvRecords = DnsSrvLocator.lookup(wcsClient.getClientConfig().getOutboundProxy());
            }
            // The constructor takes the record at the tail of the deque. With three records, one
            // is used here and two remain for failoverRegister or failoverCall before they throw.
            if (outboundProxySrvRecords.size() > 0) {
                wcsClient.getClientConfig().setOutboundProxy(outboundProxySrvRecords.pollLast().getHost());
                log.info("Set outbound proxy to " + wcsClient.getClientConfig().getOutboundProxy());
            }
        }
    }

    public static SipUserAgent getSipUserAgent(int port) {
        return null;
    }

    public PagerModeClient getPagerModeClient() {
        return pagerModeClient;
    }

    public SubscribeClient getSubscribeClient() {
        return subscribeClient;
    }

    public void setSubscribeClient(SubscribeClient subscribeClient) {
        this.subscribeClient = subscribeClient;
    }

    /**
     * Nulling the field lets scheduleRegistrationRefresh build a new Timer later. A cancelled
     * java.util.Timer rejects new tasks.
     */
    public void cancelRegistrationRefreshTimer() {
        if (log.isDebugEnabled()) {
            log.info("Cancel registration refresh timer " + registrationRefreshTimer);
        }
        if (registrationRefreshTimer != null) {
            registrationRefreshTimer.cancel();
            registrationRefreshTimer = null;
        }
    }

    /**
     * Sends an UPDATE inside the given dialog, so the dialog supplies the routing and sequence
     * headers. A null dialog makes this a logged no-op.
     */
    public void sendUpdate(Dialog dialog) throws SipException, InvalidArgumentException, ParseException {
        log.info("sendUpdate dialog=" + dialog);
        if (dialog != null) {
            Request request = sipFactoryHelper.createUpdateRequest(dialog, contactHeader);
            ClientTransaction transaction = sipProvider.getNewClientTransaction(request);
            dialog.sendRequest(transaction);
        }
    }

    /**
     * Each call queues one one-shot RegistrationRefreshTask on the agent's single timer. The timer
     * is created on first use and its name carries the login and creation time.
     */
    public void scheduleRegistrationRefresh(int expiresSeconds) {
        if (registrationRefreshTimer == null) {
            registrationRefreshTimer = new Timer("Norvanix-RegistrationRefreshTimer-"+getWCSClient().getClientConfig().getLogin()+"-"+System.currentTimeMillis());
            if (log.isDebugEnabled()) {
                log.info("Refresh timer has been created: " + registrationRefreshTimer);
            }
        }
        RegistrationRefreshTask refreshTask = new RegistrationRefreshTask(this);
        // refresh at 80% of the expiration interval
        long time = (long)(expiresSeconds * 1000 * 0.8);
        registrationRefreshTimer.schedule(refreshTask, time);
        if(log.isDebugEnabled()) {
            log.info("Schedule registration refresh on: "+time+" timer: "+registrationRefreshTimer+" scheduled: "+new Date(refreshTask.scheduledExecutionTime())+" clientId: "+getWCSClient().getClient().getClientId());
        }
    }

    public Request getRegisterRequest() {
        return registerRequest;
    }

    public ContactHeader getContactHeader() {
        return contactHeader;
    }

    /**
     * Builds the Contact for the given port and stores it as the agent's contact, which later
     * INVITEs and UPDATEs reuse.
     */
    public ContactHeader createContactHeader(int port) throws ParseException {
        contactHeader = sipFactoryHelper.createContactHeader(port);
        return contactHeader;
    }

    /**
     * Synchronized with delayedShutdown on this agent. When the configured local port is above
     * zero, the agent is bound to that port; otherwise SipStackManager chooses.
     */
    private synchronized void init(ClientConfig clientConfig) throws Exception {
        unregisterRequested = false;
        // The authentication helper comes from the shared stack and is bound to this agent's
        // account manager. Register, unregister and authenticate use it for challenges and cached
        // credentials.
        authenticationHelper =
                ((SipStackExt) SipStackManager.sipStack).getAuthenticationHelper(accountManager, sipFactoryHelper.getHeaderFactory());

        if (clientConfig.getLocalPort()>0) {
            SipStackManager.addAgentOnPort(this, clientConfig.getLocalPort());
        } else {
            SipStackManager.addAgent(this);
        }
        pagerModeClient = new PagerModeClient(this);
        subscribeClient = new SubscribeClient(this);

        userAgents ++;
        initialized = true;
        log.info("Init instance. Count: "+userAgents+" this: "+this);
    }

    /**
     * Trunk clients are torn down at once. Other clients are torn down after
     * SIP_USER_AGENT_SHUTDOWN_TIMEOUT on a fresh Timer. The refresh timer is cancelled first in
     * both cases, so no REGISTER refresh fires during the delay.
     */
    @Override
    public void shutdown() {
        cancelRegistrationRefreshTimer();

        if (wcsClient instanceof SipTrunkWCSClient) {
            delayedShutdown();
        } else {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    delayedShutdown();
                }
            }, Settings.SIP_USER_AGENT_SHUTDOWN_TIMEOUT.getValue());
        }


    }

    /**
     * Runs only once: the shutdown flag turns repeated calls into no-ops. It clears calls, leaves
     * the stack and closes the pager and subscribe clients.
     */
    public synchronized void delayedShutdown() {
        if (log.isDebugEnabled()) {
            log.info("shutdown this: " + this);
        }

        if (shutdown) {
            if (log.isDebugEnabled()) {
                log.debug("The shutdown is already done: this " + this);
            }
            return;
        }
        shutdown = true;
        // Calls are cleared with a null cause before the agent is removed from the stack.
        calls.clearCalls(null);
        SipStackManager.removeAgent(this);
        // Setting this flag means a later unregister sends nothing.
        unregisterRequested = true;
        if (pagerModeClient != null) {
            try {
                pagerModeClient.close();
            } catch (IOException e) {
                log.error("Can not close instantMessageSupport", e);
            }
        }
        if (subscribeClient != null) {
            subscribeClient.close();
        }

        // The count is lowered only if init had raised it, so an agent whose init failed does not
        // decrement it.
        if (initialized) {
            userAgents--;
            initialized = false;
            log.info("Shutdown instance. Count: " + userAgents + " this: " + this);
        }

    }

    /**
     * Audits the shared SIP stack for dialogs and transactions that no active call holds; the
     * stack is shared by all agents, so the call ids of all of them are passed.
     */
    public void auditSipStack() {
        // Returns without auditing when the shared stack or its listener has not been set up.
        if (SipStackManager.sipStack == null || SipStackManager.sipListener == null) {
            return;
        }
        String auditResult = SipStackManager.sipStack.auditStack(SipStackManager.sipListener.getAllCallsId(),
                Settings.SIP_AUDITOR_DIALOG_TIMEOUT.getValue(), Settings.SIP_AUDITOR_TRANSACTION_TIMEOUT.getValue());
        log.info("Audit results:\n" + auditResult);
    }

    @Override
    public int getSizeOfCalls() {
        // Counts calls across every agent, because the count comes from the shared listener.
        return SipStackManager.sipListener.getAllCallsCount();
    }

    public UserAgentHeader getUserAgentHeader() throws ParseException {
        return getUserAgentHeader(null);
    }

    /**
     * Chooses one token by media provider: WebRTC, then Flash, otherwise WebCallServer. A null
     * provider falls to the last branch when neither check matches it.
     */
    public UserAgentHeader getUserAgentHeader(String mediaProvider) throws ParseException {
        Vector<String> serverInformation = new Vector<String>();
        if (PlayerType.isWebRtc(mediaProvider)) {
            serverInformation.add(WEBRTC_USER_AGENT);
        } else if (PlayerType.isFlash(mediaProvider)) {
            serverInformation.add(FLASH_USER_AGENT);
        } else {
            serverInformation.add(WEB_CALL_SERVER);
        }


        return sipFactoryHelper.buildUserAgentHeader(serverInformation);
    }

    public ReferToHeader getReferToHeader(String address) throws ParseException {
        return sipFactoryHelper.createReferToHeader(address);
    }

    public void injectUserAgentHeader(Request request, String mediaProvider) throws ParseException {
        request.setHeader(getUserAgentHeader(mediaProvider));
    }

    /**
     * Builds the response to the event's request and stamps it with the User-Agent for the given
     * media provider.
     */
    public Response createOkResponse(RequestEvent requestEvent, String mediaProvider) throws ParseException {
        return sipFactoryHelper.createResponse(requestEvent, getUserAgentHeader(mediaProvider));
    }

    /**
     * Pre-increments and returns the counter. It is used for REGISTER creation, for unregister,
     * and to keep the counter in step when a REGISTER challenge is answered.
     */
    public long getNextCSeqValue() {
        cseq ++;
        if (log.isDebugEnabled()) {
            log.debug("getNextCSeqValue: "+cseq);
        }
        return cseq;
    }

    public List<ViaHeader> getViaHeaders() throws Exception {
        List<ViaHeader> vias = new ArrayList<ViaHeader>();
        vias.add(newViaHeader());
        return vias;
    }

    /**
     * The Via uses the external address from SoftphoneFactory, the UDP listening port and a newly
     * generated tag on every call.
     */
    public ViaHeader newViaHeader() throws Exception {
        return sipFactoryHelper.createViaHeader(
                SoftphoneFactory.getExternalInetAddress().getHostAddress(), sipProvider.getListeningPoint("UDP").getPort(),
                Utils.getInstance().generateTag());
    }

    @Override
    public ISoftphoneCall call(CallParams callParams) throws SipBaseException, LicenseRestictionException {
        String caller = callParams.getCaller();
        String callee = callParams.getCallee();
        String visibleName = callParams.getVisibleName();
        Boolean hasVideo = callParams.getHasVideo();
        Map<String, String> additionalParameters = callParams.getInviteParameters();
        boolean msrp = callParams.isMsrp();
        String sdp = callParams.getSdp();
        if (log.isDebugEnabled()) {
            log.debug("call caller: "+caller+" callee: "+callee+" displayName: "+visibleName+" isVideoCall: "+hasVideo+" additionalParameters: "+additionalParameters);
        }
        // Changes the caller's CallParams object itself, so createSipCall and createInviteParams
        // see the Flash provider too.
        if (msrp) {
            // MSRP call can be only Flash
            callParams.setMediaProvider(FLASH_USER_AGENT);
        }
        // trim callee
        callee = callee.trim();
        // After the standard trim, every remaining space is removed. For example, " 10 01 "
        // becomes "1001".
        callee = trim(callee);

        // The validUri flag records whether the cleaned callee already parses as a SIP URI.
        // createInviteRequest uses it when building the request.
        InviteParams inviteParams = createInviteParams(callParams, sipFactoryHelper.isSipUri(callee));
        // Call to invite and get request request.
        Request callRequest;
        try {
            callRequest = sipFactoryHelper.createInviteRequest(inviteParams);
        } catch (ParseException e) {
            throw new SipRequestException("Wrong invite params: " + inviteParams, e);
        } catch (Exception e) {
            throw new SipBaseException("Can not create INVITE REQUEST", e);
        }
        // When SIP_INVITE_PARAMETERS_TO_HEADER is enabled, each parameter becomes a raw header
        // whose body is the map value. Otherwise, parameters become Request-URI parameters.
        // Parameters are dropped when the Request-URI is not a SIP URI.
        if (Settings.SIP_INVITE_PARAMETERS_TO_HEADER.getValue() && additionalParameters != null) {
            Iterator<Map.Entry<String, String>> iterator = additionalParameters.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<String, String> entry = iterator.next();
                SIPHeader sipHeader = new SIPHeader(entry.getKey()) {
                    @Override
                    protected StringBuilder encodeBody(StringBuilder buffer) {
                        return buffer.append(entry.getValue());
                    }
                };
                callRequest.addHeader(sipHeader);
            }
        } else if (additionalParameters != null && callRequest.getRequestURI() instanceof javax.sip.address.SipURI) {
            // the parameters go into the Request-URI
            try {
                // A key or value the URI rejects aborts the whole call with SipRequestException
                // before any transaction exists.
                for (Map.Entry<String, String> entry : additionalParameters.entrySet()) {
                    ((javax.sip.address.SipURI) callRequest.getRequestURI()).setParameter(entry.getKey(), entry.getValue());
                }
            } catch (ParseException e) {
                throw new SipRequestException("Wrong invite parameters: " + additionalParameters, e);
            }
        }
        // The call object must exist before setContent, because the media session is looked up by
        // its id.
        SipCallImpl call = createSipCall(callParams, callRequest);
        setContent(callParams, callRequest, call);

        // create transaction
        ClientTransaction transaction;
        try {
            // The client transaction also creates the dialog. The dialog is stored on the call
            // before sending, so responses can be matched to it.
            transaction = sipProvider.getNewClientTransaction(callRequest);
        } catch (TransactionUnavailableException e) {
            throw new SipBaseException("Can not create client transaction for INVITE REQUEST", e);
        }
        // save dialog
        call.setDialog(transaction.getDialog());
        if (log.isDebugEnabled()) {
            log.info(LogUtils.formatSipMessage(callRequest, true));
        }
        // send the request out.
        try {
            transaction.sendRequest();
        } catch (SipException e) {
            throw new SipBaseException("Can not send INVITE request", e);
        }
        return call;
    }

    @Override
    public void failoverCall(SipCall call) throws SipBaseException, LicenseRestictionException {
        log.info("failover call " + call.getId());
        if (outboundProxySrvRecords.size() > 0) {
            ((SipCallImpl)call).cleanup();
            wcsClient.getClientConfig().setOutboundProxy(outboundProxySrvRecords.pollLast().getHost());
            log.info("Set next outbound proxy to " + wcsClient.getClientConfig().getOutboundProxy());
            call(((SipCallImpl)call).getCallParams());
        } else {
            throw new SipBaseException("No more outbound proxies to try");
        }
    }

    /**
     * Fills InviteParams from CallParams, falling back to the client config for caller and display
     * name. The port comes from the UDP listening point.
     */
    private InviteParams createInviteParams(CallParams callParams, boolean validUri) throws SipBaseException {
        String caller = callParams.getCaller();
        String callee = callParams.getCallee();
        String visibleName = callParams.getVisibleName();
        boolean msrp = callParams.isMsrp();
        boolean local = callParams.isLocal();
        InviteParams inviteParams = new InviteParams();
        inviteParams.setCallee(callee);
        inviteParams.setCaller(caller != null ? caller : wcsClient.getClientConfig().getLogin());
        inviteParams.setDisplayName(visibleName != null ? visibleName : wcsClient.getClientConfig().getVisibleName());
        inviteParams.setMsrp(msrp);
        inviteParams.setLocal(local);

        String callIdValue = callParams.getCallId();
        // A null or empty id gets a fresh Call-ID from the provider. Otherwise the given id is
        // reused so the new INVITE shares the initial call's Call-ID.
        if (Strings.isNullOrEmpty(callIdValue)) {
            // generate new call not related to initial call
            inviteParams.setCallIdHeader(sipProvider.getNewCallId());
        } else {
            // use call_id from initial request
            inviteParams.setCallIdHeader(new CallID(callIdValue));
        }

        inviteParams.setContactHeader(getContactHeader());
        inviteParams.setListeningPort(sipProvider.getListeningPoint("UDP").getPort());
        inviteParams.setValidUri(validUri);
        ViaHeader viaHeader;
        try {
            inviteParams.setUserAgentHeader(getUserAgentHeader(callParams.getMediaProvider()));
        } catch (ParseException e) {
            throw new SipBaseException("Can not set UserAgentHeader", e);
        }
        // Unlike newViaHeader, this Via is built with a null third argument instead of a generated
        // tag.
        try {
            viaHeader = sipFactoryHelper.createViaHeader(
                    SoftphoneFactory.getExternalInetAddress().getHostAddress(), sipProvider.getListeningPoint("UDP").getPort(),
                    null);
        } catch (Exception e) {
            throw new SipBaseException("Can not create via header", e);
        }
        inviteParams.setViaHeader(viaHeader);
        return inviteParams;
    }

    /**
     * Sets the SDP body with per-media directions. When a WebRTC media session already exists for
     * the call and SDP was supplied, that SDP is first applied as the session's remote
     * description.
     */
    private void setContent(CallParams callParams, Request callRequest, SipCallImpl call) throws SipBaseException {
        Boolean hasVideo = callParams.getHasVideo();
        boolean msrp = callParams.isMsrp();
        String sdp = callParams.getSdp();

        SdpDirection audioDirection, videoDirection;
        if (log.isDebugEnabled()) {
            log.debug("sdp == null || (sipCall.isWebRTCMedia() && sipCall.isUseProxy() == true");
        }

        if (wcsClient.getClientMediaSession(call.getId()) != null && sdp!=null) {
            if (log.isDebugEnabled()) {
                log.debug("sdp != null == true");
            }
            try {
                wcsClient.getClientMediaSession(call.getId()).setRemoteSDP(sdp, false, false);
            } catch (Exception e) {
                throw new SipBaseException("Can not setRemoteSDP from WebRTC", e);
            }
        }
        // A medium the caller does not send is offered recvonly unless
        // FORCE_SENDRECV_FOR_OUTGOING_CALLS is set. For example, an audio call without video gives
        // audio sendrecv and video recvonly.
        if (!callParams.getHasAudio() && !Settings.FORCE_SENDRECV_FOR_OUTGOING_CALLS.getValue()) {
            audioDirection = SdpDirection.recvonly;
        } else {
            audioDirection = SdpDirection.sendrecv;
        }
        if (!hasVideo && !Settings.FORCE_SENDRECV_FOR_OUTGOING_CALLS.getValue()) {
            videoDirection = SdpDirection.recvonly;
        } else {
            videoDirection = SdpDirection.sendrecv;
        }
        SdpDirection msrpDirection = null;
        // When msrp is false, the null direction leaves MSRP out of the offer; an MSRP call offers
        // it recvonly.
        if (msrp) {
            msrpDirection = SdpDirection.recvonly;
        }
        try {
            call.setContent(callRequest, audioDirection, videoDirection, msrpDirection, callParams.getSipSDP());
        } catch (RequestException e) {
            throw new SipBaseException("Can not setContent", e);
        }
    }

    /**
     * The license exception is rethrown as is so callers can tell it apart. Any other failure
     * becomes SipBaseException.
     */
    private SipCallImpl createSipCall(CallParams callParams, Request callRequest) throws LicenseRestictionException, SipBaseException {
        String caller = callParams.getCaller();
        String callee = callParams.getCallee();
        String visibleName = callParams.getVisibleName();
        Boolean hasVideo = callParams.getHasVideo();
        Map<String, String> additionalParameters = callParams.getInviteParameters();
        boolean  msrp = callParams.isMsrp();

       try {
           SipCallImpl call;
           log.info("NPE DEBUG callRequest: " + callRequest + " this: " + this + " isMsrpCall: " + msrp);
           // The call id is the Call-ID already placed on the INVITE, so the call and its SIP
           // dialog share one key. The final flag is true when a stream name is given.
           call = new SipCallImpl(((CallID) callRequest.getHeader("Call-ID")).getCallId(), this, msrp, null, callParams.getMediaProvider(), callParams.getParentCall(), callParams.getRtmpUrl(), !Strings.isNullOrEmpty(callParams.getStreamName()));
           call.applyCallParams(callParams);
           // A non-empty RTMP URL starts the call in the RTMP wait state.
           if (!Strings.isNullOrEmpty(callParams.getRtmpUrl())) {
               call.setRtmpStreamStatus(RtmpStreamStatus.RTMP_STREAM_WAIT);
           }
           call.setIncoming(false);
           call.setInviteParameters(additionalParameters);

           // A "sip:user@host" value is reduced to its user part. For example, "sip:1001@pbx"
           // gives "1001". Values without the "sip:" prefix or without "@" are kept whole.
           int index = callee.indexOf("@");
           if (callee.indexOf("sip:") == 0 && -1 != index) {
               call.setCallee(callee.substring(4, index));
           } else {
               call.setCallee(callee);
           }
           // The callee's visible name is always the full value, not the stripped user part.
           call.setCalleeVisibleName(callee);
           if (caller != null) {
               index = caller.indexOf("@");
               if (caller.indexOf("sip:") == 0 && -1 != index) {
                   call.setCaller(caller.substring(4, index));
               } else {
                   call.setCaller(caller);
               }
           } else {
               call.setCaller(wcsClient.getClientConfig().getLogin());
           }
           call.setCallerVisibleName(visibleName != null ? visibleName : wcsClient.getClientConfig().getVisibleName());
           call.setVideoCall(hasVideo);
           return call;
       } catch (LicenseRestictionException e) {
           throw e;
       } catch (Exception e) {
           throw new SipBaseException("Can not create sipCall", e);
       }
    }

    @Override
    public void register(boolean firstTimeRegistration) throws SipBaseException{
        if (log.isDebugEnabled()) {
            log.info("register");
        }
        Request request;
        try {
            request = createRegisterMessage();
        } catch (Exception e) {
            throw new SipBaseException("Can not create REGISTER message", e);
        }

        // Authorization is added before the transaction is created, so the sent message includes
        // it.
        addAuthenticationHeaders(firstTimeRegistration, request);

        ClientTransaction ctx;
        try {
            ctx = sipProvider.getNewClientTransaction(request);
        } catch (TransactionUnavailableException e) {
            throw new SipBaseException("Can not create client transaction for REGISTER REQUEST", e);
        }
        if (log.isDebugEnabled()) {
            log.info(LogUtils.formatSipMessage(request, true));
        }
        try {
            ctx.sendRequest();
        } catch (SipException e) {
            throw new SipBaseException("Can not send REGISTER request", e);
        }

        registerRequest = request;
    }

    @Override
    public void failoverRegister() throws SipBaseException {
        if (log.isDebugEnabled()) {
            log.debug("failover register");
        }
        cseq = 0x0;
        if (outboundProxySrvRecords.size() > 0) {
            wcsClient.getClientConfig().setOutboundProxy(outboundProxySrvRecords.pollLast().getHost());
            log.info("try next outbound proxy " + wcsClient.getClientConfig().getOutboundProxy());
            register(true);
        } else {
            throw new SipBaseException("No more outbound proxies to try");
        }
    }

    private void addAuthenticationHeaders(boolean firstTimeRegistration, Request request) throws SipBaseException {
        // This runs only when ADD_REGISTER_AUTH_HEADERS is enabled; otherwise REGISTER goes out
        // without Authorization and waits for a challenge.
        if (Settings.ADD_REGISTER_AUTH_HEADERS.getValue()) {
            if (log.isDebugEnabled()) {
                log.debug("addAuthenticationHeaders initial: " + firstTimeRegistration);
            }
            if (firstTimeRegistration) {
                try {
                    populateAuthorizationHeaderFields(request);
                } catch (ParseException e) {
                    throw new SipBaseException("Can not populateAuthorizationHeaderFields", e);
                }
            } else {
                authenticationHelper.setAuthenticationHeaders(request);
            }
        }
    }

    /**
     * Builds an Authorization with username, realm, and a URI of "sip:" plus the domain. Nonce and
     * response are empty, so the header names the account before any challenge arrives.
     */
    public void populateAuthorizationHeaderFields(Request request) throws ParseException {
        log.info("populateAuthorizationHeaderFields");
        Authorization authorization = new Authorization();
        authorization.setUsername(wcsClient.getClientConfig().getAuthenticationName());
        authorization.setRealm(wcsClient.getClientConfig().getDomain());
        authorization.setURI(sipFactoryHelper.parseUri("sip:" + wcsClient.getClientConfig().getDomain()));
        authorization.setNonce("");
        authorization.setResponse("");
        request.setHeader(authorization);
    }

    @Override
    public void unregister(String cause) throws SipBaseException {
        log.info("unregister by " + cause);
        if (!unregisterRequested && wcsClient.getClientConfig().isRegRequired()) {
            calls.clearCalls(cause);
            // The clone keeps the Call-ID, From, To and Contact of the last REGISTER, so the
            // registrar treats it as the same binding.
            Request request = (Request)registerRequest.clone();
            try {
                // Both the Expires header and the Contact expires are set to 0, and the CSeq is
                // advanced past the last REGISTER.
                request.getExpires().setExpires(0);
                request.setHeader(sipFactoryHelper.createCSeqHeader(getNextCSeqValue(), "REGISTER"));
                ((ContactHeader)request.getHeader("Contact")).setExpires(0);
            } catch (Exception e) {
                throw new SipBaseException("Can not set expires or cseq header in unregister REQUEST", e);
            }

            // The cloned branch belongs to the earlier transaction. It is removed so the new
            // client transaction can assign its own branch.
            ViaHeader via = (ViaHeader)request.getHeader("Via");
            if (via != null) {
                via.removeParameter("branch");
            }
            // Either cached credentials are applied, or Authorization and Proxy-Authenticate are
            // removed so stale values are not sent.
            if (Settings.ADD_REGISTER_AUTH_HEADERS.getValue()) {
                authenticationHelper.setAuthenticationHeaders(request);
            } else {
                request.removeHeader(Authorization.NAME);
                request.removeHeader("Proxy-Authenticate");
            }

            try {
                sipProvider.getNewClientTransaction(request).sendRequest();
            } catch (Exception e) {
                throw new SipBaseException("Can not send unregister REQUEST", e);
            }

            subscribeClient.unSubscribeAll();

            if (log.isDebugEnabled()) {
                log.info(LogUtils.formatSipMessage(request, true));
            }
            // The state is updated only after a successful send. A failed send leaves unregister
            // callable again.
            registered = false;
            registerRequest = request;
            unregisterRequested = true;
        }
    }

    /**
     * Answers a 401 or 407 challenge by letting the authentication helper rebuild and resend the
     * original request on a new client transaction.
     */
    public void authenticate(ResponseEvent responseEvent) throws SipBaseException {
        ClientTransaction challengeTid = responseEvent.getClientTransaction();
        Response response = responseEvent.getResponse();

        ClientTransaction ctx;
        try {
            // The helper caches the credentials for 3600 seconds, so later requests can carry them
            // through injectAuthenticationHeaders.
            ctx = authenticationHelper.handleChallenge(response, challengeTid, sipProvider, 3600);
        } catch (SipException e) {
            throw new SipBaseException("Can not create authentication transaction", e);
        }

        // The resent REGISTER uses a higher CSeq. Advancing the counter keeps the next REGISTER
        // from this agent above it.
        if (ctx.getRequest().getMethod().equals("REGISTER")) {
            getNextCSeqValue();
        }
        if (log.isDebugEnabled()) {
            log.info(LogUtils.formatSipMessage(ctx.getRequest(), true));
        }
        try {
            ctx.sendRequest();
        } catch (SipException e) {
            throw new SipBaseException("Can not send authentication transaction", e);
        }
    }

    public SipProvider getSipProvider() {
        return sipProvider;
    }

    public void setSipProvider(SipProvider sipProvider) {
        this.sipProvider = sipProvider;
    }

    @Override
    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    /**
     * Drops every space character and keeps all other characters, tabs included, in order. An
     * empty input gives an empty string.
     */
    private String trim(String stringTrim) {
        String destination = "";
        for (int i=0; i<stringTrim.length(); i++) {
            char ch = stringTrim.charAt(i);
            if (ch!=' ') {
                destination += ch;
            }
        }
        return destination;
    }

    /**
     * The arguments are evaluated left to right, so the CSeq is taken after the Via and Call-ID
     * are built.
     */
    private Request createRegisterMessage() throws Exception {
        return sipFactoryHelper.createRegisterRequest(getViaHeaders(),getRegisterCallId(),
                getNextCSeqValue(), getUserAgentHeader(), getQValue(), getContactParams());
    }

    private String getQValue() {
        return wcsClient.getClientConfig().getQValue();
    }

    private String getContactParams() {
        return wcsClient.getClientConfig().getContactParams();
    }

    /**
     * The REGISTER Call-ID is created once on first use. It is reused by every REGISTER, and by
     * XCAP digest authentication, for the life of the agent.
     */
    private CallIdHeader getRegisterCallId() {
        if (callId == null) {
            callId = sipProvider.getNewCallId();
        }
        return callId;
    }

    public void injectAuthenticationHeaders(Request request) {
        authenticationHelper.setAuthenticationHeaders(request);
    }

    @Override
    public SipCall getCall(String callId) {
        return calls.getCall(callId);
    }

    @Override
    public SipCalls getCalls() {
        return calls;
    }

    /**
     * Forwards the balance string to the client's callback handler with an empty message object.
     */
    public void notifyBalance(String balanceString) {
        if (log.isDebugEnabled()) {
            log.debug("notifyBalance wcsClient: "+wcsClient);
            log.debug("notifyBalance this.wcsClient.getCallbackHandler(): "+ wcsClient.getCallbackHandler());
        }
        wcsClient.getCallbackHandler().notifyBalance(balanceString, new SipMessageObject());
    }

    /**
     * Wraps the registrar's response in a message object so the callback handler can see its
     * headers.
     */
    public void registered(Response response) {
        wcsClient.getCallbackHandler().registered(new SipMessageObject(response));
    }

    public void unregistered(Response response) {
        wcsClient.getCallbackHandler().unregistered(new SipMessageObject(response));
    }

    public void fail(String cause) {
        wcsClient.getCallbackHandler().fail(cause, null);
    }

    /**
     * The port of the UDP listening point. Via, Contact matching and toString all rely on it.
     */
    public int getListeningPort() {
        return sipProvider.getListeningPoint("UDP").getPort();
    }

    public boolean isUnregisterRequested() {
        return unregisterRequested;
    }

    @Override
    public WCSClient getWCSClient() {
        return wcsClient;
    }

    public SipFactoryHelper getSipFactoryHelper() {
        return sipFactoryHelper;
    }

    public void setSipFactoryHelper(SipFactoryHelper sipFactoryHelper) {
        this.sipFactoryHelper = sipFactoryHelper;
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }

    @Override
    public void sendInstantMessage(InstantMessage instantMessage) throws SipBaseException {
        pagerModeClient.sendMessage(instantMessage);
    }

    @Override
    public void sendInfo(InfoParams infoParams) throws SipBaseException {
        if (log.isDebugEnabled()) {
            log.info("sendInfo " + infoParams);
        }
        String callId = infoParams.getCallId();
        SipCallImpl sipCall = (SipCallImpl)getCall(callId);
        if (sipCall.isFake()) {
            throw new SipBaseException("No such call: " + callId);
        }
        Request request;
        try {
            request = sipCall.getDialog().createRequest("INFO");
            sipFactoryHelper.setMessageBody(request, infoParams.getContentType(), infoParams.getBody());
            // Content-Length counts UTF-8 bytes, not characters. For example, "é" adds 2.
            sipFactoryHelper.setContentLength(request, infoParams.getBody().getBytes("UTF-8").length);

        } catch (Exception e) {
            throw new SipBaseException("Can not crete INFO request withing the dialog: " + sipCall.getDialog(), e);

        }
        try {
            // The transaction comes from the provider of the agent that owns the call, and the
            // request is sent through the call's dialog.
            ClientTransaction transaction = sipCall.getSipUserAgent().getSipProvider().getNewClientTransaction(request);
            sipCall.getDialog().sendRequest(transaction);
        } catch (Exception e) {
            throw new SipBaseException("Can not send INFO requst withing the dialog: " + sipCall.getDialog(), e);
        }
    }

    @Override
    public void sendResponse(Request request, int responseCode) throws SipBaseException {
        if (log.isDebugEnabled()) {
            log.info("sendResponse " + responseCode + " on " + request.getMethod());
        }
        ServerTransaction serverTransaction;
        try {
            serverTransaction = getSipProvider().getNewServerTransaction(request);
        } catch (Exception e) {
            throw new SipBaseException("Can not create server transaction", e);

        }
        Response response;
        try {
            response = sipFactoryHelper.getMessageFactory().createResponse(responseCode, request);
            // OPTIONS responses also advertise the supported methods in Allow and English in
            // Accept-Language.
            if (request.getMethod().equals("OPTIONS")) {
                response.setHeader(new Allow(SipEventDispatcher.SUPPORTED_METHODS_STRING));
                AcceptLanguageHeader acceptLanguage = new AcceptLanguage();
                acceptLanguage.setAcceptLanguage(Locale.ENGLISH);
                response.addHeader(acceptLanguage);
            }
        } catch (Exception e) {
            throw new SipBaseException("Can not create response", e);
        }
        try {
            serverTransaction.sendResponse(response);
        } catch (Exception e) {
            throw new SipBaseException("Can not send response", e);
        }
    }

    public Timer getRegistrationRefreshTimer() {
        return registrationRefreshTimer;
    }

    public void setRegistrationRefreshTimer(Timer registrationRefreshTimer) {
        this.registrationRefreshTimer = registrationRefreshTimer;
    }

    public int getFailAuthCount() {
        return failAuthCount;
    }

    public void incFailAuthCount() {
        failAuthCount ++;
    }

    public void resetFailAuthCount() {
        failAuthCount = 0;
    }

    @Override
    public String toString(){
        String login = "";
        String assignedPort = "";
        String listeningPort ="";
        if (wcsClient != null && wcsClient.getClientConfig() != null) {
            login = wcsClient.getClientConfig().getLogin();
            assignedPort = Integer.toString(sipProvider.getListeningPoint("UDP").getPort());
        }

        if (sipProvider.getListeningPoint("UDP") != null) {
            listeningPort = Integer.toString(sipProvider.getListeningPoint("UDP").getPort());
        }

        return "SIP UA: login: "+ login +" assignedPort: " + assignedPort + " listeningPort: " + listeningPort;
    }

    public String parsePAssertedIdentity(Message message) {
        return parsePHeaderList(message, "P-Asserted-Identity");
    }

    /**
     * Joins every header of that name with commas after removing angle brackets and reducing SIP
     * URIs to their user part. Headers are kept in message order. When none exist, it returns an
     * empty string.
     */
    public String parsePHeaderList(Message message, String headerName) {
        Iterator<Header> iter = message.getHeaders(headerName);
        StringBuffer allheaders = new StringBuffer();
        while (iter.hasNext()) {
            SIPHeader header = (SIPHeader) iter.next();
            String value = header.getHeaderValue().replaceAll("<", "").replaceAll(">", "");
            allheaders.append(stripIfSipUri(value));
            if (iter.hasNext()) {
                allheaders.append(",");
            }
        }
        String result = allheaders.toString();
        if (!Strings.isNullOrEmpty(result)) {
            log.info("parsePHeaderList " + headerName + " result: " + result);
        }
        return result;
    }

    /**
     * Values containing "sip:" are reduced. When parsing fails, the error is logged and the value
     * is returned unchanged.
     */
    private String stripIfSipUri(String value) {
        if (value.contains("sip:")) {
            try {
                SipFactoryHelper factoryHelper = getSipFactoryHelper();
                // A bare URI such as "sip:1001@host" yields only the user, "1001".
                if (value.startsWith("sip")) {
                    SipUri uri = (SipUri) factoryHelper.parseUri(value);
                    return uri.getUser();
                } else {
                    // A value such as "\"Alice\" sip:1001@host" splits into the display part and
                    // the URI. Quotes are removed and the result is "Alice 1001".
                    String displayName = value.split("sip")[0];
                    SipUri uri = (SipUri) factoryHelper.parseUri("sip" + value.split("sip")[1]);
                    return displayName.trim().replaceAll("\"", "") + " " + uri.getUser();
                }
            } catch (ParseException e) {
                log.error("Can not parse pAIdentity " + value, e);
            }
        }
        return value;
    }

    /**
     * Adds P-Asserted-Identity from the configured P-Associated URI. Without one configured, the
     * message is left as is.
     */
    public void addPaiHeaders(Message message) throws ParseException {
        String pAssociatedUri = getWCSClient().getClientConfig().getPAssociatedUri();
        if (pAssociatedUri == null) {
            log.info("addPaiHeaders: no pAssociatedUri available");
            return;
        }
        message.setHeader(getSipFactoryHelper().createPAssertedIdentityList(pAssociatedUri));
    }

    @Override
    public void subscribe(SubscribeParams params) throws SipBaseException {
        try {
            getSubscribeClient().subscribe(params);
        } catch (SubscribeException e) {
            throw new SipBaseException("Can not subscribe", e);
        }
    }

    @Override
    public void sendXcapRequest(XcapParams xcapParams) throws SipBaseException {
        String uri = xcapParams.getUri();
        String identity = getSipFactoryHelper().normalizeSipUri(getWCSClient().getClientConfig().getLogin());
        // Every "%username" in the configured URI becomes the normalized login identity.
        final String xcapUrl = uri.replaceAll("%username", identity);
        final String password = getWCSClient().getClientConfig().getPassword();
        final String domain = getWCSClient().getClientConfig().getDomain();
        Map<String, String> headers = new HashMap<String, String>();
        URL url;
        HttpClient client;
        String response = "";
        int code;

        // The same identity is sent in the 3GPP intended-identity header. The map is reused for
        // the authenticated retry.
        headers.put("X-3GPP-Intended-Identity", identity);

        try {
            url = new URL(xcapUrl);
            client = new HttpClient(url, false);
        } catch (MalformedURLException e) {
            throw new SipBaseException("Can not create http client", e);
        }

        log.info("Send XCAP HTTP GET --->\nuri:{}\nheaders:{}\n", xcapUrl, headers.toString());
        try {
            code = client.execute(headers);
            // The body is read only on 200. On other codes, the response string stays empty.
            if (code == 200) {
                InputStream result = client.openInputStream();
                if (Settings.TRACE_SOCKET_FD.getValue()) {
                    log.info("XCAP url " + xcapUrl + " " + "ALLOCATED_SOCKET_DESCRIPTOR:" + client.getOpenedFd(result));
                }
                response = IOUtils.toString(result);
            }
        } catch (Exception e) {
            throw new SipBaseException("Can not execute HTTP request", e);
        } finally {
            client.closeConnection();
        }

        if (code == 401) {
            process401(xcapUrl, identity, password, domain, headers, client, url, response);
        } else if (code == 200) {
            getWCSClient().getCallbackHandler().notifyXcapResponse(response, xcapUrl);
        } else {
            throw new SipBaseException("Wrong xcap request");
        }
    }

    /**
     * Parses the challenge from the first client, computes a digest for GET on the same URL and
     * repeats the request once on a new connection. On success, the callback handler is notified.
     */
    private void process401(String xcapUrl, final String username, final String password, final String domain,
            Map<String, String> headers, HttpClient client, URL url, String result) throws SipBaseException {
        int code;
        // The parser expects a full header line, so the header name is put in front of the raw
        // challenge value.
        WWWAuthenticateParser parser = new WWWAuthenticateParser("WWW-Authenticate: " + client.getWwwAuthenticate());

        WWWAuthenticate wwwAuthenticate;
        try {
            wwwAuthenticate = (WWWAuthenticate) parser.parse();
        } catch (ParseException e) {
            throw new SipBaseException("Can not parse WWWAuthenticate header of challenge response", e);
        }

        // Credentials built from the login identity, the config password and the config domain.
        UserCredentials userCredentials = new UserCredentials() {
            @Override
            public String getUserName() {
                return username;
            }

            @Override
            public String getPassword() {
                return password;
            }

            public String getSipDomain() {
                return domain;
            }
        };

        Object authorizationObject;
        try {
            // The REGISTER Call-ID is passed to the helper as its call id argument.
            authorizationObject = new RtspAuthenticationHelperImpl().getAuthorization("GET", xcapUrl, null, wwwAuthenticate, userCredentials, getRegisterCallId().getCallId());
        } catch (ParseException e) {
            throw new SipBaseException("Can not create authorization for XCAP request", e);
        }

        // split "Name: value" of the authorization header into the HTTP header map
        String authString = authorizationObject.toString();
        // The text before the first colon becomes the header name. The value starts two characters
        // after the colon and drops the final two characters. For example, "Authorization: Digest
        // x" followed by CRLF gives "Authorization" and "Digest x".
        int i = authString.indexOf(":");
        headers.put(authString.substring(0, i), authString.substring(i + 2, authString.length() - 2));
        log.info("Send XCAP HTTP digest authentication\nmethod:{}\nuri:{}\nheaders:{}\n", "GET",xcapUrl,headers.toString());
        try {
            // A new client is used for the retry because the first connection is already closed.
            client = new HttpClient(url, false);
            code = client.execute(headers);
            if (code == 200) {
                InputStream result1 = client.openInputStream();
                if (Settings.TRACE_SOCKET_FD.getValue()) {
                    log.info("XCAP with auth url " + xcapUrl + " " + "ALLOCATED_SOCKET_DESCRIPTOR:" + client.getOpenedFd(result1));
                }
                result = IOUtils.toString(result1);
                log.info("XCAP Received response with content:\n" + result);
            }
        } catch (Exception e) {
            throw new SipBaseException("Can not send http digest authorization", e);
        } finally {
            client.closeConnection();
        }

        // Only a 200 on the retry reaches the callback handler. Any other status, including a
        // second 401, throws.
        if (code == 200) {
            getWCSClient().getCallbackHandler().notifyXcapResponse(result, xcapUrl);
        } else {
            throw new SipBaseException("Can not authentciate xcapRequest");
        }
    }

    /**
     * Returns the peer's User-Agent value, or null when the header is absent.
     */
    public String getRemoteUserAgent(Message message) {
        UserAgent userAgent = (UserAgent)message.getHeader("User-Agent");
        return userAgent != null ? userAgent.getHeaderValue():null;
    }

    /**
     * A Contact matches when its URI text contains a colon followed by this agent's UDP port. For
     * example, port 5060 matches "sip:1001@host:5060".
     */
    public boolean matchesContact(Contact contact) {
        if (log.isDebugEnabled()) {
            log.debug("matchesContact: "+contact+" port: "+getListeningPort());
        }
        return contact.getAddress().getURI().toString().contains(":"+getListeningPort());
    }

    public boolean isShutdown() {
        return shutdown;
    }
}
