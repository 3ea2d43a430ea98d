package com.norvanix.sdk.softphone;

import com.norvanix.context.LogContext;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.sip.request_params.SubscribeParams;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sdk.softphone.exception.SoftphoneException;
import com.norvanix.sip.ISipUserAgent;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.ISipCall;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.call.SipCalls;
import com.norvanix.sip.exception.SipUserAgentException;
import com.norvanix.validator.Validator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * Wrapper for SipUserAgent. Provides public API for softphone.
 */
public class Softphone implements ISoftphone {

    private final ISipUserAgent sipUserAgent;
    private final SipCalls calls;

    private String currentCallId;

    /**
     * Creates new Softphone instance with specified RTMP client reference
     * @param rtmpClient RTMP client owning this softphone
     * @throws Exception 
     */
    public Softphone(IRtmpClient rtmpClient) throws Exception {
        // When the outbound proxy host cannot be resolved, the client is failed and both final
        // fields are left null, so every later method that touches sipUserAgent or calls would
        // throw NullPointerException on this instance.
        if (!checkHostAddress(rtmpClient.getRtmpClientConfig().getOutboundProxy())) {
            Logger.logger.info(4, "Sip provider address is WRONG!");
            rtmpClient.fail("WRONG_SIPPROVIDER_ADDRESS", null);
            this.sipUserAgent = null;
            this.calls = null;
            return;
        }
        // -1 doubles as the result when validate() throws, so a validation error is reported as
        // LICENSE_RESTRICTION rather than propagated.
        int r = -1;
        try {
            Logger.logger.info(4, "Before Validator.validate() SIPProviderWrapper instance count: " + SipUserAgent.userAgents);
            r = Validator.getInstance().validate();
        } catch (Exception e) {
            Logger.logger.error("Can not validate", e);
        }
        // Only a positive result goes on to build the user agent; -1 and 0 each fail the client
        // and leave the instance without a user agent or call list.
        if (r == -1) {
            Logger.logger.info(4, "LICENSE_RESTRICTION !!!");
            rtmpClient.fail("LICENSE_RESTRICTION", null);
            this.sipUserAgent = null;
            this.calls = null;
            return;
        } else if (r == 0) {
            rtmpClient.fail("LICENSE_NOT_FOUND", null);
            this.sipUserAgent = null;
            this.calls = null;
            return;
        }
        
        // The call list is created first and shared with the user agent, so calls it creates are
        // found later by getCall here.
        this.calls = new SipCalls();
        sipUserAgent = new SipUserAgent(rtmpClient, calls);
        setContext(sipUserAgent);
        assert sipUserAgent != null;
        
        // Registration is skipped if an unregister was already requested during user agent
        // construction, so a pending unregister is not undone.
        if (rtmpClient.getRtmpClientConfig().isRegRequired() && !((SipUserAgent) sipUserAgent).isUnregisterRequested()) {
            // Automatic registration after creation
            register();
        }
    }

    /**
     * Test if outboundProxy host can be resolved
     * @param host host name or IP address
     * @return true if the host is resolved
     */
    private boolean checkHostAddress(String host) {
        // Resolving also accepts a literal IP address without a lookup; only UnknownHostException
        // counts as failure.
        try {
            InetAddress.getByName(host);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }
    
    /*
     * Calls management
     */
    
    /**
     * Release all active Calls
     * @throws SoftphoneException 
     */
    @Override
    public void hangupAll() throws SoftphoneException {
        setContext(sipUserAgent);
        calls.hangupAll();    
    }    
    
    /**
     * Returns Call by its id. If there is no Call with specified id - null will be returned
     * @param callId id of call
     * @return Call instance or null
     */
    @Override
    public ISipCall getCall(String callId) {
        return (calls.getCall(callId));
    }
    
    /**
     * Makes a call to the specified sipPartnerId
     * @param sipPartnerId
     * @param callerID
     * @param callId
     * @param videoCall
     * @return created call
     * @throws SoftphoneException
     * @throws LicenseRestictionException
     */
    @Override
    public ISoftphoneCall call(String sipPartnerId, String callerID,
                String callId, Boolean videoCall) throws SoftphoneException, LicenseRestictionException {
        setContext(sipUserAgent);
        Logger.logger.info(4, "SIPClient.call " + callerID);
        ISoftphoneCall call;
        try {
            call = sipUserAgent.call(sipPartnerId, callerID, callId, videoCall, null);
        } catch (SipUserAgentException e) {
            throw new SoftphoneException("Can not call", e);
        }
        assert (call != null);
        // currentCallId tracks the most recent outgoing call or answered call; the deprecated
        // writeAudio and writeVideo without a call id send to it.
        currentCallId = call.getId();
        return (call);
    }

    @Override
    public ISoftphoneCall call(String sipPartnerId, String callerID, String callId, Boolean videoCall, Map<String, String> customHeaders) throws SoftphoneException, LicenseRestictionException {
        setContext(sipUserAgent);
        Logger.logger.info(4, "SIPClient.call " + callerID);
        ISoftphoneCall call;
        try {
            call = sipUserAgent.call(sipPartnerId, callerID, callId, videoCall, customHeaders);
        } catch (SipUserAgentException e) {
            throw new SoftphoneException("Can not call", e);
        }
        assert (call != null);
        // Only this overload asserts the call is still new; the other two accept a call in any
        // state.
        assert (call.isNew());
        currentCallId = call.getId();
        return (call);
    }


    @Override
    public ISoftphoneCall call(final String sipPartnerId, final String callerID, final String callId, SdpState caller, final SdpState callee, final SdpState media, final Map<String, String> customHeaders)
            throws SoftphoneException, LicenseRestictionException {
        setContext(sipUserAgent);
        Logger.logger.info(4, "SIPClient.call " + callerID);
        ISoftphoneCall call;
        try {
            call = sipUserAgent.call(sipPartnerId, callerID, callId, caller, callee, media, customHeaders);
        } catch (SipUserAgentException e) {
            throw new SoftphoneException("Can not call", e);
        }
        assert (call != null);
        currentCallId = call.getId();
        return (call);
    }

    /**
     * Pass audio data to the call specified by its id
     * @param callId
     * @param data
     * @param sampleRate
     * @param timestamp
     */
    @Override
    public void writeAudio(String callId, byte[] data, int sampleRate, long timestamp) {
        // getCall returns null for an unknown id; setContext skips null, but the following call
        // then throws NullPointerException. The same holds for every per-call method below.
        ISipCall call = getCall(callId);
        setContext(call);
        call.writeAudio(data, sampleRate, timestamp);
    }
    
    /**
     * Pass video data to the call specified by its id
     * @param callId
     * @param data
     * @param audioSampleRate
     * @param timestamp 
     */
    @Override
    public void writeVideo(String callId, byte[] data, int audioSampleRate, long timestamp) {
        ISipCall call = getCall(callId);
        setContext(call);
        call.writeVideo(data, audioSampleRate, timestamp);
    }
    
    /**
     * Pass audio data to the current call
     * @param data
     * @param sampleRate
     * @deprecated Not intended for multi-call support
     */
    @Override
    @Deprecated
    public void writeAudio(byte[] data, int sampleRate) {
        // Timestamp is always 0 here, unlike the overload that takes a call id.
        ISipCall call = getCall(currentCallId);
        setContext(call);
        call.writeAudio(data, sampleRate, 0L);
    }

    /**
     * Pass video data to the current call
     * @param data
     * @param audioSampleRate
     * @param timestamp 
     * @deprecated Not intended for multi-call support
     */
    @Override
    @Deprecated
    public void writeVideo(byte[] data, int audioSampleRate, long timestamp) {
        ISipCall call = getCall(currentCallId);
        setContext(call);
        call.writeVideo(data, audioSampleRate, timestamp);
    }
    
    /**
     * Answer to specified call with video option
     * @param callId
     * @param videoCall
     * @throws SoftphoneException 
     */
    @Override
    public void answer(String callId, Boolean videoCall) throws SoftphoneException {
        // The current call is switched before the lookup, so it changes even if the id is unknown
        // and answer then fails.
        this.currentCallId = callId;
        ISipCall call = getCall(callId);
        setContext(call);
        call.answer(videoCall);
    }
    
    /**
     * Update specified call to video
     * @param callId
     * @throws SoftphoneException 
     */
    @Override
    public void updateCallToVideo(String callId) throws SoftphoneException {
        ISipCall call = getCall(callId);
        setContext(call);
        call.updateCallToVideo();
    }    
    
    /**
     * Hangup specified call on current softphone
     * @param callId
     * @throws SoftphoneException
     */
    @Override
    public void hangup(String callId) throws SoftphoneException {
        ISipCall call = getCall(callId);
        setContext(call);
        call.hangup();
    }
    
    /**
     * Transfer a call to specified sipId
     * @param callId
     * @param sipId
     * @throws SoftphoneException
     */
    @Override
    public void transfer(String callId, String sipId) throws SoftphoneException {
        ISipCall call = getCall(callId);
        setContext(call);
        call.transfer(sipId);
    }
    
    /**
     * Set call on hold
     * @param callId
     * @param doHold
     * @throws SoftphoneException
     */
    @Override
    public void hold(String callId, Boolean doHold) throws SoftphoneException {
        ISipCall call = getCall(callId);
        setContext(call);
        call.hold(doHold);
    }
    
    /**
     * Release resources in a separate thread: 
     * - unsubscribe all subscriptions
     * - unregister softphone, if registered, otherwise shut down the SIP user agent
     */
    @Override
    public void release() throws SoftphoneException {
        setContext(sipUserAgent);
        Logger.logger.info(4,"VoipClient.release()");

        // Release runs on its own thread so the caller is not blocked by up to ten seconds of
        // waiting on subscriptions; this method returns before release is finished.
        Thread rt = new Thread("releaseSoftphoneThread-" +
                getSipUserAgent().getRtmpClient().getRtmpClientConfig().getLogin()) {
            @Override
            public void run() {
                ((SipUserAgent)sipUserAgent).getSubscribeClient().unSubscribeAll();
                boolean terminated = false;
                // Polls once per second for at most ten seconds; if subscriptions are still active
                // afterwards, release logs an error and continues anyway.
                for (int i=0; i<10;i++) {
                    Logger.logger.info("Waiting for all subscription terminated...");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    terminated = ((SipUserAgent)sipUserAgent).getSubscribeClient().terminatedAll();
                    if (terminated) {
                        break;
                    }
                }
                if (!terminated) {
                    Logger.logger.error("Subscriptions has not been terminated");
                }
                
                // A registered softphone is only unregistered here and shutdown is not called;
                // shutdown is called only when the softphone is not registered.
                if (isRegister()) {
                    try {
                        unregister();
                    } catch (SoftphoneException e) {
                        Logger.logger.error("Can not unregister softphone", e);
                    }
                } else if (sipUserAgent != null) {
                    try {
                        sipUserAgent.shutdown();
                    } catch (SipUserAgentException e) {
                        Logger.logger.error("Can not shutdown sipUserAgent", e);
                    }
                }
            }
        };
        rt.start();
    }
    
    /**
     * Perform a softphone registration procedure.
     * @throws SoftphoneException
     */
    @Override
    public void register() throws SoftphoneException {
        setContext(sipUserAgent);
        assert (sipUserAgent != null);
        try {
            sipUserAgent.register();
        } catch (SipUserAgentException e) {
            throw new SoftphoneException("Can not register softphone instance", e);
        }
    }
    
    /**
     * Perform a softphone unregistration procedure.
     * @throws SoftphoneException
     */
    @Override
    public void unregister() throws SoftphoneException {
        setContext(sipUserAgent);
        try {
            sipUserAgent.unregister();
        } catch (SipUserAgentException e) {
            throw new SoftphoneException("Cannot unregiser softphone instance", e);
        }
    }
    
    /**
     * Check whether softphone is registered
     * @return boolean value
     */
    @Override
    public boolean isRegister() {
        if (sipUserAgent != null) {
            return sipUserAgent.isRegistered();
        } 
        return false;
    }
    
    /**
     * Sends DTMF signal to the call specified by callId
     * @param callId
     * @param number in range 0-9*#ABCDF
     * @throws SoftphoneException 
     */
    @Override
    public void sendDtmf(String callId, String number) throws SoftphoneException {
        ISipCall call = getCall(callId);
        setContext(call);
        Logger.logger.info(4, "Softphone.sendDtmf() " + number);
        // The check ignores case, so lowercase a to f pass; E is not in the allowed set. A digit
        // passes through unchanged, and * # A B C D F are mapped to the codes 10 to 16, e.g. "#"
        // becomes "11".
        if (number == null || number.length() != 1 || ("0123456789*#ABCDF".toUpperCase().indexOf(number.toUpperCase()) == -1)) {
            Logger.logger.error("Wrong DTMF: " + number);
            return;
        }
        number = number.toUpperCase();
        if ("*".equals(number)) {
            number = "10";
        } else if ("#".equals(number)) {
            number = "11";
        } else if ("A".equals(number)) {
            number = "12";
        } else if ("B".equals(number)) {
            number = "13";
        } else if ("C".equals(number)) {
            number = "14";
        } else if ("D".equals(number)) {
            number = "15";
        } else if ("F".equals(number)) {
            number = "16";
        }
        // The call is looked up a second time here; the first lookup is used only for the log
        // context.
        call = getCall(callId);
        call.sendDtmf(number);
    }
    
    @Override
    public SipCalls getCalls() {
        return (calls);
    }
    
    /**
     * These casts assume the concrete SipUserAgent and SipCall types; other implementations of the
     * interfaces would throw ClassCastException.
     */
    private void setContext(ISipUserAgent sipUserAgent) {
        if (sipUserAgent != null) {
            LogContext.putSipUserAgent((SipUserAgent) sipUserAgent);
        }
    }
    
    private void setContext(ISipCall call) {
        if (call != null) {
            LogContext.putSipCall((SipCall) call);
        }
    }

    /**
     * Send instant message. If IM CHAT feature is not supported for this license, the message is not sent.
     * @param chatMessage
     * @throws SoftphoneException
     */
    @Override
    public void sendInstantMessage(InstantMessage chatMessage) throws SoftphoneException {
        try {
            // When the license has no chat feature, the message is dropped and only logged; no
            // exception is thrown to the caller.
            if(Validator.getInstance().hasChat()) {
                sipUserAgent.sendInstantMessage(chatMessage);
                return;
            }
            else {
                Logger.logger.info(4, "IM CHAT feature is not supported for this license!");
            }
        } catch (SipUserAgentException e) {
            throw new SoftphoneException("Can not send instant message", e);
        }
    }

    public ISipUserAgent getSipUserAgent() {
        return sipUserAgent;
    }

    /**
     * Perform a softphone subscription procedure.
     * @throws SoftphoneException
     */
    @Override
    public void subscribe(SubscribeParams subscribeParams) throws SoftphoneException {
        try {
            sipUserAgent.subscribe(subscribeParams);
        } catch (SipUserAgentException e) {
            throw new SoftphoneException("Can not subscribe", e);
        }
    }
}
