/*
 * Binds the XOR_MAPPED_ADDRESS code to AddressAttribute's layout, which writes the stored address
 * unmasked.
 */
package com.norvanix.server.stun.attribute;

import com.norvanix.server.stun.AddressAttribute;

//XOR-MAPPED-ADDRESS
public class XorMappedAddressAttribute extends AddressAttribute {

    public XorMappedAddressAttribute() {
        super(XOR_MAPPED_ADDRESS);
    }

}
