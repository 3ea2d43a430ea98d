/*
 * Carries one client command from an OnDataEvent payload; RoomApp switches on the command name and
 * converts the untyped options into a RoomConfig or a TextMessage.
 */
package com.norvanix.rest.server.apps.room;

import java.io.Serializable;

// send to server from client (OnDataEvent)
public class Command implements Serializable {
	private String command;
	private Object options;

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public Object getOptions() {
		return options;
	}

	public void setOptions(Object options) {
		this.options = options;
	}
}
