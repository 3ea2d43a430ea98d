/*
 * Marks whether a session subscribes to a stream or publishes one.
 */
package com.norvanix.media.session;

public enum SessionType {
    SUBSCRIBE,
    PUBLISH
}
