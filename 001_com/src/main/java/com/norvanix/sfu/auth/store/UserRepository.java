package com.norvanix.sfu.auth.store;

import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;

import java.util.List;

public interface UserRepository {
    /**
     * Loads user by ID
     * @param userId user id
     * @return user
     */
    User getUser(String userId);

    /**
     * Returns all users
     * @return list of users
     */
    List<User> getUsers();

    /**
     * Returns permissions of given user. User must be loaded before calling this method
     * @param userId user
     * @return list of permissions
     */
    List<OperationType> getPermissions(String userId);

    /**
     * Returns default permissions
     * @return list of default permissions
     */
    List<OperationType> getDefaultPermissions();
}
