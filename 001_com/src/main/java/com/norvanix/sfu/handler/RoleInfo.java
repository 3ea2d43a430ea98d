/*
 * Plain bean for a role-assignment request, holding a room name, the target participant's nickname
 * and the Role to give. It has only the implicit no-argument constructor plus setters, so it is
 * filled field by field.
 */
package com.norvanix.sfu.handler;

import com.norvanix.sfu.aaa.model.Role;

/**
 * Request to assign a role to the participant with this nickname in a room.
 */
public class RoleInfo {

    private String roomName;
    private String nickname;
    private Role role;

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    @Override
    public String toString() {
        // Room name and nickname are quoted but the role is not; it goes through
        // StringBuilder.append(Object), and any null field prints as null.
        final StringBuilder sb = new StringBuilder("RoleInfo{");
        sb.append("roomName='").append(roomName).append('\'');
        sb.append(", nickname='").append(nickname).append('\'');
        sb.append(", role=").append(role);
        sb.append('}');
        return sb.toString();
    }
}
