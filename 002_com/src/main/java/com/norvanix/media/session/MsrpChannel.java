package com.norvanix.media.session;

/**
 * Channel that carries the MSRP messages of a session's message stream (for a SIP call, the
 * SIP user agent); the session hands it to its MSRP session.
 */
public interface MsrpChannel {
}
