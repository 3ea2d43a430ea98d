package com.norvanix.sfu.room.authorization;

import com.norvanix.sfu.room.RoomApi;

/**
 * Listener for room join authorization results
 */
public interface AuthorizationListener {

    /**
     * Called to notify SfuSession whether it is authorized to join room
     *
     * @param authorized whether SfuSession is authorized to join the room or not
     * @param room    the target room to connect SfuSession to
     */
    void onAuthorization(boolean authorized, RoomApi room);

}
