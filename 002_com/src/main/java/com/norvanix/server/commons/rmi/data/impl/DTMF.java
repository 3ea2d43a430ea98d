/*
 * Carries one DTMF message as a call id, a digit string and how the digits are signalled, together
 * with the inherited Context fields.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IDTMFParams;

public class DTMF extends Context implements IDTMFParams {

	private String callId;
	private String dtmf;
	private DTMFType type;

	@Override
	public String getCallId() {
		return callId;
	}

	@Override
	public void setCallId(String callId) {
		this.callId = callId;
	}

	@Override
	public String getDtmf() {
		return dtmf;
	}

	@Override
	public void setDtmf(String dtmf) {
		this.dtmf = dtmf;
	}

	@Override
	public DTMFType getType() {
		return type;
	}

	@Override
	public void setType(DTMFType type) {
		this.type = type;
	}

	/**
	 * Returns the number of characters in the digit string, or 0 when none were set, so callers
	 * need no null check.
	 */
	public int length() {
		if (dtmf == null) return 0;
		return dtmf.length();
	}

	@Override
	public String toString() {
		return "DTMF{" +
				"callId='" + callId + '\'' +
				", dtmf='" + dtmf + '\'' +
				"} " + super.toString();
	}
}
