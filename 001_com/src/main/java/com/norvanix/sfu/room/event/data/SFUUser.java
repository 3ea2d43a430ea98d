package com.norvanix.sfu.room.event.data;

/**
 * User data sent to room clients: state, id and nickname.
 */
public class SFUUser {
    /**
     * No setters: state, id and nickname are fixed once built.
     */
    private SFUUserState state;
    private String id;
    private String nickName;

    public SFUUser(SFUUserState state, String id, String nickName) {
        this.state = state;
        this.id = id;
        this.nickName = nickName;
    }

    /**
     * A user who is connected now, such as one waiting for join authorization.
     */
    public SFUUser(String id, String nickName) {
        // Always ONLINE; use the three-argument constructor for any other state.
        this(SFUUserState.ONLINE, id, nickName);
    }

    public SFUUserState getState() {
        return state;
    }

    public String getId() {
        return id;
    }

    public String getNickName() {
        return nickName;
    }
}
