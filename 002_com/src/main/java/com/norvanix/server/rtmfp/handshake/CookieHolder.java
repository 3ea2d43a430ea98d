/*
 * Pairs a Cookie with an Expirable whose value is the legacy flag, 0 by default.
 */
package com.norvanix.server.rtmfp.handshake;

public class CookieHolder extends Expirable {

	Cookie cookie;

	public CookieHolder() {
		super(0);
	}
	
	public CookieHolder(int legacyFlag) {
		super(legacyFlag);
	}

	public Cookie getCookie() {
		return cookie;
	}

	public void setCookie(Cookie cookie) {
		this.cookie = cookie;
	}

}
