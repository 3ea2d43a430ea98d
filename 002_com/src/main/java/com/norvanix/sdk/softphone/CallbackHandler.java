package com.norvanix.sdk.softphone;

import com.norvanix.media.VideoFormat;
import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.sip.notify_message_callback.INotifyMessageCallback;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.commons.rmi.data.impl.VideoRateStat;
import com.norvanix.sip.subscribe.Subscription;
import com.norvanix.sip.call.SipCallImpl;

import javax.sip.RequestEvent;

/**
 * Base for SDK users to receive SIP and media events for one client; subclasses implement every
 * abstract hook, and only notifyStreamEvent has a default.
 */
public abstract class CallbackHandler {
    protected WCSClient wcsClient;

    /**
     * The client is kept so getClientConfig and getUser can read the current config on each call
     * instead of caching it.
     */
    protected CallbackHandler(WCSClient wcsClient) {
        this.wcsClient = wcsClient;
    }

    /**
     * Вызывается при изменении SDP.
     *
     * @param callId id звонка
     * @param sdp    session description.
     * @param from   true - пришло в 200 OK на Invite.
     */
    public abstract void setRemoteSDP(final String callId, final String sdp, final boolean from, final SipMessageObject message);

    /**
     * Выставить remote порты.
     *
     * @param callId
     * @param aport
     * @param vport
     * @param incoming
     */
    public abstract void setRemotePorts(final String callId, final int aport, final int vport, final boolean incoming);

    /**
     * Вызывается при переходе в hold, hold error или из hold.
     *
     * @param callId id звонка
     * @param hold   state
     */
    public abstract void callbackHold(final String callId, final Boolean hold);

    /**
     * Reports the audio codec chosen for the call identified by callId.
     */
    public abstract void notifyAudioCodec(String callId, String audioCodec);

    /**
     * Действия при переходе видео фрейма.
     *
     * @param format VideoFormat
     */
    public abstract void notifyVideoFormat(VideoFormat format, String callId);

    /**
     * Событие отправляется по окончании работы SipCallFilePlayer.
     *
     * @param recordReport
     */
    public abstract void notifyRecordComplete(RecordReport recordReport);

    /**
     * Начало звонка.
     * Этот метод нужно реализовать на стороне пользователя SDK.
     *
     * @param call ISoftphoneCall
     */
    public abstract void incomingCall(final ISoftphoneCall call);

    /**
     * Вызов вернул Trying.
     *
     * @param call
     * @param message
     */
    public abstract void notifyTryingResponse(final ISoftphoneCall call, final SipMessageObject message);

    /**
     * Пришел Accepted ответ.
     *  @param callId SipCallImpl id
     * @param call SipCallImpl
     * @param message
     */
    public abstract void notifyAcceptedResponse(final String callId, final SipCallImpl call, final SipMessageObject message);

    /**
     * Вызов принял наш Transfer request.
     *
     * @param callId SipCallid звонка.
     * @param call SipCallImpl
     * @param message
     */
    public abstract void notifyTransferResponse(final String callId, final SipCallImpl call, final SipMessageObject message);

    /**
     * Наш вызов получил Transfer request.
     *
     * @param call   звонок, который будет трансферен.
     * @param target куда надо трансферить.
     */
    public abstract void notifyTransferRequest(final ISoftphoneCall call, final String target);

    /**
     * На нашем вызове зазвонил телефон.
     *
     * @param call ISoftphoneCall
     * @param message
     */
    public abstract void ring(final ISoftphoneCall call, final SipMessageObject message);

    /**
     * На нас зазвонил другой телефон.
     *  @param call ISoftphoneCall
     * @param message
     */
    public abstract void ringing(final ISoftphoneCall call, final SipMessageObject message);

    /**
     *
     * @param call ISoftphoneCall
     * @param message
     */
    public abstract void sessionProgress(final ISoftphoneCall call, final SipMessageObject message);

    /**
     * Звонок переход в разговорное состояние.
     *
     * @param call ISoftphoneCall
     * @param message
     */
    public abstract void talk(final ISoftphoneCall call, final SipMessageObject message);

    /**
     * Вызов перешёл в hold.
     *
     * @param sipCall ISoftphoneCall
     * @param message
     */
    public abstract void notifyHold(final ISoftphoneCall sipCall, final SipMessageObject message);

    /**
     * Callee положил трубку, не ответив на вызов.
     *
     * @param sipCall ISoftphoneCall
     * @param message
     */
    public abstract void busy(final ISoftphoneCall sipCall, final SipMessageObject message);

    /**
     * Отбой звонка.
     *  @param sipCall ISoftphoneCall
     * @param message
     */
    public abstract void finish(final ISoftphoneCall sipCall, final SipMessageObject message);

    /**
     * Invite request не прошел.
     *
     * @param callId SipCall id
     * @param message
     */
    public abstract void fail(final String callId, final SipMessageObject message);

    /**
     * Регистрация прошла успешно.
     *
     * @param message
     */
    public abstract void registered(final SipMessageObject message);

    /**
     * Разрегистрация успешно.
     *
     * @param message
     */
    public abstract void unregistered(final SipMessageObject message);

    /**
     * Запрос баланса с сервера.
     *
     * @param balance
     */
    public abstract void notifyBalance(final String balance, final SipMessageObject message);

    /**
     * Входящий реквест.
     *
     * @param requestEvent
     */
    public abstract void notifyRequest(RequestEvent requestEvent);

    /**
     * Входящее сообщение.
     *
     * @param message
     * @param respCallback3
     */
    public abstract void notifyMessage(final InstantMessage message, final SipMessageObject messageObject, final INotifyMessageCallback respCallback3);

    /**
     * Действия на событие подписки.
     * @param subscription
     * @param message
     */
    public abstract void notifySubscription(final Subscription subscription, final SipMessageObject message);

    /**
     * Delivers an XCAP response body together with the Call-ID of the request that produced it.
     */
    public abstract void notifyXcapResponse(String response, String requestCallId);

    /**
     * Called with the SIP OPTIONS message that was received.
     */
    public abstract void notifyOptions(SipMessageObject message);

    /**
     * Событие стрима. По умолчанию ничего не делает.
     *
     * @param streamEvent StreamEvent
     */
    public void notifyStreamEvent(final StreamEvent streamEvent){};

    /**
     * Сообщает статус стрима.
     *
     * @param streamStatus Stream
     */
    public abstract void notifyStreamStatusEvent(final Stream streamStatus);

    /**
     * возврат из Event после инициализации getCallbackStreamName.
     * @param name
     */
    public abstract void base64BinaryData(final String name);

    /**
     * Возвращает имя потока.
     *
     * @param callId
     * @return
     */
    public abstract String getCallbackStreamName(final String callId);

    /**
     * Reports the current state of the given call.
     */
    public abstract void notifyCallStatus(ISoftphoneCall call);

    /**
     * Reports that a stream has become available, described by status.
     */
    public abstract void notifyAvailableStream(Status status);

    /**
     * Inbound and outbound video rate stats arrive through separate hooks, so a subclass must
     * implement both.
     */
    public abstract void notifyInboundVideoRate(VideoRateStat status);

    public abstract void notifyOutboundVideoRate(VideoRateStat status);

    /**
     * Not cached, so a config replaced on the client is seen on the next call.
     */
    public ClientConfig getClientConfig() {
        return wcsClient.getClientConfig();
    }
    
    protected String getUser() {
    	ClientConfig cc = getClientConfig();
    	// With no config a fixed marker text is returned instead of throwing, so callers always
    	// get a non-null string.
    	if(cc == null) {
    		return "client with wrong user config";
    	}    	
    	return cc.getLogin()+"@"+cc.getDomain();
    }    
}
