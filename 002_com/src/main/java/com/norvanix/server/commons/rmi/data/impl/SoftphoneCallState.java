/*
 * Eleven call states as plain constants; their declaration order fixes each ordinal().
 */
package com.norvanix.server.commons.rmi.data.impl;

public enum SoftphoneCallState {
    TRYING,
    RINGING,
    RING,
    RING_MEDIA,
    ESTABLISHED,
    HOLD,
    BUSY,
    FINISH,
    SESSION_PROGRESS,
    PENDING,
    FAILED;
}
