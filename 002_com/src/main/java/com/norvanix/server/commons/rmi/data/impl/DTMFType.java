package com.norvanix.server.commons.rmi.data.impl;

/**
 * Can be received/sent with DTMF messages
 */
public enum DTMFType {
    INFO,
    INFO_RELAY,
    RFC2833
}
