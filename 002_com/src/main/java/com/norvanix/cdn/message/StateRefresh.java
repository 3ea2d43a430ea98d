package com.norvanix.cdn.message;

/**
 * Is used to refresh node state; the state is a CDNNodeState name.
 *
 * @since 2.1
 */
public class StateRefresh extends CDNMessage {
    /**
     * Carried as plain text, so a name that matches no CDNNodeState is not rejected here.
     */
    private String state;

    public StateRefresh() {
        this.type = MessageType.STATE_REFRESH;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "StateRefresh{" +
                "state='" + state + '\'' +
                '}';
    }
}
