/*
 * Bean carrying the room name, the id of the waiting user and the decision, filled through
 * setters.
 */
package com.norvanix.sfu.handler;

/**
 * Decision of a room owner or admin on a user waiting to join the room.
 */
public class WaitingRoomUpdate {

    private String name;
    private String userId;
    /**
     * Boxed Boolean, so it can be null when no decision was set, besides true and false; unboxing
     * a null from getAuthorized() throws NullPointerException.
     */
    private Boolean authorized;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Boolean getAuthorized() {
        return authorized;
    }

    public void setAuthorized(Boolean authorized) {
        this.authorized = authorized;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("WaitingRoomUpdate{");
        sb.append("name='").append(name).append('\'');
        sb.append(", userId='").append(userId).append('\'');
        sb.append(", authorized=").append(authorized);
        sb.append('}');
        return sb.toString();
    }
}
