/*
 * Copies a Netty buffer's readable bytes into a new array. The absolute getBytes call leaves the
 * reader index where it was.
 */
package com.norvanix.media.utils;

import org.jboss.netty.buffer.ChannelBuffer;

public class ChannelBufferCopier {

    public static byte[] copyReadableBytes(ChannelBuffer buffer){
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.getBytes(buffer.readerIndex(), bytes);
        return bytes;
    }
}
