/*
 * Checks users against a UserRepository. validate accepts anonymous users outright. For other
 * users it looks up the stored user by id, compares the passwords as UTF-8 bytes and then copies
 * the stored nickname onto the supplied user. authorize uses the repository's default permission
 * list for anonymous users and the per-user list otherwise, and fails when the operation is not in
 * that list. listUsers converts every stored user into an offline SFUUser.
 */
package com.norvanix.sfu.auth;

import com.norvanix.sfu.auth.error.AuthenticationException;
import com.norvanix.sfu.auth.error.AuthorizationException;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;
import com.norvanix.sfu.auth.store.UserRepository;
import com.norvanix.sfu.room.event.data.SFUUser;
import com.norvanix.sfu.room.event.data.SFUUserState;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class StoreAuthBackend implements AuthBackend {

    private final UserRepository store;

    public StoreAuthBackend(UserRepository store) {
        this.store = store;
    }

    @Override
    public void validate(User user) throws AuthenticationException {
        // AuthService builds an anonymous user when the id is null or empty, so those callers
        // never reach the repository lookup.
        if (user.isAnonymous()) {
            // Anonymous user is always valid
            return;
        }

        User storedUser = store.getUser(user.getId());
        if (storedUser == null) {
            throw new AuthenticationException("No such user " + user.getId() + " nickName " + user.getNickName());
        }

        // A null on either side counts as a mismatch, so a stored user without a password can
        // never be validated.
        if (!passwordsMatch(user.getPassword(), storedUser.getPassword())) {
            throw new AuthenticationException("Wrong password");
        }

        // set nickname from configuration
        user.setNickName(storedUser.getNickName());
    }

    private static boolean passwordsMatch(String supplied, String stored) {
        if (supplied == null || stored == null) {
            return false;
        }
        // MessageDigest.isEqual compares the byte arrays in a time that does not depend on where
        // the first differing byte is.
        return MessageDigest.isEqual(supplied.getBytes(StandardCharsets.UTF_8),
                stored.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void authorize(User user, OperationType operationType) throws AuthorizationException {
        List<OperationType> permissions;
        if (user.isAnonymous()) {
            permissions = store.getDefaultPermissions();
        } else {
            permissions = store.getPermissions(user.getId());
        }
        // A named user with no permission entry gets null here and is refused every operation.
        if (permissions == null || !permissions.contains(operationType)) {
            throw new AuthorizationException("Failed to authorize operation " + operationType + " for user " + user.getId());
        }
    }

    @Override
    public List<SFUUser> listUsers() {
        List<User> users = store.getUsers();
        final List<SFUUser> sfuUsers = new ArrayList<SFUUser>(users.size());
        for (User user : users) {
            // The state is always OFFLINE because the repository holds no presence information.
            final SFUUser sfuUser = new SFUUser(SFUUserState.OFFLINE, user.getId(), user.getNickName());
            sfuUsers.add(sfuUser);
        }
        return sfuUsers;
    }
}
