/*
 * Collects in-session requests in a list managed by addMessage, getMessages and clear. encode
 * returns only this object's own header, not the messages. Its type keeps the byte default 0,
 * because the constructor never sets it.
 */
package com.norvanix.server.rtmfp.message;

import java.util.ArrayList;
import java.util.List;

public class RequestList extends InSessionRequest {


    private List<InSessionRequest> messages = new ArrayList<>();

    @Override
    public byte[] encode(boolean serializeHeader) {
        return serializeHeader(serializeHeader);
    }

    public void addMessage(InSessionRequest request) {
        this.messages.add(request);
    }

    public List<InSessionRequest> getMessages() {
        return messages;
    }

    public void clear() {
        messages.clear();
    }

    @Override
    public String toString() {
        return "RequestList{" +
                "messages=" + messages +
                '}';
    }
}
