/*
 * Wraps one SIP message and converts it into a TransferObject for delivery to a client. A request
 * becomes its method, Request-URI and raw text. A response becomes its status code, the fields of
 * an optional Reason header and its raw text. Both are tagged with a type of Request or Response.
 */
package com.norvanix.sdk.sip;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.TransferObject;

import gov.nist.javax.sip.header.SIPHeader;

import javax.sip.header.Header;
import javax.sip.header.ReasonHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipMessageObject {

	private Message message;

	public SipMessageObject() {
	}

	public SipMessageObject(Message message) {
		this.message = message;
	}

	/**
	 * Returns an empty object when HIDE_ALL is on or no message is set, for example after the
	 * no-argument constructor.
	 */
	public TransferObject toAMFObj() {
		TransferObject transferObject = new TransferObject();
		if (Settings.HIDE_ALL.getValue())
			return transferObject;

		if (message != null) {
			if (message instanceof Request) {
				transferObject.setAmf("message", requestToAMF());
				transferObject.setString("type", Request.class.getSimpleName());
			}
			if (message instanceof Response) {
				transferObject.setAmf("message", responseToAMF());
				transferObject.setString("type", Response.class.getSimpleName());
			}
		}
		return transferObject;
	}

	private TransferObject responseToAMF() {
		Response response = (Response) message;

		TransferObject amfObj = new TransferObject();
		amfObj.setInteger("code", response.getStatusCode());


		Header header = response.getHeader(ReasonHeader.NAME);
		if (header != null) {
			ReasonHeader reasonHeader = ((ReasonHeader) header);
			TransferObject amfReason = new TransferObject();
			if (reasonHeader.getProtocol() != null)
				amfReason.setString("protocol", reasonHeader.getProtocol());
			// Cause is always copied when a Reason header exists; protocol and text are copied
			// only when present.
			amfReason.setInteger("cause", reasonHeader.getCause());
			// The raw header value comes from the NIST header class that the stack uses for its
			// header objects.
			amfReason.setString("raw", ((SIPHeader) reasonHeader).getHeaderValue());
			if (reasonHeader.getText() != null)
				amfReason.setString("text", reasonHeader.getText());
			amfObj.setAmf("reason", amfReason);
		}

		amfObj.setString("raw", response.toString());
		return amfObj;
	}

	private TransferObject requestToAMF() {
		Request request = (Request) message;
		TransferObject amfObj = new TransferObject();
		amfObj.setString("method", request.getMethod());
		amfObj.setString("requestURI", request.getRequestURI().toString());
		amfObj.setString("raw", request.toString());
		return amfObj;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

}
