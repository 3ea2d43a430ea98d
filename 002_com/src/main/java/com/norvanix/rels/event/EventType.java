/*
 * Dispatch key for the consumer's switch, one constant per event class.
 */
package com.norvanix.rels.event;

public enum EventType {

    CONNECTION,
    STREAM,
    CDN,
    CONFIGURATION

}
