/*
 * Lists seven states a connection or registration can be in.
 */
package com.norvanix.server.commons.rmi.data.impl;

public enum ConnectionStatus {

    NEW,
    PENDING,
    ESTABLISHED,
    DISCONNECTED,
    FAILED,
    REGISTERED,
    UNREGISTERED
}
