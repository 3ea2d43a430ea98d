package com.norvanix.server.rtmfp.handshake;

import com.norvanix.util.Throttle;

public class Expirable {
	
	private int value;
	
	private Throttle clock;
	
	public Expirable(int value) {
		this.value = value;
	}
	
	public boolean isExpired() {
		// Needs clock to have been set, because it is never assigned in this class.
		return clock.isExpired(120_000_000L);
	}
}
