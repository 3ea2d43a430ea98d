package com.norvanix.sfu.auth;

import com.norvanix.sfu.auth.error.AuthenticationException;
import com.norvanix.sfu.auth.error.AuthorizationException;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;
import com.norvanix.sfu.room.event.data.SFUUser;

import java.util.List;

/**
 * Pluggable store of users: authentication checks identity, authorization checks permissions per
 * operation.
 */
public interface AuthBackend {
    /**
     * Validates user (checks if user exists and verifies password)
     * @param user user
     * @throws AuthenticationException on error
     */
    void validate(User user) throws AuthenticationException;

    /**
     * Authorizes user to perform operation
     * @param user user
     * @param operationType operation to check against user permissions
     */
    void authorize(User user, OperationType operationType) throws AuthorizationException;

    /**
     * Returns list of all users
     * @return list of users
     */
    List<SFUUser> listUsers();
}
