/*
 * Callbacks for when an Endpoint is added, updated or removed.
 */
package com.norvanix.participant;

public interface ParticipantListener {

    void onParticipantAdded(Endpoint newParticipant);

    void onParticipantUpdated(Endpoint endpoint);

    void onParticipantRemoved(Endpoint remoteEndpoint);
}
