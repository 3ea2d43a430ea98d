package com.norvanix.network.bandwidth.estimator;

/**
 * Told by a bandwidth estimate that a stream needs more bandwidth than is available.
 */
public interface EstimatorListener {

    /**
     * @param required  bandwidth the stream needs
     * @param available bandwidth the estimate allows
     */
    void onNotEnoughBandwidth(long required, long available);
}
