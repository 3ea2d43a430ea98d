/*
 * Represents a user who always reports itself anonymous, identified by a freshly generated random
 * UUID string.
 */
package com.norvanix.sfu.aaa.model;

import java.util.UUID;

public class AnonymousUser extends User {

    public AnonymousUser(String nickname) {
        super(UUID.randomUUID().toString(), nickname, "");
    }

    @Override
    public boolean isAnonymous() {
        return true;
    }
}
