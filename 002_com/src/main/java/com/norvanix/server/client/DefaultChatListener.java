/*
 * Chat listener that logs each incoming message's string form at info level and does nothing else.
 */
package com.norvanix.server.client;

import com.norvanix.sdk.softphone.InstantMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultChatListener implements IChatListener {

    private static Logger log = LoggerFactory.getLogger("DefaultChatListener");

    @Override
    public void onMessage(InstantMessage message) {
        log.info(message.toString());
    }
}
