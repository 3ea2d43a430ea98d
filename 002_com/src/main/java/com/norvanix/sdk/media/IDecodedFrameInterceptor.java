/*
 * Callback that receives a decoded video frame together with its call identifier.
 */
package com.norvanix.sdk.media;

public interface IDecodedFrameInterceptor {

    void frameDecoded(String callId, YUVFrame frame);
}
