/*
 * Declares the SIP operations one signed-in client exposes. They cover registration (initial,
 * refresh, failover and unregister), outgoing and failover calls, lookup of active calls, instant
 * messages, INFO, raw responses to received requests, SUBSCRIBE and XCAP requests, and shutdown.
 * Most operations report protocol failures as SipBaseException, and calls may also be refused with
 * LicenseRestictionException. getWCSClient links the SIP side to the client session and its
 * configuration.
 */
package com.norvanix.sip;

import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.sip.request_params.CallParams;
import com.norvanix.sdk.sip.request_params.InfoParams;
import com.norvanix.sdk.sip.request_params.SubscribeParams;
import com.norvanix.sdk.sip.request_params.XcapParams;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sip.auth.SipBaseException;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.call.SipCalls;

import javax.sip.message.Request;

public interface SipClient {

    public ISoftphoneCall call(CallParams callParams) throws SipBaseException, LicenseRestictionException;

    /**
     * initialRegistration tells the first REGISTER apart from refreshes; RegistrationRefreshTask's
     * periodic refresh calls register(false) on SipUserAgent.
     */
    public void register(boolean initialRegistration) throws SipBaseException;

    public void failoverRegister() throws SipBaseException;

    public void failoverCall(SipCall call) throws SipBaseException, LicenseRestictionException;

    public void unregister(String regParameters) throws SipBaseException;

    public void shutdown() throws SipBaseException;

    public WCSClient getWCSClient();

    public SipCall getCall(String callId);

    public int getSizeOfCalls();

    public SipCalls getCalls();

    public boolean isRegistered();

    public void sendInstantMessage(InstantMessage instantMessage) throws SipBaseException;

    public void sendInfo(InfoParams infoParams) throws SipBaseException;

    /**
     * Answers a request received earlier with a bare status code, for example 200.
     */
    public void sendResponse(Request request, int statusCode) throws SipBaseException;

    public void subscribe(SubscribeParams subParams) throws SipBaseException;

    public void sendXcapRequest(XcapParams xcapParams)  throws SipBaseException;
}
