package com.norvanix.sip.call;

import com.norvanix.media.codec.Codec;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.commons.rmi.data.impl.SoftphoneCallState;
import com.norvanix.sip.call.error.ConfigException;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

public class FakeSoftphoneCall extends SipCallImpl implements SipCall
{

	/**
	 * Only one instance is ever made, because the constructor is private; it keeps no state of its
	 * own, so it can be shared by every caller.
	 */
	public static final FakeSoftphoneCall instance = new FakeSoftphoneCall();

    private FakeSoftphoneCall() {
    }

	@Override
    public String getId()
	{
		return null;
    }

	@Override
    public void answer(Boolean isVideoCall, String sdp, String[] extensions) throws SoftphoneCallException
	{
		// do nothing
    }

	@Override
    public void updateCallToVideo() {

    }

	@Override
    public SoftphoneCallState getState()
	{
		return null;
    }

    public void hangup()
	{
		// do nothing
    }

	@Override
    public boolean isFake()
	{
		return true;
    }

    public void sendDtmf(String dtmf)
	{
		// do nothing
    }

	@Override
    public void processDialogTerminated(DialogTerminatedEvent event)
	{
		// do nothing
    }

	@Override
    public void processIOException(IOExceptionEvent event)
	{
		// do nothing
    }

	@Override
    public void processRequest(RequestEvent event) throws ConfigException
	{
		// This is the one event that is not ignored: an incoming request is still given to
		// SipCallFakeRequestProcessor together with this call.
		new SipCallFakeRequestProcessor(this, event).process();
    }

	@Override
    public void processResponse(ResponseEvent event)
	{
		// do nothing
    }

	@Override
    public void processTimeout(TimeoutEvent event)
	{
		// do nothing
    }

	@Override
    public void processTransactionTerminated(TransactionTerminatedEvent event)
	{
		// do nothing
    }

	@Override
    public void writeAudio(byte[] data, Codec codec, long timestamp)
	{
	    // do nothing
    }

	@Override
    public void writeVideo(byte[] data, Codec codec, long timestamp)
	{
	    // do nothing
    }

	@Override
	public void sendVideoControlPacket(RtcpFeedbackType fb) {}

	@Override
    public String getCost()
	{
		// The cost is an empty string rather than null.
		return "";
    }

	@Override
    public String getCallee()
	{
		return null;
    }

}
