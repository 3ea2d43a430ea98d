/*
 * Stores REALM text through StringAttribute's padded ASCII encoding; the no-argument form is for
 * decode.
 */
package com.norvanix.server.stun.attribute;

import com.norvanix.server.stun.StringAttribute;

//REALM
public class RealmAttribute extends StringAttribute {
    public RealmAttribute() {
        super(REALM);
    }

    public RealmAttribute(String text) {
        super(REALM, text);
    }
}
