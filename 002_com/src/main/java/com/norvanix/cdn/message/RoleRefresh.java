/*
 * Message carrying a single CDNRole; the constructor sets ROLE_REFRESH, so reading JSON as
 * CDNMessage yields this class.
 */
package com.norvanix.cdn.message;

import com.norvanix.cdn.config.CDNRole;

/**
 * Notifies node about its profile role
 */
public class RoleRefresh extends CDNMessage {
    /**
     * Null until setRole is called.
     */
    private CDNRole role;

    public RoleRefresh() {
        this.type = MessageType.ROLE_REFRESH;
    }

    public CDNRole getRole() {
        return role;
    }

    public void setRole(CDNRole role) {
        this.role = role;
    }

    @Override
    public String toString() {
        return "RoleRefresh{" +
                "role=" + role +
                '}';
    }
}
