/*
 * Target bean for the Jackson conversion of parsed YAML, holding users keyed by id. The map starts
 * empty, so if the users key is absent the map stays empty.
 */
package com.norvanix.sfu.auth.store;

import com.norvanix.sfu.aaa.model.User;

import java.util.HashMap;
import java.util.Map;

public class UserConfig {
    private Map<String, User> users;

    public UserConfig() {
        this.users = new HashMap<>();
    }

    public Map<String, User> getUsers() {
        return this.users;
    }

    public void setUsers(Map<String, User> users) {
        this.users = users;
    }

}
