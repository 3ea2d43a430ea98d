/*
 * Account kinds used to match requests against the configured accounts.
 */
package com.norvanix.rest.server.account;

public enum AccountType {
	CALL,
	CALLEE,
	CALLER,
	STREAM,
}
