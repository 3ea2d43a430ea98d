/*
 * Pairs a client connection with its login credentials. Identity is the connection's session id,
 * so equals and hashCode ignore the credentials and a user from a new connection counts as a
 * different member.
 */
package com.norvanix.rest.server.apps.room;

import com.norvanix.server.commons.rmi.data.impl.Connection;

public class User {
	private Connection connection;
	private UserCredentials credentials;
	
	public User(Connection connection, UserCredentials credentials) {
		this.connection = connection;
		this.credentials = credentials;
	}
	
	public Connection getConnection() {
		return connection;
	}
	public UserCredentials getCredentials() {
		return credentials;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two users with the same login but different sessions are unequal.
		if ((obj instanceof User) && (((User)obj).getConnection().getSessionId().equals(connection.getSessionId()))) {
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		// Without credentials both the login and the token print as empty strings.
		String login = "";
		String token = "";
		if (credentials != null) {
			login = credentials.getLogin();
			// the token is masked, this string ends up in logs
			token = credentials.getToken() != null ? "***" : "null";
		}
		return "User {login: "+login+", token: "+token+"}";
	}

	@Override
	public int hashCode() {
		return this.connection.getSessionId().hashCode();
	}
}
