/*
 * Provides create, read, update and delete over the apps map and the per-app REST method sets held
 * by the shared StorageConfiguration. Each mutating method changes the live maps and then saves
 * the whole configuration in a finally block, so the file is rewritten even after an early return
 * or an exception. Method names are matched case-insensitively.
 */
package com.norvanix.persistence.service;

import com.norvanix.persistence.StorageConfiguration;
import com.norvanix.server.commons.APIMethods;
import com.norvanix.server.commons.model.ServerApp;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ServerAppService {
    private static final ServerAppService SERVER_APP_SERVICE = new ServerAppService();
    /**
     * Fetched during class initialization, so first use of this class loads the configuration, and
     * a load failure makes that initialization fail.
     */
    private static final StorageConfiguration STORAGE_CONFIGURATION = StorageConfiguration.getInstance();

    public static ServerAppService getInstance() {
        return SERVER_APP_SERVICE;
    }

    public ServerApp findByKey(String key) {
        return STORAGE_CONFIGURATION.getApps().get(key);
    }

    public ServerApp create(ServerApp serverApp) {
        try {
            // Inserts or replaces by key and returns the previous app for that key, or null. No
            // REST method set is created.
            return STORAGE_CONFIGURATION.getApps().put(serverApp.getKey(), serverApp);
        } finally {
            STORAGE_CONFIGURATION.save();
        }
    }

    public ServerApp update(ServerApp serverApp) {
        try {
            // Behaves like create, so a key not yet present is simply added.
            return STORAGE_CONFIGURATION.getApps().put(serverApp.getKey(), serverApp);
        } finally {
            STORAGE_CONFIGURATION.save();
        }
    }

    public Collection<ServerApp> list() {
        return Collections.unmodifiableCollection(STORAGE_CONFIGURATION.getApps().values());
    }

    public ServerApp delete(String key) {
        try {
            // The app's method set is removed together with the app, so no entry for a deleted key
            // is saved.
            STORAGE_CONFIGURATION.getRestMethods().remove(key);
            return STORAGE_CONFIGURATION.getApps().remove(key);
        } finally {
            STORAGE_CONFIGURATION.save();
        }
    }

    public Collection<String> getRestMethods(String key) {
        Set<String> methods = STORAGE_CONFIGURATION.getRestMethods().get(key);
        if (methods == null) {
            // Returns a fresh, mutable empty set that is not tied to storage. Otherwise the
            // returned view reflects later changes but rejects writes.
            return new HashSet<>();
        }
        return Collections.unmodifiableCollection(methods);
    }

    public void removeRestMethod(String key, String methodName) {
        try {
            Set<String> methods = STORAGE_CONFIGURATION.getRestMethods().get(key);
            if (methods == null) return;
            methods.removeIf(next -> next.equalsIgnoreCase(methodName));
        } finally {
            STORAGE_CONFIGURATION.save();
        }
    }

    public void removeAllRestMethod(String key) {
        try {
            Set<String> methods = STORAGE_CONFIGURATION.getRestMethods().get(key);
            if (methods == null) return;
            methods.clear();
        } finally {
            STORAGE_CONFIGURATION.save();
        }
    }

    public void addRestMethod(String key, String methodName) {
        try {
            Set<String> methods = STORAGE_CONFIGURATION.getRestMethods().get(key);
            // The empty set is created and saved even when methodName matches no known method.
            if (methods == null) {
                methods = new HashSet<>();
                STORAGE_CONFIGURATION.getRestMethods().put(key, methods);
            }
            for (String resMethod : APIMethods.REST_METHODS) {
                // Stores the spelling from REST_METHODS, so a name given in any case is kept in
                // its listed form; names not in the list add nothing.
                if (resMethod.equalsIgnoreCase(methodName)) {
                    methods.add(resMethod);
                    return;
                }
            }
        } finally {
            STORAGE_CONFIGURATION.save();
        }
    }

    public boolean appContainsRestMethod(String key, String methodName) {
        Set<String> methods = STORAGE_CONFIGURATION.getRestMethods().get(key);
        if (methods == null) return false;
        for (String method : methods) {
            if (method.equalsIgnoreCase(methodName)) {
                return true;
            }
        }
        return false;
    }
}
