package com.norvanix.server.rtmfp.handshake;

public class CookieHolder extends Expirable {

	Cookie2 cookie;

	public CookieHolder() {
		// Passes a value of 0 to Expirable.
		super(0);
	}
	
	public CookieHolder(int legacyFlag) {
		super(legacyFlag);
	}

	public Cookie2 getCookie() {
		return cookie;
	}

	public void setCookie(Cookie2 cookie) {
		this.cookie = cookie;
	}

}
