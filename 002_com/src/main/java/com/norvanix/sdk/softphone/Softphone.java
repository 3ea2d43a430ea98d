/*
 * Wraps one SIP user agent and its call registry on behalf of a single WCSClient. The constructor
 * checks that the outbound proxy resolves and that the license allows another connect, then builds
 * the agent and registers it when the client config asks for that. Per-call methods look the call
 * up by id, tag the logging MDC with call id and login, and delegate to the SipCall. Account-level
 * requests (messages, INFO, responses, subscriptions, XCAP) go to the user agent, with
 * SipBaseException rewrapped as SoftphoneException. License feature checks gate video, chat and
 * non-WebRTC players, and a failed check leaves the agent and registry null, so release then does
 * nothing.
 */
package com.norvanix.sdk.softphone;

import com.norvanix.media.PlayerType;
import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.sip.request_params.CallParams;
import com.norvanix.sdk.sip.request_params.InfoParams;
import com.norvanix.sdk.sip.request_params.SubscribeParams;
import com.norvanix.sdk.sip.request_params.XcapParams;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sdk.softphone.exception.SoftphoneException;
import com.norvanix.media.session.MediaSession;
import com.norvanix.server.Server;
import com.norvanix.server.commons.api.license.exception.LicenseCheckException;
import com.norvanix.server.commons.rmi.data.impl.DTMF;
import com.norvanix.sip.auth.SipBaseException;
import com.norvanix.sip.SipClient;
import com.norvanix.sip.call.SipCalls;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.util.ThreadDumper;
import com.google.common.collect.Lists;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class Softphone implements ISoftphone {

    /**
     * The logger category is the class name with a leading underscore, so logging configuration
     * has to use that prefixed name.
     */
    private static Logger log = LoggerFactory.getLogger("_" + Softphone.class.getName());
    /**
     * Only its debug level is consulted: it switches MDC tagging on or off in both setContext
     * overloads.
     */
    private static Logger contextLog = LoggerFactory.getLogger("contextLog");

    /**
     * Assigned only by call() and answer(), and never cleared, so it still names a call after that
     * call is hung up.
     */
    private String currentCallId;
    private SipUserAgent sipUserAgent;
    private SipCalls calls;
    private MediaSession rtcSession;
    private WCSClient rtmpClient;
    /**
     * Stored by release() for unregister() to read; it is null if unregister() runs before any
     * release.
     */
    private String releaseReason;
    /**
     * Held only for the getter and setter; call() takes its parameters from the caller, not from
     * here.
     */
    private CallParams defaultCallParams;

    public Softphone(WCSClient rtmpClient) throws Exception {
        this.rtmpClient = rtmpClient;

        // A name that cannot be resolved is reported to the client as WRONG_SIPPROVIDER_ADDRESS,
        // and the constructor returns normally with no agent.
        if (!checkHostAddress(rtmpClient.getClientConfig().getOutboundProxy())) {
            log.info("Sip provider address is WRONG!");
            rtmpClient.getCallbackHandler().fail("WRONG_SIPPROVIDER_ADDRESS", null);
            sipUserAgent = null;
            calls = null;

            return;
        }

        if (log.isDebugEnabled()) log.debug("instance count: " + SipUserAgent.userAgents);

        try {
            // The count passed is the number of agents before this one is created, so the license
            // sees the connects already open.
            if (!Server.licenseManager.isConnectsAllowed(SipUserAgent.userAgents)) {
                failValidation("Maximum available connects have been exceed for this license " + SipUserAgent.userAgents);
                return;
            }
        } catch (LicenseCheckException e) {
            failValidation("License error " + e.getMessage());
            return;
        }

        // The registry is created first because the user agent is built around it; getCalls()
        // returns this same object.
        calls = new SipCalls();
        sipUserAgent = new SipUserAgent(rtmpClient, calls);

        // The SIP dump runs only for a dump level above zero, and it watches the UDP listening
        // port that the new agent has just opened.
        if (Settings.CLIENT_DUMP_LEVEL.getValue() > 0) {
            ClientConfig cfg = rtmpClient.getClientConfig();
            // dump SIP traffic on the user agent's UDP port into the client's log folder
            rtmpClient.setSipDumpProcess(
                    ThreadDumper.startTimedDump(Lists.newArrayList(sipUserAgent.getSipProvider().getListeningPoint("UDP").getPort()), cfg.getLogFolder(), "SipDump", 0L)
            );
        }

        // Setting the context before registering makes the registration log lines carry the login.
        setContext(sipUserAgent);

        assert sipUserAgent != null;
        // Registration happens only when the config requires it and the agent has no pending
        // unregister request.
        if (rtmpClient.getClientConfig().isRegRequired() && !sipUserAgent.isUnregisterRequested())
            register();
    }

    /**
     * failValidation reports LICENSE_RESTRICTION through the callback instead of throwing, so this
     * method returns normally even when the license refuses Flash.
     */
    @Override
    public void validateProvider(String implementation) throws SoftphoneException {
        // non-WebRTC clients need the flash fallback feature in the license
        if (!PlayerType.isWebRtc(implementation)) {
            try {
                if (!Server.licenseManager.isFeatureAllowed("flash_fallback_audio")) {
                    failValidation("Flash implementation is not supported by this license. Please use WebRTC clients.");
                }
            } catch (LicenseCheckException e) {
                failValidation("Licensing error " + e.getMessage());
            }
        }
    }

    /**
     * Logs the reason, notifies the client and detaches the agent and registry, which turns
     * release() into a no-op for this instance.
     */
    private void failValidation(String reason) {
        log.error(reason);
        rtmpClient.getCallbackHandler().fail("LICENSE_RESTRICTION", null);
        sipUserAgent = null;
        calls = null;
    }

    /**
     * Only a name lookup or literal parse is done; no connection to the proxy is tried.
     */
    private boolean checkHostAddress(String outboundProxy) {
        try {
            InetAddress.getByName(outboundProxy);
            return true;

        } catch (UnknownHostException e) {
            return false;
        }
    }

    @Override
    public SipCall getCall(String callId) { return calls.getCall(callId); }

    @Override
    public SipCall getCurrentCall() {
        // Null until the first call() or answer() on this instance.
        if (currentCallId == null) return null;
        return calls.getCall(currentCallId);
    }

    @Override
    public ISoftphoneCall call(CallParams params) throws SoftphoneException, LicenseRestictionException {
        setContext(sipUserAgent);

        // The flag is cleared on the caller's own params object, so the caller sees hasVideo false
        // after this returns.
        if (!validateVideo()) {
            log.info("call - Drop video support if video feature is not validated");
            params.setHasVideo(false);
        }

        ISoftphoneCall _call;
        try {
            _call = sipUserAgent.call(params);
        } catch (SipBaseException e) {
            throw new SoftphoneException("Can not call, params: " + params, e);
        }

        assert _call != null;
        // Each new outgoing call replaces the current call id.
        currentCallId = _call.getId();

        return _call;
    }

    @Override
    public void answer(String callId, Boolean hasVideo, String remoteSdp, String[] customHeaders) throws SoftphoneException {
        // The id becomes current before the lookup, even when no call with that id is registered.
        this.currentCallId = callId;
        SipCall call = getCall(callId);

        setContext(call);

        if (!validateVideo()) {
            log.info("answer - Drop video support if video feature is not validated");
            hasVideo = false;
        }

        call.answer(hasVideo, remoteSdp, customHeaders);
    }

    /**
     * Video is allowed when any one of seven codec features is licensed, and the check stops at
     * the first allowed one. A license error becomes a SoftphoneException, which aborts call() or
     * answer() before any SIP work.
     */
    boolean validateVideo() throws SoftphoneException {
        try {
            return Server.licenseManager.isFeatureAllowed("rtc2rtc_vp8") ||
                    Server.licenseManager.isFeatureAllowed("rtc2sip_vp8") ||

                    Server.licenseManager.isFeatureAllowed("rtc2sip_h263") ||
                    Server.licenseManager.isFeatureAllowed("rtc2sip_h264") ||

                    Server.licenseManager.isFeatureAllowed("flash2sip_h263") ||
                    Server.licenseManager.isFeatureAllowed("flash2sip_h264") ||
                    Server.licenseManager.isFeatureAllowed("flash2flash_h264");
        } catch (LicenseCheckException e) {
            throw new SoftphoneException("Licensing error", e);
        }
    }

    @Override
    public void updateCallToVideo(String callId) throws SoftphoneException {
        SipCall call = getCall(callId);
        setContext(call);
        call.updateCallToVideo();
    }

    @Override
    public void changeMedia(String callId, String mediaType) throws SoftphoneException {
        SipCall call = getCall(callId);
        setContext(call);
        call.changeMedia(mediaType);
    }

    @Override
    public void hangup(String callId) throws SoftphoneException {
        SipCall call = getCall(callId);
        setContext(call);

        // A callId not in the registry yields the fake call, which has no id, so it takes the
        // warning branch.
        if (call.getId() != null) {
            // This clearing text is passed to the call as the hangup reason.
            call.hangup("Normal call clearing");
        } else {
            log.warn("can't hangup, call with callId " + callId + " doesn't exist");
        }
    }

    @Override
    public void transfer(String callId, String referTo) throws SoftphoneException {
        SipCall call = getCall(callId);
        setContext(call);

        call.transfer(referTo);
    }

    @Override
    public void hold(String callId, Boolean onHold, boolean playHoldMusic) throws SoftphoneException {
        SipCall call = getCall(callId);
        setContext(call);
        call.hold(onHold, playHoldMusic);
    }

    @Override
    public void release(String reason) throws SoftphoneException {
        // With no agent, for example after a failed license check, release returns without doing
        // anything.
        if (sipUserAgent != null) {
            // The reason is stored first because unregister() reads it from the field.
            releaseReason = reason;
            setContext(sipUserAgent);

            if (log.isDebugEnabled()) {
                log.info("release");
            }

            try {
                if (isRegister()) {
                    unregister();
                }
            } finally {
                // The agent is shut down even when unregister throws, and that exception still
                // propagates to the caller.
                sipUserAgent.shutdown();
            }
        }
    }

    @Override
    public void register() throws SoftphoneException {
        setContext(sipUserAgent);

        assert sipUserAgent != null;
        try {
            sipUserAgent.register(true);
        } catch (SipBaseException e) {
            throw new SoftphoneException("Can not register softphone instance", e);
        }
    }

    @Override
    public void unregister() throws SoftphoneException {
        setContext(sipUserAgent);
        try {
            sipUserAgent.unregister(releaseReason);
        } catch (SipBaseException e) {
            throw new SoftphoneException("Cannot unregister softphone instance", e);
        }
    }

    @Override
    public boolean isRegister() {
        // Gives false for an instance whose agent was never built or was detached.
        if (sipUserAgent != null) return sipUserAgent.isRegistered();
        else return false;
    }

    @Override
    public void sendDtmf(DTMF dtmf) throws SoftphoneException {
        // The call is looked up twice with the same id, once for the MDC context and once for the
        // DTMF send.
        setContext(getCall(dtmf.getCallId()));
        getCall(dtmf.getCallId()).sendDtmf(dtmf.getDtmf(), dtmf.getType());
    }

    @Override
    public SipCalls getCalls() {
        return calls;
    }

    /**
     * MDC tagging is skipped unless contextLog is at debug. A null anywhere along the client and
     * config chain is caught, so a missing login never interrupts the SIP operation.
     */
    private void setContext(SipClient sipClient) {
        if (sipClient != null && contextLog.isDebugEnabled()) {
            try {
                MDC.put("login", sipClient.getWCSClient().getClientConfig().getLogin());
            } catch (NullPointerException e) {
                if (log.isDebugEnabled()) {
                    log.info("Can not put login into MDC logs");
                }
            }
        }
    }

    /**
     * The login comes from this softphone's agent, not from the call, and any failure is caught
     * for each of the two keys separately.
     */
    private void setContext(SipCall call) {
        if (contextLog.isDebugEnabled() && call != null) {
            try {
                MDC.put("callId", call.getId());
            } catch (Exception e) {
                log.info("Can not put callId into MDC logs");
            }
            try {
                MDC.put("login", sipUserAgent.getWCSClient().getClientConfig().getLogin());
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.info("Can not put login into MDC logs");
                }
            }
        }
    }

    /**
     * Either plain or simple messaging in the license is enough. With neither, the send is refused
     * with a SoftphoneException.
     */
    private void validateChatFeatures() throws SoftphoneException {
        boolean chatPlainAllowed;
        boolean chatSimpleAllowed;
        try {
            chatPlainAllowed = Server.licenseManager.isFeatureAllowed("ws_im_plain");
            chatSimpleAllowed = Server.licenseManager.isFeatureAllowed("ws_im_simple");
        } catch (LicenseCheckException e) {
            throw new SoftphoneException("Licensing error", e);
        }

        if (log.isDebugEnabled()) {
            log.debug("validateChatFeatures"
                    + " chatPlainAllowed: " + chatPlainAllowed
                    + " chatSimpleAllowed: " + chatSimpleAllowed);
        }

        if (!chatPlainAllowed && !chatSimpleAllowed) {
            throw new SoftphoneException("Chat features are not supported in this license!");
        }
    }

    @Override
    public void sendInstantMessage(InstantMessage params) throws SoftphoneException {
        // Only instant messages pass through this license check; INFO, responses, subscriptions
        // and XCAP requests below are sent without it.
        validateChatFeatures();
        try {
            sipUserAgent.sendInstantMessage(params);
        } catch (SipBaseException e) {
            throw new SoftphoneException("Can not send instant message", e);
        }
    }

    @Override
    public void sendInfo(InfoParams params) throws SoftphoneException {
        try {
            sipUserAgent.sendInfo(params);
        } catch (SipBaseException e) {
            throw new SoftphoneException("Can not send request", e);
        }
    }

    public SipUserAgent getSipUserAgent() {
        return sipUserAgent;
    }

    @Override
    public void sendResponse(Request request, int statusCode) throws SoftphoneException {
        try {
            sipUserAgent.sendResponse(request, statusCode);
        } catch (SipBaseException e) {
            throw new SoftphoneException("Can not send response", e);
        }
    }

    @Override
    public void subscribe(SubscribeParams subscribeParams) throws SoftphoneException {
        try {
            sipUserAgent.subscribe(subscribeParams);
        } catch (SipBaseException e) {
            throw new SoftphoneException("Can not subscribe", e);
        }
    }

    @Override
    public void sendXcapRequest(XcapParams params) throws SoftphoneException {
        try {
            sipUserAgent.sendXcapRequest(params);
        } catch (SipBaseException e) {
            throw new SoftphoneException("Can not send XCAP request", e);
        }
    }

    @Override
    public CallParams getDefaultCallParams() {
        return defaultCallParams;
    }

    @Override
    public void setDefaultCallParams(CallParams defaultCallParams) {
        this.defaultCallParams = defaultCallParams;
    }
}
