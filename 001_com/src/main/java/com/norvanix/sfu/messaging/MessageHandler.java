package com.norvanix.sfu.messaging;

import com.norvanix.sfu.room.event.data.SFUMessage;

/**
 * Application level message handler interface
 */
public interface MessageHandler {

    /**
     * Handle Sender's message
     * @param message message to deliver
     * @return true if the message was delivered
     */
    public boolean handle(SFUMessage message);

}
