/*
 * One sample passed to rate control: combined detector state, measured incoming bitrate and
 * average detector noise variance; rate control may overwrite the rate and noise of a pending
 * overuse sample in place.
 */
package com.norvanix.bwe.remote.control;

class RateControlInput {
	BandwidthUsage bwState;
	long incomingBitRate;
	double noiseVar;
	public RateControlInput(BandwidthUsage bwState, long incomingBitRate,
			double noiseVar) {
		super();
		this.bwState = bwState;
		this.incomingBitRate = incomingBitRate;
		this.noiseVar = noiseVar;
	}

    @Override
    public String toString() {
        return "RateControlInput{" +
                "bwState=" + bwState +
                ", incomingBitRate=" + incomingBitRate +
                ", noiseVar=" + noiseVar +
                '}';
    }
}
