package com.norvanix.watchdog.impl;

import java.io.Serializable;

/**
 * Outcome of a watchdog test, returned over JMX: the tested event, whether the test passed, and
 * what was found.
 */
public class WatchDogReport implements Serializable {

	/**
	 * The report crosses JMX in serialized form, so field changes must keep the classes on both
	 * ends compatible.
	 */
	private static final long serialVersionUID = 1L;

	private final String event;
	/**
	 * result starts false and description null. Only event is fixed when the report is created.
	 */
	private boolean result;
	private String description;

	public WatchDogReport(String event) {
		this.event = event;
	}

	public String getEvent() {
		return event;
	}

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return "WatchDogReport{event='" + event + "', result=" + result + ", description='" + description + "'}";
	}
}
