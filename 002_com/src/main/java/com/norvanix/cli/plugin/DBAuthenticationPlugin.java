/*
 * CRaSH authentication plugin named "dbauth" that takes a plain password string. It accepts a
 * login only when UserService authenticates the pair and the user is active.
 */
package com.norvanix.cli.plugin;

import com.norvanix.persistence.service.UserService;

import org.crsh.auth.AuthenticationPlugin;
import org.crsh.plugin.CRaSHPlugin;

/**
 * CLI password login ("dbauth"): the users of conf/database.yml that are active.
 */
public class DBAuthenticationPlugin extends CRaSHPlugin<DBAuthenticationPlugin> implements AuthenticationPlugin<String> {

    @Override
    public String getName() {
        return "dbauth";
    }

    @Override
    public Class<String> getCredentialType() {
        return String.class;
    }

    @Override
    public DBAuthenticationPlugin getImplementation() {
        return this;
    }

    @Override
    public boolean authenticate(String username, String password) {
        UserService users = UserService.getInstance();
        // The short-circuit && means get(username) and the active check run only for a user who
        // has already authenticated.
        return users.authenticate(username, password) && users.get(username).isActive();
    }
}
