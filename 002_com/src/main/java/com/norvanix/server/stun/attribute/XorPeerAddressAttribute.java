/*
 * Binds the XOR_PEER_ADDRESS code to AddressAttribute's layout, which writes the stored address
 * unmasked.
 */
package com.norvanix.server.stun.attribute;

import com.norvanix.server.stun.AddressAttribute;

//XOR-PEER-ADDRESS
public class XorPeerAddressAttribute extends AddressAttribute {
    public XorPeerAddressAttribute() {
        super(XOR_PEER_ADDRESS);
    }

}
