package com.norvanix.rest.server.apps.room;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The room a command of a client is about.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoomConfig {

	/**
	 * Jackson reads only the name; the annotation drops any other JSON fields.
	 */
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
