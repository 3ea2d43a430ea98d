package com.norvanix.sfu.aaa.model;

import java.util.List;

/**
 * SFU user account: id, the nickname shown in rooms, password and the operations the user may
 * perform. Loaded from conf/zclient_users.yml, so it is a plain bean.
 */
public class User {
    private String id;
    private String nickName;
    private String password;
    /**
     * Set only through the setter; both constructors leave it null.
     */
    private List<OperationType> permissions;

    public User() {
    }

    public User(String id, String nickName, String password) {
        this.id = id;
        this.nickName = nickName;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<OperationType> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<OperationType> permissions) {
        this.permissions = permissions;
    }

    /**
     * Named users are checked against the user store; see {@link AnonymousUser}.
     */
    public boolean isAnonymous() {
        return false;
    }

    /**
     * A copy with the same id, nickname, password and permissions.
     */
    @Override
    public User clone() {
        User copy = new User(id, nickName, password);
        // The copy shares this permissions list rather than getting its own, so changing the list
        // changes both users.
        copy.setPermissions(permissions);
        return copy;
    }

    @Override
    public String toString() {
        // Password and permissions are left out, so logging a user does not print the password.
        return "User{" +
                "id='" + id + '\'' +
                ", nickName='" + nickName + '\'' +
                '}';
    }
}
