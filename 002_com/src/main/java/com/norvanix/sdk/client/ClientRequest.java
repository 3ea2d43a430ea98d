/*
 * Pairs a method name with one untyped argument, both fixed at construction, and toString shows
 * both.
 */
package com.norvanix.sdk.client;

@Deprecated
public class ClientRequest {
	
	private String method;
	private Object arg;
	
	public ClientRequest(String method, Object arg) {
		this.method = method;
		this.arg = arg;
	}

	public String getMethod() {
		return method;
	}

	public Object getArg() {
		return arg;
	}

	@Override
	public String toString() {
		return "ClientRequest{" +
				"method='" + method + '\'' +
				", arg=" + arg +
				'}';
	}
}
