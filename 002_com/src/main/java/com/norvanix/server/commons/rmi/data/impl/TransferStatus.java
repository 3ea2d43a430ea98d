/*
 * Four transfer states; ordinals follow declaration order, with PENDING first.
 */
package com.norvanix.server.commons.rmi.data.impl;

public enum TransferStatus {

	PENDING, 
	ACCEPTED, 
	TRYING,
	COMPLETED;

}
