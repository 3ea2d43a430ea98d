/*
 * Copies a Netty buffer's readable bytes into a new array with an absolute get, so the buffer's
 * reader index stays where it was.
 */
package com.norvanix.media.utils;

import org.jboss.netty.buffer.ChannelBuffer;

public class ChannelBufferUtils {

    public static byte[] toBytes(ChannelBuffer buffer) {
        byte[] array = new byte[buffer.readableBytes()];
        buffer.getBytes(buffer.readerIndex(), array);
        return array;
    }

}
