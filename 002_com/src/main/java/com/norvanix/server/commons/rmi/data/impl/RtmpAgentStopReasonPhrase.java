/*
 * Five fixed reason phrases for stopping an RTMP agent, held as public static final Strings in a
 * class that has no state or methods.
 */
package com.norvanix.server.commons.rmi.data.impl;

public class RtmpAgentStopReasonPhrase {

	public static final String CHANNEL_CLOSED = "Channel closed";
	public static final String CANT_CREATE_CONNECTION = "Can't create connection";
	public static final String AUTHENTICATION_FAILED = "Authentication failed";
	public static final String ERROR_CREATING_CONNECTION = "Error creating connection";
	public static final String RTMP_UNEXPECTED_ERROR = "RTMP unexpected error";
	
}
