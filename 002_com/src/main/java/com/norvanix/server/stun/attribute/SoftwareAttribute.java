/*
 * Stores SOFTWARE text through StringAttribute's padded ASCII encoding; the no-argument form is
 * for decode.
 */
package com.norvanix.server.stun.attribute;

import com.norvanix.server.stun.StringAttribute;

//SOFTWARE
public class SoftwareAttribute extends StringAttribute {

    public SoftwareAttribute() {
        super(SOFTWARE);
    }

    public SoftwareAttribute(String text) {
        super(SOFTWARE, text);
    }
}
