/*
 * A Jackson-mapped holder of one chat message's sender, recipient and body; unknown JSON
 * properties are ignored when it is read, and toString prints all three fields.
 */
package com.norvanix.rest.server.apps.chat;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A chat message carried in the payload of a data event.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message {

	private String from;
	private String to;
	private String body;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	@Override
	public String toString() {
		return "Message{from='" + from + "', to='" + to + "', body='" + body + "'}";
	}
}
