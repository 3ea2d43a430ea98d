/*
 * Single entry point for building a BitrateEstimator; it always returns a DelegatingEstimator,
 * which picks its concrete estimator on the first packet.
 */
package com.norvanix.congestion.estimator;

import com.norvanix.media.congestion.StreamSession;
import com.norvanix.sdk.client.WCSClient;

public class EstimatorFactory {
	public static BitrateEstimator create(WCSClient wsClient, CongestionListener sessionInfo,
			StreamSession cb) {
		return new DelegatingEstimator(wsClient, sessionInfo, cb);
	}
}
