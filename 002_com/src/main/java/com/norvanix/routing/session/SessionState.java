/*
 * States of an SDP offer/answer negotiation, from NEW to DISPOSED.
 */
package com.norvanix.routing.session;

/**
 * Session state
 */
public enum SessionState {
    NEW,
    OFFER_RECEIVED,
    ANSWER_RECEIVED,
    OFFER_CREATED,
    ANSWER_CREATED,
    STABLE,
    DISPOSED
}
