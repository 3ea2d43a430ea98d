/*
 * Subscribe parameters on top of Context: an event name, an expiry, a status, a request body, a
 * terminate flag and the sipMessageRaw string, each stored exactly as set; nothing here parses or
 * checks them.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.ISubscribeParams;

/**
 * Basic implementation for {@link ISubscribeParams}
 * @see ISubscribeParams
 */
public class Subscribe extends Context implements ISubscribeParams {

	private String event;

	/**
	 * A primitive int, so an unset expiry reads 0; no range or unit is enforced.
	 */
	private int expires;

	private String status;

	private String requestBody;

	/**
	 * Stays false until setTerminate changes it.
	 */
	private boolean terminate;

	private String sipMessageRaw;

	@Override
	public String getEvent() {
		return event;
	}

	@Override
	public void setEvent(String event) {
		this.event = event;
	}

	@Override
	public int getExpires() {
		return expires;
	}

	@Override
	public void setExpires(int expires) {
		this.expires = expires;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String getRequestBody() {
		return requestBody;
	}

	@Override
	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	@Override
	public boolean isTerminate() {
		return terminate;
	}

	@Override
	public void setTerminate(boolean value) {
		this.terminate = value;
	}

	@Override
	public String getSipMessageRaw() {
		return sipMessageRaw;
	}

	@Override
	public void setSipMessageRaw(String sipMessageRaw) {
		this.sipMessageRaw = sipMessageRaw;
	}

	/**
	 * Prints all six fields with the strings in quotes, then appends Context's toString;
	 * requestBody and sipMessageRaw appear in full, whatever their length.
	 */
	@Override
	public String toString() {
		return "Subscribe{" +
				"event='" + event + '\'' +
				", expires=" + expires +
				", status='" + status + '\'' +
				", requestBody='" + requestBody + '\'' +
				", terminate=" + terminate +
				", sipMessageRaw='" + sipMessageRaw + '\'' +
				'}'+super.toString();
	}
}
