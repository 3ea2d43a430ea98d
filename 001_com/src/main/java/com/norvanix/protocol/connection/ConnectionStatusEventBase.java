/*
 * Decodes connection message bodies into session id, date, status, info and duration fields. It
 * uses the same length-prefixed layout as the other message bases but looks codes up in
 * ConnectionFieldKey.
 */
package com.norvanix.protocol.connection;

import com.norvanix.cdn.protocol.EventType;
import com.norvanix.cdn.protocol.FieldId;
import com.norvanix.cdn.protocol.MessageBase;

import org.jboss.netty.buffer.ChannelBuffer;

public class ConnectionStatusEventBase extends MessageBase<FieldId> {
    public ConnectionStatusEventBase(EventType type) {
        super(type);
    }

    public ConnectionStatusEventBase(EventType type, ChannelBuffer buf) {
        super(type);
        // Subtracting 3 from the declared length gives the bytes of fields that remain to be read.
        int size = buf.readUnsignedShort() - 3;
        while(size > 0 && buf.readableBytes() > 0){
            // each field: 1-byte code, 2-byte length that includes these 3 header bytes
            short fcode = buf.readUnsignedByte();
            int len = buf.readUnsignedShort();
            // This guards the body read: a length under 3, or one past the readable bytes, throws
            // IndexOutOfBoundsException and abandons the message.
            if (len < 3 || len - 3 > buf.readableBytes()) {
                throw new IndexOutOfBoundsException("Invalid field length: " + len);
            }
            // size can go negative when a field overruns the declared total, and that ends the
            // loop.
            size -= len;
            ConnectionFieldKey fid = ConnectionFieldKey.fromIndex(fcode);
            if(fid == null){
                buf.skipBytes(len- 3);
                continue;
            }
            switch (fid) {
                case sessionId:
                    addField(new ConnectionSessionIdField(buf,len - 3));
                    break;
                case date:
                    // The date and duration fields read a fixed-width value and ignore len.
                    addField(new ConnectionDateField(buf));
                    break;
                case status:
                    addField(new ConnectionStatusField(buf,len - 3));
                    break;
                case info:
                    addField(new ConnectionInfoField(buf,len - 3));
                    break;
                case duration:
                    addField(new ConnectionDurationField(buf));
                    break;
                default:
                    buf.skipBytes(len - 3);
            }
        }
    }

}
