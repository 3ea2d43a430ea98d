/*
 * Jackson-mapped message body; unknown JSON fields are ignored when it is read.
 */
package com.norvanix.server.ws.message;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A WebSocket message as client and server exchange it: {"message": name, "data": [arguments]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WSMessage {

	private String message;
	/**
	 * Starts as an empty list, so JSON without "data" leaves an empty list, though the constructor
	 * or setter can still store null.
	 */
	private List<Object> data = new ArrayList<>();

	public WSMessage() {
	}

	public WSMessage(String message, List<Object> data) {
		this.message = message;
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Object> getData() {
		return data;
	}

	public void setData(List<Object> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "WSMessage{message='" + message + "', data=" + data + '}';
	}
}
