/*
 * Callback that receives a bitrate when an estimator reports congestion.
 */
package com.norvanix.congestion.estimator;

public interface CongestionListener {
	public void onCongestion(long bitrate);
}
