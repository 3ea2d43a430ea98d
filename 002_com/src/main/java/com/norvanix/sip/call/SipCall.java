package com.norvanix.sip.call;

import com.norvanix.media.rtp.recorder.RecordNameProvider;
import com.norvanix.sdk.media.IMediaWriter;
import com.norvanix.sdk.softphone.ISoftphoneCall;

import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.error.ConfigException;
import com.norvanix.sip.call.error.TransportException;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

/**
 * A SIP call is a softphone call, a media sink and a record name provider, and takes the SIP events
 * of its dialog from the dispatcher (as a SipListener does, but with the errors the dispatcher
 * handles).
 * The *_FIELD constants are the key names used for call attributes.
 */
public interface SipCall extends ISoftphoneCall, IMediaWriter, RecordNameProvider {
	public static final String ID_FIELD = "id";
	public static final String STATE_FIELD = "state";
	public static final String STATE_VIDEO = "state_video";
	public static final String SIP_STATE_FIELD = "sip_state";
	public static final String IS_VIDEO_FIELD = "isVideoCall";
	public static final String IS_INCOMMING_FIELD = "incoming";
	public static final String CALLEE_FIELD = "callee";
	public static final String CALLER_FIELD = "caller";
	public static final String CALLEE_VISIBLE_NAME_FIELD = "visibleNameCallee";
	public static final String CALLER_VISIBLE_NAME_FIELD = "visibleNameCaller";
	public static final String COST_FIELD = "cost";

	/**
	 * Type and subtype for the SDP Content-Type header, application/sdp; DTMF INFO bodies use the
	 * same type.
	 */
	public static final String CONTENT_TYPE_APPLICATION = "application";
	public static final String CONTENT_TYPE_SDP = "sdp";

	SipUserAgent getSipUserAgent();

	void processRequest(RequestEvent requestEvent) throws ConfigException;

	void processResponse(ResponseEvent responseEvent) throws TransportException;

	void processTimeout(TimeoutEvent timeoutEvent);

	void processIOException(IOExceptionEvent exceptionEvent);

	void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent);

	void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent);
}
