package com.norvanix.sdk.softphone;

import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.rmi.data.impl.DTMFType;
import com.norvanix.server.commons.rmi.data.impl.RtmpStreamStatus;
import com.norvanix.server.commons.rmi.data.impl.SipCallFilter;
import com.norvanix.server.commons.rmi.data.impl.SoftphoneCallState;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;

import java.io.FileNotFoundException;
import java.util.Date;

import javax.sip.RequestEvent;

/**
 * Звонок softphone.
 */
public interface ISoftphoneCall {
    /**
     * Ответ на вызов.
     *
     * @param mute muted
     * @param localStream localStream
     * @param supportedCodecs codec list of codecs for SDP in reverse order of preference
     *
     * throws SoftphoneCallException
     */
    void answer(Boolean mute, String localStream, String[] supportedCodecs) throws SoftphoneCallException;

    /**
     * Добавляет видео к звонку.
     *  throws SoftphoneCallException
     */
    void updateCallToVideo() throws SoftphoneCallException;

    /**
     * throws SoftphoneCallException
     * @param mediaType String
     */
    void changeMedia(String mediaType) throws SoftphoneCallException;

    /**
     * Hangup.
     *  throws SoftphoneCallException
     */
    void hangup(String sessionId) throws SoftphoneCallException;

    /**
     * Releases resources held by the call; separate from hangup, which takes a session id.
     */
    void cleanup();

    /**
     * Отправляет transfer request вызывающей стороне.
     *
     * @param uri String
     * throws SoftphoneCallException
     */
    void transfer(String uri) throws SoftphoneCallException;

    /**
     *
     *  throws SoftphoneCallException
     * @param value Boolean
     */
    void hold(Boolean value, boolean holdForTransfer) throws SoftphoneCallException;

    /**
     *
     *  throws SoftphoneCallException
     * @param digits String
     */
    void sendDtmf(String digits, DTMFType method) throws SoftphoneCallException;

    /**
     *
     * @return SoftphoneCallState
     */
    public SoftphoneCallState getState();

    /**
     *
     * @return String
     */
    String getId();

    /**
     *
     * @return String
     */
    String getParentId();

    /**
     * True when the hold was placed as part of a transfer, as set by the holdForTransfer flag of
     * hold.
     */
    boolean isHoldForTansfer();

    /**
     * @return boolean
     */
    boolean isFake();

    /**
     * @return Boolean
     */
    Boolean getIncoming();

    /**
     *
     * @return WCSClient
     */
    WCSClient getRtmpClient();

    /**
     *
     * @return String
     */
    String getCallee();

    /**
     *
     * @return String
     */
    String getCaller();

    /**
     * Local and remote codecs and frame sizes are stored separately, so each side of the call can
     * be queried on its own.
     */
    public String getLocalAudioCodec();

    public void setLocalAudioCodec(String value);

    public String getLocalVideoCodec();

    public void setLocalVideoCodec(String value);

    Integer getLocalWidth();

    void setLocalWidth(Integer value);

    Integer getLocalHeight();

    void setLocalHeight(Integer value);

    String getRemoteAudioCodec();

    void setRemoteAudioCodec(String value);

    String getRemoteVideoCodec();

    void setRemoteVideoCodec(String value);

    Integer getRemoteWidth();

    void setRemoteWidth(Integer value);

    Integer getRemoteHeight();

    void setRemoteHeight(Integer value);

    boolean isVideoCall();

    boolean isMsrp();

    /**
     * Creation and end time of the call; the end time is for a call that has finished.
     */
    public Date getCreateDate();

    public Date getEndDate();

    /**
     * Display names shown to users, separate from the callee and caller addresses.
     */
    String getCalleeVisibleName();

    String getCallerVisibleName();

    /**
     * Name of the media provider used for this call.
     */
    String getMediaProvider();

    /**
     * Возвращает код последнего ответа.
     *
     * @return код ответа
     */
    Integer getLastResponseStatusCode();

    /**
     * Возвращает оригинальный инвайт.
     *
     * @return RequestEvent
     */
    RequestEvent getOriginalRequest();

    /**
     * Возвращает цель трансфера.
     *
     * @return String
     */
    String getTarget();

    /**
     * Для отправки на сервер.
     *
     * @return TransferObject
     */
    TransferObject toTransferObject();

    /**
     * Возвращает rtmp url.
     *
     * @return rtmpUrl
     */
    public String getRtmpUrl();

    /**
     * Возвращает rtmp поток.
     *
     * @return rtmpStream
     */
    public String getRtmpStream();

    /**
     * Возвращает имя потока.
     *
     * @return streamName
     */
    public String getStreamName();

    /**
     * Возвращает статус rtmp потока.
     *
     * @return RtmpStreamStatus
     */
    RtmpStreamStatus getRtmpStreamStatus();

    /**
     * Plays a sound file into the call; fails with FileNotFoundException when the file is absent.
     */
    public  void injectSound(String fileName) throws FileNotFoundException;

    /**
     * Starts and stops injecting another stream into the call; terminateInjectStream can fail when
     * no stream is found or its format is not supported.
     */
    public void injectStream(String substream) throws Exception;

    public void terminateInjectStream() throws StreamNotFoundException, FormatNotSupportedException;

	/**
	 * True once the call has ended.
	 */
	boolean isTerminated();

	/**
	 * True when the call matches the given filter.
	 */
	boolean matchesFilter(SipCallFilter filter);
}
