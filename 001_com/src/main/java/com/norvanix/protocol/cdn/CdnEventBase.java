/*
 * Decodes a CDN message body from a buffer into typed fields keyed by HeaderField codes and skips
 * codes it does not handle. The type-only constructor leaves the field set empty for subclasses to
 * fill.
 */
package com.norvanix.protocol.cdn;

import com.norvanix.cdn.protocol.EventType;
import com.norvanix.cdn.protocol.FieldId;
import com.norvanix.cdn.protocol.MessageBase;
import com.norvanix.protocol.header.HeaderDateField;
import com.norvanix.protocol.header.HeaderDstNodeIdField;
import com.norvanix.protocol.header.HeaderField;
import com.norvanix.protocol.header.HeaderMessageNameField;
import com.norvanix.protocol.header.HeaderTimestampField;
import com.norvanix.protocol.cdn.field.PayloadField;
import com.norvanix.protocol.cdn.field.SrcNodeIdField;

import org.jboss.netty.buffer.ChannelBuffer;

public class CdnEventBase extends MessageBase<FieldId> {
    public CdnEventBase(EventType type) {
        super(type);
    }

    public CdnEventBase(EventType type, ChannelBuffer buf) {
        super(type);
        // The 16-bit length counts three bytes beyond the field data, so it is reduced by 3; a
        // declared length of 13 leaves 10 bytes of fields.
        int size = buf.readUnsignedShort() - 3;
        // The loop stops once the declared size is used up or the buffer empties; a field longer
        // than what remains makes size negative and ends the loop.
        while(size > 0 && buf.readableBytes() > 0){
            // each field: 1-byte code, 2-byte length that includes these 3 header bytes
            short fcode = buf.readUnsignedByte();
            int len = buf.readUnsignedShort();
            // Lengths below the 3-byte field header, and bodies longer than the readable bytes,
            // throw before any body is read.
            if (len < 3 || len - 3 > buf.readableBytes()) {
                throw new IndexOutOfBoundsException("Invalid field length: " + len);
            }
            size -= len;
            HeaderField fid = HeaderField.fromIndex(fcode);
            // A null lookup is treated as an unknown code, and its body is skipped so the next
            // field starts aligned.
            if(fid == null){
                buf.skipBytes(len- 3);
                continue;
            }
            switch (fid) {
                case date:
                    // The date and ts readers get their width from the field type rather than from
                    // len.
                    addField(new HeaderDateField(buf));
                    break;
                case ts:
                    addField(new HeaderTimestampField(buf));
                    break;
                case payload:
                    addField(new PayloadField(buf, len - 3));
                    break;
                case srcNodeId:
                    addField(new SrcNodeIdField(buf, len - 3));
                    break;
                case dstNodeId:
                    addField(new HeaderDstNodeIdField(buf, len - 3));
                    break;
                case messageName:
                    addField(new HeaderMessageNameField(buf, len - 3));
                    break;

                default:
                    buf.skipBytes(len - 3);
            }
        }
    }

}
