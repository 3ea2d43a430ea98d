/*
 * A subtype of DescriptionConfig that adds nothing; its constructor only forwards the controlling
 * flag and SDP direction.
 */
package com.norvanix.media.session2;

import com.norvanix.media.sdp.SdpDirection;

public class AnswerDescriptionConfig extends DescriptionConfig {

    public AnswerDescriptionConfig(boolean controlling, SdpDirection sdpState) {
        super(controlling, sdpState);
    }
}
