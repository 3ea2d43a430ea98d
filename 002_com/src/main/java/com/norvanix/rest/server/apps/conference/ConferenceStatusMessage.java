package com.norvanix.rest.server.apps.conference;

/**
 * What the conference app tells its participants: who joined, left, started or stopped a stream,
 * or wrote a message.
 */
public class ConferenceStatusMessage {

	/**
	 * Every field is a plain string that may be null, and status values are not checked here.
	 */
	private String login;
	private String body;
	private String status;
	private String streamName;

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	@Override
	public String toString() {
		// Includes the body, so logging this object logs the text a participant wrote.
		return "ConferenceStatusMessage{login='" + login + "', status='" + status + "', body='" + body
				+ "', streamName='" + streamName + "'}";
	}
}
