package com.norvanix.server.commons.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A user of the admin web interface and the CLI, stored in conf/database.yml by UserService. The
 * password field holds whatever UserService puts there (an MD5 hash once stored).
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    private String password;
    /**
     * A Boolean, so the setter can also store null; it starts false, so a user built empty stays
     * inactive until set.
     */
    private Boolean active = false;

    public User() {
    }

    /**
     * A user created with credentials is active at once.
     */
    public User(String username, String password) {
        this.username = username;
        this.password = password;
        this.active = true;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Jackson treats an "is" getter as a property only when it returns primitive boolean, so the
     * annotation is what writes this Boolean as "active".
     */
    @JsonProperty("active")
    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
