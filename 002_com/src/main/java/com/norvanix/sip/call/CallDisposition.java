package com.norvanix.sip.call;

/**
 * SIP call result during SIP call
 *
 */
public enum CallDisposition {
	/**
	 * Call answered
	 */
	ANSWERED,
	/**
	 * No answer from callee
	 */
	NO_ANSWER,
	/**
	 * Callee busy
	 */
	BUSY,
	/**
	 * Failed to make a call
	 */
	FAILED;
}
