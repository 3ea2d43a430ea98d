/*
 * Lifecycle states that the manager assigns to accounts through its state changes.
 */
package com.norvanix.rest.server.account;

public enum AccountState {

	FREE, WAITING_REGISTERED, REGISTERED, IDLE, TEMP_RESERVED, TEST_RESERVED,ACTIVE

}
