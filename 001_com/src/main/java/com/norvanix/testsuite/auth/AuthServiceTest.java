/*
 * Tests the store-backed auth service against one user held in a YAML user repository that has
 * only the room-create permission. The static block fills the repository and wraps it in the
 * service before any test runs. The tests check that the stored password validates, a changed one
 * fails, the granted operation authorizes and an ungranted one is refused.
 */
package com.norvanix.testsuite.auth;

import com.norvanix.sfu.auth.StoreAuthBackend;
import com.norvanix.sfu.auth.error.AuthenticationException;
import com.norvanix.sfu.auth.error.AuthorizationException;
import com.norvanix.sfu.auth.error.DuplicateUserException;
import com.norvanix.sfu.auth.error.UnknownUserException;
import com.norvanix.sfu.auth.store.YamlUserRepository;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;

import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class AuthServiceTest {

    private static final User user = new User("test", "nick", "passwd");

    private static final OperationType operationType = OperationType.ROOM_CREATE;

    private static StoreAuthBackend service;

    static {
        // If adding the user or granting the permission throws, the error is only printed and
        // service stays null, so every test then fails with a NullPointerException.
        try {
            YamlUserRepository store = new YamlUserRepository();
            store.addUser(user);
            store.grantPermission(user.getId(), operationType);
            service = new StoreAuthBackend(store);
        } catch (DuplicateUserException | UnknownUserException e) {
            e.printStackTrace();
        }
    }

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @Test
    public void authenticateValidUser() throws AuthenticationException {
        service.validate(user);
    }

    @Test
    public void rejectWrongPassword() throws AuthenticationException {
        User clone = user.clone();
        // A random UUID string replaces the password on a copy, so it cannot match the stored one
        // while the shared user keeps its own password.
        clone.setPassword(UUID.randomUUID().toString());
        expectedException.expect(AuthenticationException.class);
        service.validate(clone);
    }

    @Test
    public void checkCreateRoomPermission() throws AuthorizationException {
        service.authorize(user, operationType);
    }

    @Test
    public void rejectRoomJoinPermission() throws AuthorizationException {
        // Only ROOM_CREATE was granted during setup, so ROOM_JOIN must be refused.
        expectedException.expect(AuthorizationException.class);
        service.authorize(user, OperationType.ROOM_JOIN);
    }

}
