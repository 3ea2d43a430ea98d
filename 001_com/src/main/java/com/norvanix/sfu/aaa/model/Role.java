/*
 * Declares three fixed role values; their ordinals follow declaration order, starting with OWNER
 * at zero.
 */
package com.norvanix.sfu.aaa.model;

public enum Role {
    OWNER,
    ADMIN,
    PARTICIPANT
}
