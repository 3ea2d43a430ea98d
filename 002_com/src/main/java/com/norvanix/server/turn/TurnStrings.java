package com.norvanix.server.turn;

/**
 * Fixed text placed into TURN replies: the software name, error reasons and the realm value.
 */
public class TurnStrings {
	public static final String SOFTWARE_NAME = "mediaserver";
	public static final String UNAUTHORIZED = "Unauthorized";
	public static final String INSUFFICIENT_CAPACITY = "Insufficient Capacity";
	public static final String OPTION_P = "-p";
}
