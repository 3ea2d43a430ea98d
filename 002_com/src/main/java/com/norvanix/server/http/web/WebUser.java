/*
 * Enumerates the two web resource users, admin and demo, whose toString returns the lowercase name
 * given to the constructor.
 */
package com.norvanix.server.http.web;

/**
 * Web resources users.
 */
public enum WebUser {
    admin("admin"), demo("demo");

    private String name;

    WebUser(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
