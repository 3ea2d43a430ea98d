package com.norvanix.sfu.messaging;

/**
 * Messaging protocol marker interface 
 */
public interface MessageMarker {


}
