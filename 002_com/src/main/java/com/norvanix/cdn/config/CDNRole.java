/*
 * Lists the four roles a node can take; CDNConfig defaults to EDGE.
 */
package com.norvanix.cdn.config;

public enum CDNRole {
	ORIGIN, EDGE, TRANSCODER, CONTROLLER
}
