/*
 * Message of type LEFT naming the participant it concerns. The name can be replaced later, but the
 * type stays fixed.
 */
package com.norvanix.rtsp.message;

public class LeftMessage extends Message {

    private String participantName;

    public LeftMessage(String participantName) {
        super(EventType.LEFT);
        this.participantName = participantName;
    }

    public String getParticipantName() {
        return participantName;
    }

    public void setParticipantName(String participantName) {
        this.participantName = participantName;
    }

}
