/*
 * An action on one Endpoint that may throw any Exception.
 */
package com.norvanix.participant;

public interface ParticipantOperation {
    void apply(Endpoint participant) throws Exception;
}
