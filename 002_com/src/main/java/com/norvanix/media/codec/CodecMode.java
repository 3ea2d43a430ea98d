package com.norvanix.media.codec;

/**
 * Which kind of session a codec list is built for; selects the codecs_exclude_* setting applied
 * in Codecs.
 */
public enum CodecMode {
    SIP,
    SIP_AS_RTMP,
    STREAMING,
    CDN,
    SFU
}
