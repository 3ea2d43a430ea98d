/*
 * Lifecycle states of an HLS stream provider, from NEW to CLOSED.
 */
package com.norvanix.server.hls;

public enum ProviderState {
    NEW, INITIALIZING, WAIT_IO, ACTIVE, CLOSED
}
