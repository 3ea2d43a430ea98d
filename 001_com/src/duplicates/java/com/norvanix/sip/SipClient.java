/*
 * Declares the operations of a SIP client: registering and unregistering, including failover
 * variants, placing calls, sending instant messages, INFO, SUBSCRIBE and XCAP requests and
 * responses to received requests, and shutting down, along with access to its calls and its WCS
 * client. Most methods report failure as SipClientException, and the two call methods may also
 * throw LicenseRestictionException.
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

import com.norvanix.sip.exception.SipClientException;
import com.norvanix.sip.call.CallRegistry;
import com.norvanix.sip.call.SipCall;

import javax.sip.message.Request;

public interface SipClient
{

    ISoftphoneCall call(CallParams callParameters) throws SipClientException, LicenseRestictionException;

    void register(boolean wait) throws SipClientException;

    void failoverRegister() throws SipClientException;

    /**
     * Takes an existing SipCall, whereas call() starts from CallParams and returns the new call as
     * ISoftphoneCall.
     */
    void failoverCall(SipCall sipCall) throws SipClientException, LicenseRestictionException;

    void unregister(String line) throws SipClientException;

    void shutdown() throws SipClientException;

    WCSClient getWCSClient();

    SipCall getCall(String sipCallId);

    int getSizeOfCalls();

    CallRegistry getCalls();

    boolean isRegistered();

    void sendInstantMessage(InstantMessage message) throws SipClientException;

    void sendInfo(InfoParams infoParameters) throws SipClientException;

    void sendResponse(Request request, int code) throws SipClientException;

    void subscribe(SubscribeParams subscribeParameters) throws SipClientException;

    void sendXcapRequest(XcapParams xcapSubscribe) throws SipClientException;


}
