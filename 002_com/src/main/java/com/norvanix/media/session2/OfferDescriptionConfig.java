/*
 * A subtype of DescriptionConfig that adds no state; its constructor only hands the controlling
 * flag and direction up.
 */
package com.norvanix.media.session2;

import com.norvanix.media.sdp.SdpDirection;

public class OfferDescriptionConfig extends DescriptionConfig {

    public OfferDescriptionConfig(boolean controlling, SdpDirection sdpState) {
        super(controlling, sdpState);
    }

}
