package com.norvanix.sdk.util;

import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging util; sdk's logging procedure utilities
 * 
 * 
 */
public class LogUtils {

    /**
     * The "_" prefix puts this logger under a different name than the class, so logging config
     * keyed on the class name does not apply.
     */
    private static Logger log = LoggerFactory.getLogger("_" + LogUtils.class.getName());

    /**
     * returns formatted message wrapped with direction label and decorators
     * @param message SIP message to format
     * @param outGoing true for an outgoing message, false for an incoming one
     * @return formatted SIP message
     */
    public static String formatSipMessage(Message message, boolean outGoing) {
        // Any other message type yields an empty string and only an error log.
        log.debug("Format message");
        StringBuffer buffer = new StringBuffer();
        if (message instanceof Request) {
            Request request = (Request) message;
            buffer.append("Request ");
            addOutMarker(buffer, outGoing);
            buffer.append(request.getMethod());
            buffer.append("\n\n");
            buffer.append(message.toString());
        } else if (message instanceof Response) {
            // Responses carry no method label; only the direction marker precedes the body.
            buffer.append("Response ");
            addOutMarker(buffer, outGoing);
            buffer.append("\n\n");
            buffer.append(message.toString());
        } else {
            log.error("Unknown message type: " + message);
        }
        String ret = buffer.toString();
        return ret;
    }
    
    static void addOutMarker(StringBuffer buffer, boolean outGoing) {
        if (outGoing) {
            // ">>>" marks outgoing, "<<<" incoming.
            buffer.append(">>>");
        } else {
            buffer.append("<<<");
        }
    }
}
