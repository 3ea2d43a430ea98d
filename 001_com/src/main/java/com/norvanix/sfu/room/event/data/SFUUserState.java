package com.norvanix.sfu.room.event.data;

/**
 * User state
 */
public enum SFUUserState {
    /**
     * User offline
     */
    OFFLINE,
    /**
     * User online
     */
    ONLINE
}
