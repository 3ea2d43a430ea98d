/*
 * A single callback that receives an RTCP feedback type.
 */
package com.norvanix.media;

import com.norvanix.rtcp.feedback.RtcpFeedbackType;

public interface ResourceListener {
    void handle(RtcpFeedbackType type);
}
