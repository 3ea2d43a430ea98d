/*
 * Message of type EVICTED naming the participant it concerns. The name can be replaced later, but
 * the type stays fixed.
 */
package com.norvanix.rtsp.message;

public class EvictedMessage extends Message {

    private String participantName;

    public EvictedMessage(String participantName) {
        super(EventType.EVICTED);
        this.participantName = participantName;
    }

    public String getParticipantName() {
        return participantName;
    }

    public void setParticipantName(String participantName) {
        this.participantName = participantName;
    }

}
