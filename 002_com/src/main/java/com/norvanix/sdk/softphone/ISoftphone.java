package com.norvanix.sdk.softphone;

import com.norvanix.sdk.sip.request_params.CallParams;
import com.norvanix.sdk.softphone.exception.SoftphoneException;
import com.norvanix.sip.call.SipCalls;
import com.norvanix.sip.call.SipCall;

/**
 * Интерфейс softphone.
 */
public interface ISoftphone extends ISoftphoneCommands {

    /**
     * Регистрация в sip провайдере.
     * throws SoftphoneException
     */
    void register() throws SoftphoneException;

    /**
     * Разрегистрация в sip провайдере.
     * throws SoftphoneException
     */
    void unregister() throws SoftphoneException;

    /**
     * Закрыть вызов.
     * @param callId
     */
    void release(String callId) throws SoftphoneException;

    /**
     * Возвращает вызов по id.
     *
     * @return ISoftphoneCall
     */
    ISoftphoneCall getCall(String id);

    /**
     * getCurrentCall().
     *
     * @return SipCall
     */
    SipCall getCurrentCall();

    /**
     * Зарегистрирован ли softphone в sip провайдере.
     *
     * @return boolean
     */
    boolean isRegister();

    /**
     * Returns the collection of calls held by this softphone.
     */
    SipCalls getCalls();

    /**
     * Throws SoftphoneException when the given provider is rejected.
     */
    void validateProvider(String provider) throws SoftphoneException;

    /**
     * Call parameters used as defaults for new calls; replaced via setDefaultCallParams.
     */
    CallParams getDefaultCallParams();

    void setDefaultCallParams(CallParams defaultCallParams);
}
