/*
 * Callback that completes a snapshot request with a string or fails it.
 */
package com.norvanix.media.distributor3;

public interface SnapshotListener {
	void fulfill(String s);

	void fail(String error, Exception e);
}
