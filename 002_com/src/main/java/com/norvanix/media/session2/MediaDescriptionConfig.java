/*
 * A subtype of DescriptionConfig with no members of its own; its constructor passes both arguments
 * straight to the parent.
 */
package com.norvanix.media.session2;

import com.norvanix.media.sdp.SdpDirection;

public class MediaDescriptionConfig extends DescriptionConfig {

    public MediaDescriptionConfig(boolean controlling, SdpDirection sdpState) {
        super(controlling, sdpState);
    }

}
