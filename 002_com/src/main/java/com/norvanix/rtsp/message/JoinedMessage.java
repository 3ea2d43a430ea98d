/*
 * Message of type JOINED naming the participant it concerns. The name can be replaced later, but
 * the type stays fixed.
 */
package com.norvanix.rtsp.message;

public class JoinedMessage extends Message {

    private String participantName;

    public JoinedMessage(String participantName) {
        super(EventType.JOINED);
        this.participantName = participantName;
    }

    public String getParticipantName() {
        return participantName;
    }

    public void setParticipantName(String participantName) {
        this.participantName = participantName;
    }

}
