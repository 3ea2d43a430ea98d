/*
 * Builds an in-memory YamlUserRepository holding user bob with password "secret" and only
 * ROOM_CREATE, wraps it in StoreAuthBackend, and checks validate, authorize and listUsers. On a
 * given User, validate runs before authorize, because the tests expect validate to replace the
 * login's nickname with the stored one. userWithoutPermissionsLoads swaps in a backend over a
 * repository built from a map.
 */
package com.norvanix.sfu.auth;

import com.norvanix.sfu.aaa.model.AnonymousUser;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;
import com.norvanix.sfu.auth.error.AuthenticationException;
import com.norvanix.sfu.auth.error.AuthorizationException;
import com.norvanix.sfu.auth.store.YamlUserRepository;
import com.norvanix.sfu.room.event.data.SFUUser;
import com.norvanix.sfu.room.event.data.SFUUserState;

import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * SFU users log in against the user store: a named user needs the stored password and gets the
 * stored nickname and permissions, an anonymous user gets the default permissions.
 */
public class StoreAuthBackendTest {
    private StoreAuthBackend auth;

    @Before
    public void setUp() throws Exception {
        YamlUserRepository repository = new YamlUserRepository();
        repository.addUser(new User("bob", "Bob", "secret"));
        repository.grantPermission("bob", OperationType.ROOM_CREATE);
        auth = new StoreAuthBackend(repository);
    }

    @Test
    public void namedUser() throws Exception {
        // The nickname "someone" differs from the stored "Bob", so the assertion below shows
        // validate overwrote it.
        User login = new User("bob", "someone", "secret");
        auth.validate(login);
        Assert.assertEquals("Bob", login.getNickName());
        // ROOM_CREATE was granted in setUp, so this passes. ROOM_DESTROY was not granted, so the
        // next call must throw.
        auth.authorize(login, OperationType.ROOM_CREATE);
        try {
            auth.authorize(login, OperationType.ROOM_DESTROY);
            Assert.fail("Operation without permission authorized");
        } catch (AuthorizationException expected) {
            // not granted
        }
        try {
            // Same id, wrong password against the stored "secret".
            auth.validate(new User("bob", "Bob", "wrong"));
            Assert.fail("Wrong password accepted");
        } catch (AuthenticationException expected) {
            // wrong password
        }

        List<SFUUser> users = auth.listUsers();
        Assert.assertEquals(1, users.size());
        Assert.assertEquals("Bob", users.get(0).getNickName());
        // Nobody is connected, so the one listed user is reported OFFLINE.
        Assert.assertEquals(SFUUserState.OFFLINE, users.get(0).getState());
    }

    /** A stored user whose entry has no permissions list: the store still loads, the user logs in. */
    @Test
    public void userWithoutPermissionsLoads() throws Exception {
        // The user comes from a map and never goes through grantPermission, so the entry has no
        // permissions list.
        auth = new StoreAuthBackend(new YamlUserRepository(Collections.singletonMap("ann", new User("ann", "Ann", "pw"))));
        User login = new User("ann", "someone", "pw");
        auth.validate(login);
        Assert.assertEquals("Ann", login.getNickName());
    }

    @Test
    public void anonymousUserGetsDefaultPermissions() throws Exception {
        // The guest is validated without a stored account or password; it gets ROOM_JOIN by
        // default but not ROOM_CREATE.
        User guest = new AnonymousUser("guest");
        auth.validate(guest);
        auth.authorize(guest, OperationType.ROOM_JOIN);
        try {
            auth.authorize(guest, OperationType.ROOM_CREATE);
            Assert.fail("Anonymous user may create rooms");
        } catch (AuthorizationException expected) {
            // not a default permission
        }
    }
}
