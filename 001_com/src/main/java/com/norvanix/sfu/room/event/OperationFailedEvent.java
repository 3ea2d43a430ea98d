/*
 * Event naming the failed operation and an error text, both fixed at construction; info starts
 * null and is set afterwards with setInfo.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.aaa.model.OperationType;

/**
 * "OPERATION_FAILED" event: a client request was refused or failed; info holds the request.
 */
public class OperationFailedEvent extends AbstractRoomEvent {

    private final OperationType operation;
    private final String error;
    /**
     * Typed as Object so any kind of request can be attached; it is the only field that can change
     * after construction.
     */
    private Object info;

    public OperationFailedEvent(String roomName, OperationType operation, String error) {
        super(RoomEventType.OPERATION_FAILED, roomName);
        this.operation = operation;
        this.error = error;
    }

    public OperationType getOperation() {
        return operation;
    }

    public String getError() {
        return error;
    }

    public Object getInfo() {
        return info;
    }

    public void setInfo(Object info) {
        this.info = info;
    }
}
