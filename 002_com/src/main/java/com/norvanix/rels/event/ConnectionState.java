/*
 * Connection states, stored by ordinal, so reordering them changes the stored values.
 */
package com.norvanix.rels.event;

public enum ConnectionState {

    CONNECTED,
    DISCONNECTED

}
