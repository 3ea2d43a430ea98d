/*
 * Wraps one SIP user agent per client connection and exposes calls, registration, messaging, INFO,
 * subscription and XCAP requests by delegating to that agent. The constructor first checks that
 * the outbound proxy host resolves and that the license allows one more connection. If either
 * check fails, it reports to the client's callback handler and leaves the agent and the call
 * registry null. Otherwise it creates a registry that it shares with a new agent, may start a
 * timed SIP dump, and registers if the config asks for it. Per-call methods look the call up by
 * id, put log context into the MDC and forward to the SipCall. License features decide whether
 * video or chat may be used.
 */
package com.norvanix.sdk.softphone;

import com.norvanix.media.MediaProvider;
import com.norvanix.media.session.MediaSession;
import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.sip.request_params.CallParams;
import com.norvanix.sdk.sip.request_params.InfoParams;
import com.norvanix.sdk.sip.request_params.SubscribeParams;
import com.norvanix.sdk.sip.request_params.XcapParams;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sdk.softphone.exception.SoftphoneException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.api.license.exception.LicenseCheckException;
import com.norvanix.server.commons.rmi.data.impl.DTMF;
import com.norvanix.sip.exception.SipClientException;
import com.norvanix.sip.call.CallRegistry;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.SipClient;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.util.DiagnosticDumper;
import com.google.common.collect.Lists;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Class for managing sip client instance.
 */
public class Softphone implements ISoftphone {
    @SuppressWarnings ("All")
    private static Logger log = LoggerFactory.getLogger ("_com.norvanix.sdk.softphone.Softphone");
    /**
     * Only this logger's debug level decides whether the setContext methods write login and call
     * id into the MDC.
     */
    private static Logger contextLog = LoggerFactory.getLogger ("contextLog");

    /**
     * Id of the call last placed by call or answered by answer. getCurrentCall looks it up in the
     * registry, and no method here resets it.
     */
    private String currentCallId;
    private SipUserAgent sipUserAgent;
    /**
     * The same registry instance is handed to sipUserAgent. The constructor and failValidation
     * leave it null, so the per-call lookups need an instance that was fully built.
     */
    private CallRegistry calls;
    private MediaSession rtcSession;
    private WCSClient rtmpClient;
    /**
     * Set only by release, just before it unregisters, and passed to the agent's unregister. It is
     * null if unregister runs before any release.
     */
    private String releaseReason;

    private CallParams defaultCallParams;

    /**
     * Public constructor.
     *
     * @param rtmpClient
     * @throws Exception
     */
    public Softphone (WCSClient rtmpClient) throws Exception {
        this.rtmpClient = rtmpClient;
        // DNS resolution of the outbound proxy comes first. If the host does not resolve,
        // construction stops before any license count or SIP stack setup.
        if (!checkHostAddress (rtmpClient.getClientConfig ().getOutboundProxy ())) {
            log.info ("Sip provider address is WRONG!");
            rtmpClient.getCallbackHandler ().fail ("WRONG_SIPPROVIDER_ADDRESS", null);
            sipUserAgent = null;
            calls = null;
            return;
        }
        if (log.isDebugEnabled ()) {
            log.debug ("instance count: " + SipUserAgent.userAgents);
        }
        try {
            // The current count of user agents, held in a static counter, is checked against the
            // license. A refusal and a license check error both go through failValidation and end
            // construction.
            if (!Server.licenseManager.isConnectsAllowed (SipUserAgent.userAgents)) {
                failValidation ("Maximum available connects have been exceed for this license " + SipUserAgent.userAgents);
                return;
            }
        } catch (LicenseCheckException e) {
            failValidation ("License error " + e.getMessage ());
            return;
        }
        // The registry is built before the agent because the agent receives it, and this class
        // then reads the same instance for its lookups.
        this.calls = new CallRegistry ();
        this.sipUserAgent = new SipUserAgent (rtmpClient, calls);
        // Any dump level above zero starts a timed capture on the agent's UDP listening port,
        // written to the client's log folder. The returned process handle is stored on the client.
        if (Settings.CLIENT_DUMP_LEVEL.getValue () > 0) {
            ClientConfig clientConfig = rtmpClient.getClientConfig ();
            rtmpClient.setSipDumpProcess (DiagnosticDumper.startTimedDump (
                Lists.newArrayList (sipUserAgent.getSipProvider ().getListeningPoint ("UDP").getPort ()),
                clientConfig.getLogFolder (),
                "SipDump", 0L
            ));
        }
        setContext (sipUserAgent);
        assert sipUserAgent != null;
        // Registers at construction only when the config requires it and the agent has not already
        // had an unregister requested.
        if (rtmpClient.getClientConfig ().isRegRequired () && !sipUserAgent.isUnregisterRequested ()) {
            register ();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param provider
     */
    @Override
    public void validateProvider (String provider) throws SoftphoneException {
        // Only non-WebRTC providers are checked, and they need the audio fallback feature. A
        // refusal or a license error calls failValidation, which nulls the agent and registry
        // instead of throwing.
        if (!MediaProvider.isWebRtc (provider)) try {
            if (!Server.licenseManager.isFeatureAllowed ("flash_fallback_audio")) {
                failValidation ("Flash implementation is not supported by this license. Please use WebRTC clients.");
            }
        } catch (LicenseCheckException e) {
            failValidation ("Licensing error " + e.getMessage ());
        };
    }

    /**
     * Common license failure path: it logs, signals LICENSE_RESTRICTION to the client and drops
     * the agent and registry. After that, isRegister returns false and release does nothing.
     */
    private void failValidation (String message) {
        log.error (message);
        rtmpClient.getCallbackHandler ().fail ("LICENSE_RESTRICTION", null);
        sipUserAgent = null;
        calls = null;
    }

    /**
     * Returns true when the name resolves or is a literal address. Only an UnknownHostException
     * gives false.
     */
    private boolean checkHostAddress (String host) {
        try {
            InetAddress.getByName (host);
        } catch (UnknownHostException e) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SipCall getCall (String callId) {
        return calls.get (callId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SipCall getCurrentCall () {
        // A null current id returns early, before the registry is consulted.
        if (currentCallId == null) return null;
        return calls.get (currentCallId);
    }

    /**
     * {@inheritDoc}
     *
     * @param params
     */
    @Override
    public ISoftphoneCall call (CallParams params) throws SoftphoneException, LicenseRestictionException {
        setContext (sipUserAgent);

        // When no video feature is licensed, hasVideo is switched off on the caller's own params
        // object, so the caller sees the change.
        if (!validateVideo ()) {
            log.info ("call - Drop video support if video feature is not validated");
            params.setHasVideo (false);
        }
        ISoftphoneCall call;
        try {
            call = sipUserAgent.call (params);
        } catch (SipClientException e) {
            throw new SoftphoneException ("Can not call, params: " + params, e);
        }
        assert (call != null);
        // The new call becomes the current call only after the agent returns it without throwing.
        currentCallId = call.getId ();
        return call;
    }

    /**
     * {@inheritDoc}
     *
     * @param callId
     * @param withVideo
     * @param sdpOffer
     */
    @Override
    public void answer (String callId, Boolean withVideo, String sdpOffer, String[] headers) throws SoftphoneException {
        // currentCallId changes before the lookup and the license check, so it is already set even
        // if a later step throws.
        this.currentCallId = callId;
        SipCall c = getCall (callId);
        setContext (c);

        if (!validateVideo ()) {
            log.info ("answer - Drop video support if video feature is not validated");
            withVideo = false;
        }
        c.answer (withVideo, sdpOffer, headers);
    }

    @SuppressWarnings ("SimplifiableIfStatement")
    boolean validateVideo () throws SoftphoneException {
        try {
            return Server.licenseManager.isFeatureAllowed ("rtc2rtc_vp8") ||
                    Server.licenseManager.isFeatureAllowed ("rtc2sip_vp8") ||
                    Server.licenseManager.isFeatureAllowed ("rtc2sip_h263") ||
                    Server.licenseManager.isFeatureAllowed ("rtc2sip_h264") ||
                    Server.licenseManager.isFeatureAllowed ("flash2sip_h263") ||
                    Server.licenseManager.isFeatureAllowed ("flash2sip_h264") ||
                    Server.licenseManager.isFeatureAllowed ("flash2flash_h264");
        } catch (LicenseCheckException e) {
            throw new SoftphoneException ("Licensing error", e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param callId
     */
    @Override
    public void updateCallToVideo (String callId) throws SoftphoneException {
        SipCall c = getCall (callId);
        setContext (c);
        c.updateCallToVideo ();
    }

    /**
     * {@inheritDoc}
     *
     * @param callId
     */
    @Override
    public void changeMedia (String callId, String sdpOffer) throws SoftphoneException {
        SipCall c = getCall (callId);
        setContext (c);
        c.changeMedia (sdpOffer);
    }

    /**
     * {@inheritDoc}
     *
     * @param callId
     */
    @Override
    public void hangup (String callId) throws SoftphoneException {
        SipCall call = getCall (callId);
        setContext (call);
        // Unlike the other per-call methods, an unknown id or a call without an id is only logged
        // as a warning here.
        if (call != null && call.getId () != null) {
            call.hangup ("Normal call clearing");
        } else {
            log.warn ("can't hangup, call with callId " + callId + " doesn't exist");
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param callId
     * @param dest
     */
    @Override
    public void transfer (String callId, String dest) throws SoftphoneException {
        SipCall c = getCall (callId);
        setContext (c);
        c.transfer (dest);
    }

    /**
     * {@inheritDoc}
     *
     * @param callId
     * @param videoHold
     * @param waitAnswerOnInvite
     */
    @Override
    public void hold (String callId, Boolean videoHold, boolean waitAnswerOnInvite) throws SoftphoneException {
        SipCall c = getCall (callId);
        setContext (c);
        c.hold (videoHold, waitAnswerOnInvite);
    }

    @Override
    public void release (String reason) throws SoftphoneException {
        // Does nothing if the agent was never built or was dropped by failValidation.
        if (sipUserAgent != null) {
            this.releaseReason = reason;
            setContext (sipUserAgent);
            if (log.isDebugEnabled ()) log.info ("release");

            try {
                // The finally block shuts the agent down even when unregister throws, and that
                // exception still propagates to the caller.
                if (isRegister ()) unregister ();
            } finally {
                sipUserAgent.shutdown ();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void register () throws SoftphoneException {
        setContext (sipUserAgent);
        assert sipUserAgent != null;
        try {
            // SIP client errors from the agent are wrapped in SoftphoneException so callers handle
            // a single exception type.
            sipUserAgent.register (true);
        } catch (SipClientException e) {
            throw new SoftphoneException ("Can not register softphone instance", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregister () throws SoftphoneException {
        setContext (sipUserAgent);
        try {
            // Passes the reason stored by release. When called directly, this is whatever reason
            // the last release set, or null.
            sipUserAgent.unregister (releaseReason);
        } catch (SipClientException e) {
            throw new SoftphoneException ("Cannot unregister softphone instance", e);
        }
    }

    @Override
    public boolean isRegister () {
        // Reports false, not an error, once the agent is null after a failed construction or
        // validation.
        if (sipUserAgent != null) return sipUserAgent.isRegistered ();
        else return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendDtmf (DTMF data) throws SoftphoneException {
        // The call is looked up twice by the DTMF's call id: once for log context and once to send
        // the tones.
        setContext (getCall (data.getCallId ()));
        getCall (data.getCallId ()).sendDtmf (data.getDtmf (), data.getType ());
    }

    /**
     * @return all actual calls
     */
    @Override
    public CallRegistry getCalls () {
        return calls;
    }

    /**
     * @param sipClient - sipClient instance
     */
    private void setContext (SipClient sipClient) {
        // Skipped unless contextLog debug is on. A null anywhere in the chain from client to
        // config login is caught and logged instead of propagating.
        if (sipClient != null && contextLog.isDebugEnabled ()) {
            try {
                MDC.put ("login", sipClient.getWCSClient ().getClientConfig ().getLogin ());
            } catch (NullPointerException e) {
                if (log.isDebugEnabled ()) log.info ("Can not put login into MDC logs");
            }
        }
    }

    /**
     * @param sipCall - sipCall instance
     */
    private void setContext (SipCall sipCall) {
        // Each MDC put has its own try block, so a failed callId put still lets the login be
        // recorded. The login is read from sipUserAgent, not from the call.
        if (contextLog.isDebugEnabled () && sipCall != null) {
            try {
                MDC.put ("callId", sipCall.getId ());
            } catch (Exception e) {
                log.info ("Can not put callId into MDC logs");
            }
            try {
                MDC.put ("login", sipUserAgent.getWCSClient ().getClientConfig ().getLogin ());
            } catch (Exception e) {
                if (log.isDebugEnabled ()) log.info ("Can not put login into MDC logs");
            }
        }
    }

    /**
     * This method checks whether the chat support is allowed
     */
    private void validateChatFeatures () throws SoftphoneException {
        boolean chatPlainAllowed;
        boolean chatSimpleAllowed;
        try {
            chatPlainAllowed = Server.licenseManager.isFeatureAllowed ("ws_im_plain");
            chatSimpleAllowed = Server.licenseManager.isFeatureAllowed ("ws_im_simple");
        } catch (LicenseCheckException e) {
            throw new SoftphoneException ("Licensing error", e);
        }
        if (log.isDebugEnabled ()) {
            log.debug ("validateChatFeatures chatPlainAllowed: " + chatPlainAllowed +
                    " chatSimpleAllowed: " + chatSimpleAllowed);
        }
        // Passes when either plain or simple chat is licensed, and throws only when both are
        // denied.
        if (!chatPlainAllowed && !chatSimpleAllowed) {
            throw new SoftphoneException ("Chat features are not supported in this license!");
        }
    }

    /**
     * @exception SoftphoneException If fails to send the message
     */
    @Override
    public void sendInstantMessage (InstantMessage message) throws SoftphoneException {
        // The license check runs before the agent is touched, so an unlicensed message is never
        // sent.
        validateChatFeatures ();
        try {
            sipUserAgent.sendInstantMessage (message);
        } catch (SipClientException e) {
            throw new SoftphoneException ("Can not send instant message", e);
        }
    }

    /**
     * @param params
     */
    @Override
    public void sendInfo (InfoParams params) throws SoftphoneException {
        try {
            // No license check here, unlike sendInstantMessage. Agent errors are wrapped with a
            // generic message.
            sipUserAgent.sendInfo (params);
        } catch (SipClientException e) {
            throw new SoftphoneException ("Can not send request", e);
        }
    }

    public SipUserAgent getSipUserAgent () {
        return sipUserAgent;
    }

    @Override
    public void sendResponse (Request request, int status) throws SoftphoneException {
        try {
            // Sends the given status code as the response to an already received SIP request.
            // Agent errors are wrapped.
            sipUserAgent.sendResponse (request, status);
        } catch (SipClientException e) {
            throw new SoftphoneException ("Can not send response", e);
        }
    }

    /**
     * @param params
     */
    @Override
    public void subscribe (SubscribeParams params) throws SoftphoneException {
        try {
            sipUserAgent.subscribe (params);
        } catch (SipClientException e) {
            throw new SoftphoneException ("Can not subscribe", e);
        }
    }

    @Override
    public void sendXcapRequest (XcapParams params) throws SoftphoneException {
        try {
            sipUserAgent.sendXcapRequest (params);
        } catch (SipClientException e) {
            throw new SoftphoneException ("Can not send XCAP request", e);
        }
    }

    @Override
    public CallParams getDefaultCallParams () {
        // Only stored and returned here. Nothing in this class reads it when placing a call.
        return defaultCallParams;
    }

    @Override
    public void setDefaultCallParams (CallParams defaultCallParams) {
        this.defaultCallParams = defaultCallParams;
    }
}
