/*
 * Builds a remote bitrate estimator for one client and one congestion listener; the client
 * supplies the loggers and the listener receives each valid target bitrate.
 */
package com.norvanix.bwe.remote;

import com.norvanix.bwe.remote.control.RemoteBitrateEstimator;
import com.norvanix.congestion.estimator.CongestionListener;
import com.norvanix.sdk.client.WCSClient;

public class RemoteBitrateEstimatorFactory {

    public static RemoteBitrateEstimator create(WCSClient client, CongestionListener observer) {
        return new RemoteBitrateEstimator(client, observer);
    }
}
