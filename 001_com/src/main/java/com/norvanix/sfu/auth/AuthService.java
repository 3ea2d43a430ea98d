package com.norvanix.sfu.auth;

import com.norvanix.sdk.config.Config;
import com.norvanix.sfu.auth.error.AuthenticationException;
import com.norvanix.sfu.auth.error.AuthorizationException;
import com.norvanix.sfu.aaa.model.AnonymousUser;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;
import com.norvanix.sfu.auth.store.YamlUserRepository;
import com.norvanix.sfu.room.event.data.SFUUser;

import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service provides methods to manage user auth and permissions
 */
public class AuthService {
    private static final Logger logger = LoggerFactory.getLogger(AuthService.class);
    /**
     * Resolved once, when the class loads; edits to the file after startup are not picked up by
     * this instance.
     */
    private final static String configPath = Config.getFullPath("conf/zclient_users.yml");
    /**
     * Built during class initialisation, so a malformed users file fails the first use of this
     * class with an IllegalStateException raised by the repository load.
     */
    private static final AuthService instance = new AuthService();
    private final AuthBackend userStore;

    /**
     * Returns the global instance of this class.
     *
     * @return an instance of {@link AuthService}.
     */
    public static AuthService getInstance() {
        return instance;
    }

    /**
     * A public constructor loads its own repository, separate from the shared instance.
     */
    public AuthService() {
        final YamlUserRepository repository = YamlUserRepository.load(Paths.get(configPath));
        this.userStore = new StoreAuthBackend(repository);
    }

    /**
     * Creates new user
     * @param id user id
     * @param nickName - nickname to show in room
     * @param password password for authorization
     * @return new user
     * @throws AuthenticationException on error
     */
    public User createUser(String id, String nickName, String password) throws AuthenticationException {
        User user;
        // anonymous user if userId is not set
        if (id == null || "".equals(id)) {
            user = new AnonymousUser(nickName);
        } else {
            user = new User(id, nickName, password);
        }
        // Throws before returning if the id is unknown or the password differs; on success the
        // nickname may be replaced by the stored one.
        this.userStore.validate(user);
        return user;
    }

    /**
     * Checks if user is allowed to perform operation
     * @param user user
     * @param operationType operation to check against user permissions
     * @throws AuthorizationException on error
     */
    public void authorize(User user, OperationType operationType) throws AuthorizationException {
        this.userStore.authorize(user, operationType);
    }

    /**
     * Returns all users
     * @return list of users
     */
    public List<SFUUser> listUsers() {
        return this.userStore.listUsers();
    }
}
