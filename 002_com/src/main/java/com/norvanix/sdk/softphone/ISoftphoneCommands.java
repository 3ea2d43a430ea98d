package com.norvanix.sdk.softphone;

import com.norvanix.sdk.sip.request_params.CallParams;
import com.norvanix.sdk.sip.request_params.InfoParams;
import com.norvanix.sdk.sip.request_params.SubscribeParams;
import com.norvanix.sdk.sip.request_params.XcapParams;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sdk.softphone.exception.SoftphoneException;
import com.norvanix.server.commons.rmi.data.impl.DTMF;

import javax.sip.message.Request;

/**
 * Commands addressed by session id, so a caller can act on a call without holding its
 * ISoftphoneCall object.
 */
public interface ISoftphoneCommands {

    /**
     * Звонок.
     * @return ISoftphoneCall
     * @throws SoftphoneException
     * @throws LicenseRestictionException
     */
    ISoftphoneCall call(CallParams callParams) throws SoftphoneException, LicenseRestictionException;

    /**
     * Ответ на вызов.
     *
     * @param sessionId String id сессии
     * @param video     Если true, то видео стрим. Если false, только голосовой стрим.
     * @param localStreamName имя локального стрима
     * @param supportedCodecs codec list of codecs for SDP in reverse order of preference
     *
     * @throws SoftphoneException
     */
    void answer(String sessionId, Boolean video, String localStreamName, String[] supportedCodecs) throws SoftphoneException;

    /**
     * Переход с Audio на Video.
     *
     * @param sessionId String id сессии
     * @throws SoftphoneException
     */
    void updateCallToVideo(String sessionId) throws SoftphoneException;


    /**
     * Меняет медиа звонка.
     *
     * @param sessionId String id сессии
     * @param mediaType String
     */
    void changeMedia(String sessionId, String mediaType) throws SoftphoneException;

    /**
     * Отправляет transfer request на sipTarget.
     *
     * @param sessionId String id сессии
     * @param sipTarget String sip адрес для трансфера.
     * @throws SoftphoneException
     */
    void transfer(String sessionId, String sipTarget) throws SoftphoneException;

    /**
     * Hangup.
     * @param sessionId String id сессии
     * @throws SoftphoneException
     */
    void hangup(String sessionId) throws SoftphoneException;

    /**
     * Ставит на паузу или возобновляет работу.
     * @param sessionId String id сессии
     * @param value Boolean
     * @throws SoftphoneException
     */
    void hold(String sessionId, Boolean value, boolean holdForTransfer) throws SoftphoneException;

    /**
     * Отправка DTMF.
     * @param dtmf  DTMF
     * @throws SoftphoneException
     */
    void sendDtmf(DTMF dtmf) throws SoftphoneException;

    /**
     * Отправка сообщений.
     * @param message  сообщение
     * @throws SoftphoneException
     */
    void sendInstantMessage(InstantMessage message) throws SoftphoneException;

    /**
     * Отправка SIP INFO реквеста.
     * @param params InfoParams
     * @throws SoftphoneException
     */
    void sendInfo(InfoParams params) throws SoftphoneException;

    /**
     * Отправляем response на incoming request.
     * @param requestEvent  Request
     * @param status        int
     * @throws SoftphoneException
     */
    void sendResponse(Request requestEvent, int status) throws SoftphoneException;

    /**
     * Отправка SUBSCRIBE.
     * @param params SubscribeParams
     * @throws SoftphoneException
     */
    void subscribe(SubscribeParams params) throws SoftphoneException;

    /**
     * Отправка Xcap рекест.
     * @param params
     * @throws SoftphoneException
     */
    void sendXcapRequest(XcapParams params) throws SoftphoneException;
}
