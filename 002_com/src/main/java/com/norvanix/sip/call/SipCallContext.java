package com.norvanix.sip.call;

/**
 * The call as its request, response and command processors see it: a SipCall whose dialog state
 * they read and change.
 */
public interface SipCallContext extends SipCall {
}
