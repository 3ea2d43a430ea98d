/*
 * Exercises the YAML user repository: adding users, refusing duplicates, looking users up by id,
 * granting and listing permissions, and loading users from a YAML file on disk. Each test builds
 * its own repository and adds the user it needs, so no test depends on another having run first.
 * The file test instead expects the config file to already hold the fixture user's id with a
 * nickname, password and permissions.
 */
package com.norvanix.testsuite.auth.store;

import com.norvanix.sdk.config.Config;
import com.norvanix.sfu.auth.error.DuplicateUserException;
import com.norvanix.sfu.auth.error.UnknownUserException;
import com.norvanix.sfu.auth.store.YamlUserRepository;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;

import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class UserStoreTest {

    /**
     * Resolved once at class load through the SDK config, so the file must exist at that path when
     * loadUsersFromFile runs.
     */
    private static final String configPath = Config.getFullPath("conf/zclient_users.yml");

    private static final User user = new User("bob@test.example", "bob", "1234");

    private static final OperationType operationType = OperationType.ROOM_CREATE;

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @Test
    public void addUser() throws NoSuchAlgorithmException, DuplicateUserException {
        YamlUserRepository store = new YamlUserRepository();
        store.addUser(user);
    }

    @Test
    public void rejectDuplicateUser() throws NoSuchAlgorithmException, DuplicateUserException {
        YamlUserRepository store = new YamlUserRepository();
        store.addUser(user);
        // The first add succeeds; the rule is armed only afterwards, so only the second add of the
        // same user may throw DuplicateUserException.
        expectedException.expect(DuplicateUserException.class);
        store.addUser(user);
    }

    @Test
    public void findUserById() throws NoSuchAlgorithmException, DuplicateUserException {
        YamlUserRepository store = new YamlUserRepository();
        store.addUser(user);
        Assert.assertNotNull(store.getUser(user.getId()));
    }

    @Test
    public void grantOperation() throws NoSuchAlgorithmException, DuplicateUserException, UnknownUserException {
        YamlUserRepository store = new YamlUserRepository();
        store.addUser(user);
        store.grantPermission(user.getId(), operationType);
    }

    @Test
    public void grantOperationForMissingUser() throws NoSuchAlgorithmException, UnknownUserException {
        // No user is added to this repository, so granting to the fixture id must throw
        // UnknownUserException.
        YamlUserRepository store = new YamlUserRepository();
        expectedException.expect(UnknownUserException.class);
        store.grantPermission(user.getId(), operationType);
    }

    @Test
    public void listOperations() throws NoSuchAlgorithmException, DuplicateUserException, UnknownUserException {
        YamlUserRepository store = new YamlUserRepository();
        store.addUser(user);
        store.grantPermission(user.getId(), operationType);
        // The grant comes first because a freshly added user is not shown to hold any permission
        // before it.
        List<OperationType> permissions = store.getPermissions(user.getId());
        Assert.assertNotNull(permissions);
        Assert.assertTrue(permissions.contains(operationType));
    }

    @Test
    public void loadUsersFromFile() {
        YamlUserRepository store = YamlUserRepository.load(Paths.get(configPath));

        User result = store.getUser(user.getId());

        Assert.assertNotNull(result);

        Assert.assertNotNull(result.getNickName());

        Assert.assertNotNull(result.getPassword());

        Assert.assertNotNull(result.getPermissions());
    }

}
