/*
 * An immutable pair of login and stream name with value equality: two instances with the same
 * login and stream name, nulls included, are equal and hash alike, so it works as a set element or
 * map key.
 */
package com.norvanix.rest.server.apps.room;

/**
 * A stream a room user publishes.
 */
public class StreamInfo {

	private final String login;
	private final String streamName;

	public StreamInfo(String login, String streamName) {
		this.login = login;
		this.streamName = streamName;
	}

	public String getLogin() {
		return login;
	}

	public String getStreamName() {
		return streamName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof StreamInfo)) return false;
		StreamInfo that = (StreamInfo) o;
		return java.util.Objects.equals(login, that.login) && java.util.Objects.equals(streamName, that.streamName);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(login, streamName);
	}
}
