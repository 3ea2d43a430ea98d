/*
 * Extends the softphone command set with registration, call release and lookup, access to the call
 * registry and current call, provider validation, and getting and setting the default call
 * parameters.
 */
package com.norvanix.sdk.softphone;

import com.norvanix.sdk.sip.request_params.CallParams;
import com.norvanix.sdk.softphone.exception.SoftphoneException;
import com.norvanix.sip.call.CallRegistry;
import com.norvanix.sip.call.SipCall;

public interface ISoftphone extends ISoftphoneCommands {

    void register() throws SoftphoneException;

    void unregister() throws SoftphoneException;

    void release(String callId) throws SoftphoneException;

    ISoftphoneCall getCall(String callId);

    SipCall getCurrentCall();

    boolean isRegister();

    CallRegistry getCalls();

    void validateProvider(String provider) throws SoftphoneException;

    CallParams getDefaultCallParams();

    void setDefaultCallParams(CallParams defaultCallParams);
}
