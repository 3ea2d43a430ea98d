package com.norvanix.server.commons.rmi.data.impl;

/**
 * A call requested through the REST API together with the connection to place it from.
 */
public class CallConnection extends Call {

    /**
     * Null until set, so a new instance carries no connection.
     */
    private Connection connection;

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }
}
