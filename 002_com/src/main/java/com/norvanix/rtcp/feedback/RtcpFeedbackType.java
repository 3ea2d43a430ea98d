package com.norvanix.rtcp.feedback;

/**
 * Kind of an RTCP feedback message (RFC 4585, RFC 5104), named by its packet type and FMT.
 */
public enum RtcpFeedbackType {
    /** Generic NACK: transport layer feedback, FMT 1. */
    NACK,
    /** Temporary maximum media stream bit rate notification: transport layer feedback, FMT 4. */
    TMMBN,
    /** Picture loss indication: payload specific feedback, FMT 1. */
    PLI,
    /** Full intra request: payload specific feedback, FMT 4. */
    FIR,
    /** Application layer feedback (REMB): payload specific feedback, FMT 15. */
    REMB,
    /** Any other feedback message. */
    UNKNOWN
}
