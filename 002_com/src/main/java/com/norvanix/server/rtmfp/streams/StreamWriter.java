/*
 * Frames media for an RTMFP flow. Each write2 call fills one message with a media-type byte, a
 * time value and the payload, then marks the message closed. The class also holds a
 * QualityOfService instance and an enabled flag that other code reads and sets; it does not read
 * them itself.
 */
package com.norvanix.server.rtmfp.streams;

import com.norvanix.server.rtmfp.io.BinaryStream;
import com.norvanix.server.rtmfp.flow.FlowBuffer;
import com.norvanix.server.rtmfp.flow.FlowWriter;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.util.HexUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamWriter extends FlowWriter {
    private static final Logger logger = LoggerFactory.getLogger("StreamWriter");
    private static final Logger rawLogger = LoggerFactory.getLogger(HexUtil.loggerName("StreamWriter"));

    private byte mediaType;
    private QualityOfService qualityOfService = new QualityOfService();
    private boolean enabled;
    private int maxLength = 0;

    public byte getMediaType() {
        return mediaType;
    }

    public StreamWriter(byte type, byte[] rawId, Session session, int flowWriterId, TriState reliable) {
        super(rawId, session, flowWriterId, reliable);
        mediaType = type;
    }

    public void write2(int time, PacketBuffer data) {
        // This local shadows the field and only labels the debug line: 8 is audio, 9 is video, and
        // anything else gives an empty label.
        String mediaType;

        if (logger.isDebugEnabled()) {
            mediaType = "";
            byte mt = getMediaType();
            if (mt == 8) {
                mediaType = "audio";
            } else if (mt == 9) {
                mediaType = "video";
            }




            logger.debug("write time:" + time + " id:" + getFlowWriterId() + " type: " + mediaType);
        }

        byte[] bytes = data.toByteArray();
        // The five extra bytes cover the type byte and the time int written before the payload.
        FlowBuffer message = allocateMessage(true, bytes.length + 5);

        BinaryStream stream = message.getStream();
        stream.writeByte(this.mediaType);
        stream.writeInt(time);

        if (rawLogger.isDebugEnabled()) {
            // maxLength is updated only while raw debug logging is on.
            maxLength = Math.max(bytes.length, maxLength);
            rawLogger.debug("writeRaw: length " + bytes.length +
                    " pos: " + stream.getPosition() +
                    " limit: " + stream.getLimit() +
                    " maxLength=" + maxLength
            );
        }

        stream.writeBytes(bytes);

        // The message is closed only after the payload is written.
        message.markClosed();
    }

    public QualityOfService getQualityOfService() {
        return qualityOfService;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
