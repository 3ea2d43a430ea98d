/*
 * Binds the XOR_RELAYED_ADDRESS code to AddressAttribute's layout, which writes the stored address
 * unmasked.
 */
package com.norvanix.server.stun.attribute;

import com.norvanix.server.stun.AddressAttribute;

//XOR-RELAYED-ADDRESS
public class XorRelayedAddressAttribute extends AddressAttribute {
    public XorRelayedAddressAttribute() {
        super(XOR_RELAYED_ADDRESS);
    }
}
