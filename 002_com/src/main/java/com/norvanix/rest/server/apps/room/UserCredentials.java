package com.norvanix.rest.server.apps.room;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Login and token a room user connects with, taken from the connection's custom fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserCredentials {

	private String login;
	/**
	 * There is no toString override, so logging this object prints neither the login nor the
	 * token.
	 */
	private String token;

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
