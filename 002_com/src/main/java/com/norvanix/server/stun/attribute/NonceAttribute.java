/*
 * Stores NONCE text through StringAttribute's padded ASCII encoding; the no-argument form is for
 * decode.
 */
package com.norvanix.server.stun.attribute;

import com.norvanix.server.stun.StringAttribute;

//NONCE
public class NonceAttribute extends StringAttribute {
    public NonceAttribute() {
        super(NONCE);
    }

    public NonceAttribute(String text) {
        super(NONCE, text);
    }
}
