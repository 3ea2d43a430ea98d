/*
 * Manages users in the shared StorageConfiguration: lookup, an MD5-based password check, and
 * create, update and delete, each of which saves the whole configuration afterward in a finally
 * block. It also keeps an in-memory restAdmin user, created on request.
 */
package com.norvanix.persistence.service;

import com.norvanix.persistence.StorageConfiguration;
import com.norvanix.server.commons.model.User;
import com.norvanix.server.commons.util.Utils;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserService {
    private static final Logger logger = LoggerFactory.getLogger(UserService.class);
    private static final UserService USER_SERVICE = new UserService();
    private static final StorageConfiguration STORAGE_CONFIGURATION = StorageConfiguration.getInstance();

    public static UserService getInstance(){
        return USER_SERVICE;
    }

    private User restAdmin;

    /**
     * Hashes the supplied password and compares it with the stored hash. An unknown user, a
     * missing stored password or a hashing error all give false.
     */
    public boolean authenticate(String username, String password) {
        User user = STORAGE_CONFIGURATION.getUsers().get(username);
        String passwordHash = null;
        try {
            passwordHash = Utils.md5(password);
        } catch (Exception e) {
            logger.error("Could not hash password", e);
            return false;
        }

        return user != null && user.getPassword() != null && user.getPassword().equals(passwordHash);
    }

    public Collection<User> list() {
        return Collections.unmodifiableCollection(STORAGE_CONFIGURATION.getUsers().values());
    }

    public User generateRestAdmin(String password) {
        // Each call replaces the previous restAdmin and overwrites any stored user of that name.
        // create hashes the password in place, so the returned user holds the hash.
        restAdmin = new User();
        restAdmin.setActive(true);
        restAdmin.setUsername("restAdmin");
        restAdmin.setPassword(password);
        create(restAdmin);
        return restAdmin;
    }
    // Return admin on REST API. If admin is not defined, return null
    public User getRestAdmin() {
        return restAdmin;
    }

    public User get(String username) {
        return STORAGE_CONFIGURATION.getUsers().get(username);
    }

    public void create(User user) {
        try {
            try {
                // Mutates the caller's User object. If hashing fails, the password stays as given
                // and the user is still stored.
                user.setPassword(Utils.md5(user.getPassword()));
            } catch (Exception e) {
                logger.error("Could not hash password", e);
            }
            STORAGE_CONFIGURATION.getUsers().put(user.getUsername(), user);
        } finally {
            STORAGE_CONFIGURATION.save();
        }
    }

    public User update(User user) {
        try {
            String updatedPassword = user.getPassword();
            User existingUser = get(user.getUsername());
            // Requires an existing user with a non-null password. A value equal to the stored hash
            // is treated as unchanged and kept, so a client echoing the stored hash keeps it;
            // anything else is hashed as a new plain password.
            if (!existingUser.getPassword().equals(updatedPassword)) {
                try {
                    user.setPassword(Utils.md5(updatedPassword));
                } catch (Exception e) {
                    logger.error("Could not hash password", e);
                }
            }
            return STORAGE_CONFIGURATION.getUsers().put(user.getUsername(), user);
        } finally {
            STORAGE_CONFIGURATION.save();
        }
    }

    public User delete(String username) {
        try {
            // Returns the removed user, or null if none had that name; the file is rewritten
            // either way.
            return STORAGE_CONFIGURATION.getUsers().remove(username);
        } finally {
            STORAGE_CONFIGURATION.save();
        }
    }
}
