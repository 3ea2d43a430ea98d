/*
 * Digs the numeric file descriptor out of a Netty 3 channel by reflection, logging each field it
 * inspects at debug level. It looks two levels up the channel's class hierarchy for a field named
 * channel, reads that object, then looks in that object's own class for a field named fdVal.
 */
package com.norvanix.util.logging;

import java.lang.reflect.Field;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to reflect FDs opened by Netty.
 */
public class FDReflectionUtils {
    private static final Logger log = LoggerFactory.getLogger("WSServerHandler");
    public static final String FD_LOG_PREFIX = "ALLOCATED_SOCKET_DESCRIPTOR:";

    /**
     * reflects into netty client channel to obtain client socket FD
     */
    public static int getNettyClientFD(Channel channel) {
        if (channel != null)
            try {
                // Retrieve the underlying channel object

                for (Field target1Field : channel.getClass().getSuperclass().getSuperclass().getDeclaredFields()) {
                    log.debug("target1Field " + target1Field.getName());
                    if (target1Field.getName().equals("channel")) {
                        target1Field.setAccessible(true);

                        Object clientSocket = target1Field.get(channel);

                        log.debug("Client socket instance of " + clientSocket.getClass().getName());

                        for (Field target2Field : clientSocket.getClass().getDeclaredFields()) {
                            log.debug("target2Field " + target2Field.getName());
                            if (target2Field.getName().equals("fdVal")) {
                                target2Field.setAccessible(true);
                                Object fd = target2Field.get(clientSocket);
                                log.debug("fdVal " + fd);
                                // The value is cast to Integer and unboxed, so a non-Integer value
                                // throws ClassCastException, which is not caught here.
                                return (int) fd;
                            }
                        }
                    }
                }
                return -1;
            } catch (IllegalAccessException e) {
                // Only IllegalAccessException maps to -1; other reflection errors, or a null
                // channel field value, propagate to the caller.
                log.error("Failed to obtain FD value", e);
                return -1;
            }
        else //return -1 if channel is null
            return -1;
    }
}
