/*
 * Shares one JDBC connection, or null, between the code that sets it and the writer methods that
 * read it, guarding both sides with one private lock.
 */
package com.norvanix.database;

import java.sql.Connection;

/**
 * <p>Holds connection to database</p>
 */
public abstract class ConnectionHolder {
    private final Object lock = new Object();

    protected Connection connection;

    public ConnectionHolder() {
    }

    protected Connection getConnection() {
        synchronized (lock) {
            return connection;
        }
    }

    public void setConnection(Connection connection) {
        synchronized (lock) {
            this.connection = connection;
        }
    }

}
