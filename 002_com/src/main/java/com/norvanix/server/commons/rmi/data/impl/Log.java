/*
 * Carries a block of client log text as one String, together with the inherited Context
 * identifiers and custom map.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.ILogParams;

public class Log extends Context implements ILogParams {

	private String logs;

	@Override
	public String getLogs() {
		return logs;
	}

	@Override
	public void setLogs(String logs) {
		this.logs = logs;
	}

	@Override
	public String toString() {
		return "Log{" +
				"logs='" + logs + '\'' +
				'}' + super.toString();
	}
}
