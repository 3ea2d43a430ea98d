/*
 * FrameDecoder calls decode with the bytes received so far. Returning null leaves the reader index
 * in place, so nothing is consumed until a whole message is present. Binary frames are cut by
 * their length field alone. Text messages end at the blank line after the headers plus
 * Content-Length bytes, with findHeaderEnd and startLine doing the parsing.
 */
package com.norvanix.rtsp.decoder;

import com.norvanix.rtsp.codec.InterleavedFrame;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpMessage;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.rtsp.RtspMethods;
import org.jboss.netty.handler.codec.rtsp.RtspVersions;

/**
 * Splits an RTSP connection into its messages: interleaved binary frames ('$', channel, 16-bit
 * length, data) become InterleavedFrame, and requests and responses (headers, then a body of
 * Content-Length bytes) become HttpRequest / HttpResponse.
 */
public class RtspDecoder extends FrameDecoder {

    /**
     * Bounds the bytes buffered while no header end is found. The body length from Content-Length
     * is not held to it.
     */
    private static final int MAX_HEADER_SIZE = 16384;

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer in) {
        int start = in.readerIndex();
        // The frame length sits in bytes 2 and 3. A length of 16 means waiting for 20 bytes, then
        // taking all 20, header included.
        if (in.getByte(start) == '$') {
            if (in.readableBytes() < 4) {
                return null;
            }
            int length = in.getUnsignedShort(start + 2);
            if (in.readableBytes() < 4 + length) {
                return null;
            }
            return new InterleavedFrame(in.readBytes(4 + length));
        }
        int headerEnd = findHeaderEnd(in, start);
        if (headerEnd < 0) {
            if (in.readableBytes() > MAX_HEADER_SIZE) {
                throw new IllegalStateException("RTSP header longer than " + MAX_HEADER_SIZE + " bytes");
            }
            return null;
        }
        String head = in.toString(start, headerEnd - start, StandardCharsets.UTF_8);
        String[] lines = head.split("\r?\n");
        HttpMessage message = startLine(lines[0].trim());
        int contentLength = 0;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Lines without a colon, or starting with one, are skipped. A repeated Content-Length
            // keeps the last value, and a non-numeric one throws NumberFormatException.
            if (colon > 0) {
                String name = lines[i].substring(0, colon).trim();
                String value = lines[i].substring(colon + 1).trim();
                message.addHeader(name, value);
                if ("Content-Length".equalsIgnoreCase(name)) {
                    contentLength = Integer.parseInt(value);
                }
            }
        }
        // Skips the blank line itself: with headerEnd 40 at a CR the body starts at 44, and at an
        // LF it starts at 42.
        int bodyStart = headerEnd + (in.getByte(headerEnd) == '\r' ? 4 : 2);
        // Returning null here leaves the reader index at the start, so the headers are parsed
        // again on the next call.
        if (in.writerIndex() - bodyStart < contentLength) {
            return null;
        }
        in.readerIndex(bodyStart);
        message.setContent(contentLength > 0 ? in.readBytes(contentLength) : ChannelBuffers.EMPTY_BUFFER);
        return message;
    }

    private static HttpMessage startLine(String line) {
        // A limit of three parts keeps spaces in a reason phrase. "RTSP/1.0 200 OK" gives a
        // response with code 200 and reason OK, while "OPTIONS * RTSP/1.0" gives a request.
        String[] parts = line.split(" ", 3);
        if (parts[0].startsWith("RTSP/")) {
            int code = Integer.parseInt(parts[1]);
            String reason = parts.length > 2 ? parts[2] : "";
            return new DefaultHttpResponse(RtspVersions.valueOf(parts[0]), new HttpResponseStatus(code, reason));
        }
        if (parts.length < 3) {
            throw new IllegalArgumentException("Bad RTSP request line: " + line);
        }
        return new DefaultHttpRequest(RtspVersions.valueOf(parts[2]), RtspMethods.valueOf(parts[0]), parts[1]);
    }

    /**
     * @return the index of the empty line ("\r\n\r\n" or "\n\n") that ends the headers, or -1
     */
    private static int findHeaderEnd(ChannelBuffer in, int start) {
        // Each call scans from the message start again. At each index LF LF is tested first, then
        // CR LF CR LF while four bytes remain.
        for (int i = start; i < in.writerIndex() - 1; i++) {
            if (in.getByte(i) == '\n' && in.getByte(i + 1) == '\n') {
                return i;
            }
            if (i < in.writerIndex() - 3 && in.getByte(i) == '\r' && in.getByte(i + 1) == '\n'
                    && in.getByte(i + 2) == '\r' && in.getByte(i + 3) == '\n') {
                return i;
            }
        }
        return -1;
    }
}
