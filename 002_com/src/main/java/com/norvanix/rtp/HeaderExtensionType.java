/*
 * Kinds of header extension that parse and the URI lookups switch on.
 */
package com.norvanix.rtp;

public enum HeaderExtensionType
{
    TRANSPORT_WIDE_CC,
    VIDEO_ORIENTATION,
    SDES,
    SDES_MID,
    SDES_RID,
    SDES_RRID,
    WCS_RESERVED,
    UNKNOWN,
    WCS_SEQ_PROXY,
    WCS_METRICS
}
