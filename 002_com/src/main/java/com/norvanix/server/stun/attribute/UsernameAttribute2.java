package com.norvanix.server.stun.attribute;

import com.norvanix.server.stun.StringAttribute;

//USERNAME
public class UsernameAttribute2 extends StringAttribute {
    public UsernameAttribute2() {
        super(USERNAME);
    }

    public UsernameAttribute2(String text) {
        super(USERNAME, text);
    }
}
