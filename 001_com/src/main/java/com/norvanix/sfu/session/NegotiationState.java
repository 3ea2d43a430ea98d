/*
 * Steps of an SDP offer/answer negotiation, from NEW through STABLE to DISPOSED.
 */
package com.norvanix.sfu.session;

public enum NegotiationState {
  NEW, OFFER_RECEIVED, ANSWER_RECEIVED, OFFER_CREATED, ANSWER_CREATED, STABLE, DISPOSED
}
