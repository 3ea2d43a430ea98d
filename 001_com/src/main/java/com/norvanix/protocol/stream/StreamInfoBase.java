/*
 * Decodes the bodies of stream messages, for both StreamEvent and StreamStatusEvent, into typed
 * fields keyed by StatField codes. The body starts with a 16-bit total length, followed by fields
 * that each carry a 1-byte code, a 16-bit length and a body. String, codec and SDP fields take
 * their size from the field length, while numeric fields read a fixed width. Codes that StatField
 * does not resolve, or that have no case, are skipped so that later fields stay aligned.
 */
package com.norvanix.protocol.stream;

import com.norvanix.cdn.protocol.EventType;
import com.norvanix.cdn.protocol.FieldId;
import com.norvanix.cdn.protocol.MessageBase;
import com.norvanix.cdn.protocol.stream.field.StreamAudioCodecField;
import com.norvanix.cdn.protocol.stream.field.StreamAudioLostField;
import com.norvanix.cdn.protocol.stream.field.StreamAudioRateField;
import com.norvanix.cdn.protocol.stream.field.StreamDateField;
import com.norvanix.cdn.protocol.stream.field.StreamDurationField;
import com.norvanix.stats.attribute.StatField;
import com.norvanix.cdn.protocol.stream.field.StreamInfoField;
import com.norvanix.cdn.protocol.stream.field.StreamMediaProviderField;
import com.norvanix.cdn.protocol.stream.field.StreamMediaSessionIdField;
import com.norvanix.cdn.protocol.stream.field.StreamNameField;
import com.norvanix.cdn.protocol.stream.field.StreamSdpField;
import com.norvanix.cdn.protocol.stream.field.StreamSessionIdField;
import com.norvanix.cdn.protocol.stream.field.StreamStatusField;
import com.norvanix.cdn.protocol.stream.field.StreamSubscribersField;
import com.norvanix.cdn.protocol.stream.field.StreamTypeField;
import com.norvanix.cdn.protocol.stream.field.StreamVideoBframesField;
import com.norvanix.cdn.protocol.stream.field.StreamVideoCodecField;
import com.norvanix.cdn.protocol.stream.field.StreamVideoFpsField;
import com.norvanix.cdn.protocol.stream.field.StreamVideoHeightField;
import com.norvanix.cdn.protocol.stream.field.StreamVideoNackField;
import com.norvanix.cdn.protocol.stream.field.StreamVideoPliField;
import com.norvanix.cdn.protocol.stream.field.StreamVideoRateField;
import com.norvanix.cdn.protocol.stream.field.StreamVideoWidthField;

import org.jboss.netty.buffer.ChannelBuffer;

public class StreamInfoBase extends MessageBase<FieldId> {
    public StreamInfoBase(EventType type) {
        super(type);
    }

    public StreamInfoBase(EventType type, ChannelBuffer buf) {
        super(type);
        // The total length counts three bytes beyond the field data, so a declared length of 13
        // leaves the loop 10 bytes of fields to read.
        int size = buf.readUnsignedShort() - 3;
        // The loop ends when size reaches zero or below, or when the buffer runs dry, whichever
        // happens first.
        while(size > 0 && buf.readableBytes() > 0){
            // each field: 1-byte code, 2-byte length that includes these 3 header bytes
            short fcode = buf.readUnsignedByte();
            int len = buf.readUnsignedShort();
            // A field length under 3 would make the body size negative, and a body longer than the
            // readable bytes would overrun the buffer; both cases throw before anything is read.
            if (len < 3 || len - 3 > buf.readableBytes()) {
                throw new IndexOutOfBoundsException("Invalid field length: " + len);
            }
            // Continuing the example, a field of length 7 has a 4-byte body and leaves size at 3,
            // and a following field of length 3 has an empty body and brings size to 0.
            size -= len;
            // StatField.fromOrdinal resolves the raw code, and a null result is handled below as
            // an unknown code.
            StatField fid = StatField.fromOrdinal(fcode);
            if(fid == null){
                buf.skipBytes(len- 3);
                continue;
            }
            switch (fid) {
                case sessionId:
                    addField(new StreamSessionIdField(buf,len - 3));
                    break;
                case date:
                    // Numeric cases such as date, duration and the video counters pass only the
                    // buffer, so the field type decides how many bytes are read.
                    addField(new StreamDateField(buf));
                    break;
                case mediaProvider:
                    addField(new StreamMediaProviderField(buf,len - 3));
                    break;
                case name:
                    addField(new StreamNameField(buf,len - 3));
                    break;
                case mediaSessionId:
                    addField(new StreamMediaSessionIdField(buf,len - 3));
                    break;
                case duration:
                    addField(new StreamDurationField(buf));
                    break;
                case status:
                    addField(new StreamStatusField(buf,len - 3));
                    break;
                case info:
                    addField(new StreamInfoField(buf,len - 3));
                    break;
                case type:
                    addField(new StreamTypeField(buf,len - 3));
                    break;
                case subscribers:
                    addField(new StreamSubscribersField(buf));
                    break;
                case audioLost:
                    addField(new StreamAudioLostField(buf));
                    break;
                case audioRate:
                    addField(new StreamAudioRateField(buf));
                    break;
                case audioCodec:
                    addField(new StreamAudioCodecField(buf,len - 3));
                    break;
                case videoWidth:
                    addField(new StreamVideoWidthField(buf));
                    break;
                case videoHeight:
                    addField(new StreamVideoHeightField(buf));
                    break;
                case videoPLI:
                    addField(new StreamVideoPliField(buf));
                    break;
                case videoNack:
                    addField(new StreamVideoNackField(buf));
                    break;
                case videoRate:
                    addField(new StreamVideoRateField(buf));
                    break;
                case videoFPS:
                    addField(new StreamVideoFpsField(buf));
                    break;
                case videoBframes:
                    addField(new StreamVideoBframesField(buf));
                    break;
                case videoCodec:
                    addField(new StreamVideoCodecField(buf,len - 3));
                    break;
                case sdp:
                    // SDP is decoded with its body size like the other variable-length fields, and
                    // each SDP code present calls addField again.
                    addField(new StreamSdpField(buf,len - 3));
                    break;

                default:
                    // This branch is reached for StatField codes outside the cases above, and
                    // their bodies are skipped by body size.
                    buf.skipBytes(len - 3);
            }
        }
    }

}
