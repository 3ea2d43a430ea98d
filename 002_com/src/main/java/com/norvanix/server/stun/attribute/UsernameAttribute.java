/*
 * Stores USERNAME text through StringAttribute's padded ASCII encoding; the no-argument form is
 * for decode.
 */
package com.norvanix.server.stun.attribute;

import com.norvanix.server.stun.StringAttribute;

//USERNAME
public class UsernameAttribute extends StringAttribute {
    public UsernameAttribute() {
        super(USERNAME);
    }

    public UsernameAttribute(String text) {
        super(USERNAME, text);
    }
}
