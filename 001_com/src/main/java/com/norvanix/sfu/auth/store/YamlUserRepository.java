/*
 * Keeps users and their permission lists in memory, built from a map or from a YAML file by load,
 * and answers the lookups StoreAuthBackend makes. load parses the file with SnakeYAML and converts
 * the resulting tree to UserConfig with Jackson. The map constructor then copies each user's own
 * permission list into a separate map keyed by id. Every map access in the instance methods goes
 * through one lock object, so a check-then-put step, as in addUser or grantPermission, runs as a
 * single unit. Mutators add and remove users and grant or revoke single permissions.
 */
package com.norvanix.sfu.auth.store;

import com.norvanix.sfu.auth.error.DuplicateUserException;
import com.norvanix.sfu.auth.error.UnknownUserException;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class YamlUserRepository implements UserRepository {
    private final static Logger logger = LoggerFactory.getLogger(YamlUserRepository.class);

    private final Object lock = new Object();
    private final Map<String, User> users;
    /**
     * Kept apart from the users. Only the map constructor and grantPermission fill it, so a user
     * added through addUser has no entry until a permission is granted.
     */
    private final Map<String, List<OperationType>> permissions;

    public YamlUserRepository() {
        users = new ConcurrentHashMap<>();
        permissions = new ConcurrentHashMap<>();
    }

    public YamlUserRepository(Map<String, User> users) {
        this();
        if (users != null) {
            this.users.putAll(users);
            for (User user : users.values()) {
                // A user whose permission list is null gets no entry, so getPermissions returns
                // null and StoreAuthBackend refuses every operation for that user.
                if (user.getPermissions() != null) {
                    this.permissions.put(user.getId(), user.getPermissions());
                }
            }
        }
    }

    @Override
    public User getUser(String userId) {
        synchronized (lock) {
            return this.users.get(userId);
        }
    }

    @Override
    public List<User> getUsers() {
        synchronized (lock) {
            // Returns a copy, so a caller can iterate over it while other threads add or remove
            // users.
            return new ArrayList<>(this.users.values());
        }
    }

    @Override
    public List<OperationType> getPermissions(String userId) {
        synchronized (lock) {
            return this.permissions.get(userId);
        }
    }

    @Override
    public List<OperationType> getDefaultPermissions() {
        // Builds a new list on each call, so a caller that changes the list does not affect later
        // calls. Anonymous users are limited to these three operations.
        List<OperationType> permissions = new ArrayList<>();
        permissions.add(OperationType.ROOM_JOIN);
        permissions.add(OperationType.ROOM_UPDATE);
        permissions.add(OperationType.SEND_MESSAGE);
        return permissions;
    }

    public void addUser(User user) throws DuplicateUserException {
        synchronized (lock) {
            // The check and the put run under the same lock, so two concurrent adds with the same
            // id cannot both succeed.
            if (this.users.containsKey(user.getId())) {
                throw new DuplicateUserException("");
            }
            this.users.put(user.getId(), user);
        }
    }

    public void removeUser(String userId) {
        synchronized (lock) {
            this.users.remove(userId);
            // Permissions are dropped as well, so a user re-added with the same id starts without
            // the old grants.
            this.permissions.remove(userId);
        }
    }

    public void grantPermission(String userId, OperationType permission) throws UnknownUserException {
        synchronized (lock) {
            if (!this.users.containsKey(userId)) {
                throw new UnknownUserException("");
            }

            // The first grant for a user with no list creates an empty list to add to. Duplicate
            // grants are not checked, so granting the same permission twice stores it twice.
            if (!this.permissions.containsKey(userId)) {
                this.permissions.put(userId, new ArrayList<>());
            }

            this.permissions.get(userId).add(permission);
        }
    }

    public void revokePermission(String userId, OperationType permission) {
        synchronized (lock) {
            List<OperationType> userPermissions = this.permissions.get(userId);
            if (userPermissions != null) {
                // List.remove drops only the first matching entry. A permission granted twice must
                // therefore be revoked twice before contains stops finding it.
                userPermissions.remove(permission);
            }
        }
    }

    public static YamlUserRepository load(Path path) {
        final File inputFile = new File(path.toString());
        // A missing file is not an error. The repository starts with no users, so only anonymous
        // users pass validation.
        if (!inputFile.exists()) {
            logger.info("Can't load config from file , " + path + ", loading empty config instead");
            return new YamlUserRepository(new HashMap<>());
        } else {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(inputFile);
                Yaml yaml = new Yaml();
                Object data = yaml.load(inputStream);
                ObjectMapper mapper = new ObjectMapper();
                mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
                // Unknown YAML keys are ignored and Jackson annotations are not read, so
                // properties bind by bean naming alone.
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                mapper.configure(DeserializationConfig.Feature.USE_ANNOTATIONS, false);
                final UserConfig cfg = mapper.<UserConfig>convertValue(data, UserConfig.class);
                return new YamlUserRepository(cfg.getUsers());
            } catch (Throwable ex) {
                throw new IllegalStateException(ex);
            } finally {
                // Closed in finally so the stream is released on both success and failure paths. A
                // failure to close is only logged.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ioe) {
                        logger.error("Can't close input " + inputFile.getName(), ioe);
                    }
                }
            }
        }
    }

}
