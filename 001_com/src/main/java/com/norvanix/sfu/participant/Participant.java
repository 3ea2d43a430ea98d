package com.norvanix.sfu.participant;

import com.norvanix.server.client.IWSClient;
import com.norvanix.sfu.aaa.model.User;

/**
 * A connected SFU user and the client connection messages for that user are sent through.
 */
public class Participant {
    /**
     * Both fields are final, so a reconnect needs a new Participant, which the registry stores in
     * place of the old one.
     */
    private final User user;
    private final IWSClient connection;

    public Participant(User user, IWSClient connection) {
        this.user = user;
        this.connection = connection;
    }

    public User getUser() {
        return user;
    }

    public IWSClient getConnection() {
        return connection;
    }
}
