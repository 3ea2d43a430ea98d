package com.norvanix.server.rtmfp.handshake;

import com.norvanix.util.Throttle;

public class Expirable {
	
	private int value;
	
	private Throttle clock = new Throttle();
	
	public Expirable(int value) {
		this.value = value;
	}
	
	public boolean isExpired() {
		// The clock starts when the object is made.
		return clock.isExpired(120_000_000L);
	}
}
