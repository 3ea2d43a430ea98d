/*
 * Checked exception that carries only a message describing an account lookup failure.
 */
package com.norvanix.rest.server.account;

public class AccountException extends Exception {

    public AccountException(String message) {
        super(message);
    }
}
