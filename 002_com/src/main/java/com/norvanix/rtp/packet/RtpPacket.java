package com.norvanix.rtp.packet;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.rtp.HeaderExtension;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.header.extension.RtpHeaderExtension;
import com.norvanix.rtp.header.extension.VideoOrientationExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * RTP packet (RFC 3550) with RFC 5285 header extensions.
 *
 <pre>
    0                   1                   2                   3
    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |V=2|P|X|  CC   |M|     PT      |       sequence number         |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |                           timestamp                           |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |           synchronization source (SSRC) identifier            |
   +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
   |            contributing source (CSRC) identifiers             |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |      profile (0xBEDE)         |           length              |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |                 header extension data ...                     |
 </pre>
 *
 * The payload is kept in its own buffer, which {@link #getPayload()} and {@link #getBuffer()} hand out
 * as is, so reader and writer positions set by a caller stay with the packet. Parsing keeps every byte
 * (CSRCs, extension block, padding), so {@link #serialize()} gives back the bytes that were parsed.
 * Besides the wire fields the packet carries the timing and frame tags that the media pipeline sets
 * on it.
 */
public class RtpPacket implements Cloneable {

    public static final int VERSION = 2;
    public static final int FIXED_HEADER_SIZE = 12;

    private int version = VERSION;
    private boolean padding;
    private boolean marker;
    private int payloadType;
    private int sequenceNumber;
    private long timestamp;
    private long ssrc;
    /**
     * Never null; an empty array means no CSRCs, and clone relies on this.
     */
    private long[] csrcs = new long[0];

    /** Extension block as on the wire: profile and data (a multiple of 4 bytes). */
    private short extensionProfile;
    /**
     * Null means no extension block; serialize sets the X bit only when this is non-null.
     */
    private byte[] extensionData;
    /** Extensions added by {@link #addExtension}, written into the block by {@link #updateHeader()}. */
    private List<HeaderExtension> addedExtensions;
    /** Extensions read from the block with an id mapping. */
    private List<HeaderExtension> parsedExtensions;
    private Map<Integer, HeaderExtensionType> extensionMapping;

    private ChannelBuffer payload = ChannelBuffers.EMPTY_BUFFER;
    /**
     * Trailing padding including its final count byte; null means serialize clears the P bit.
     */
    private byte[] paddingBytes;

    private long extendedSequenceNumber;
    private long syncTime;
    private long absoluteTime;
    private long arrivalTimeMs;
    private long timeMs;
    private long duration;
    private int clockRate;
    private long channelCount;
    private long priority;
    private long decodeResult;
    private FrameType frameType;
    private boolean frameStart;
    private boolean keyFrame;
    private boolean reordered;
    private int dropCount;
    /**
     * -1 means not set.
     */
    private int pictureId = -1;
    private int temporalId = -1;
    private MediaType mediaType;

    public RtpPacket() {
    }

    public RtpPacket(byte[] data) {
        this(data, 0, data.length);
    }

    public RtpPacket(byte[] data, int offset, int length) {
        read(ChannelBuffers.wrappedBuffer(data, offset, length));
    }

    /**
     * @return a new packet of the source {@code ssrc}.
     */
    public static RtpPacket create(long ssrc) {
        RtpPacket packet = new RtpPacket();
        packet.setSsrc(ssrc);
        return packet;
    }

    public static RtpPacket parse(byte[] data) {
        return new RtpPacket(data);
    }

    public static RtpPacket parse(ChannelBuffer buffer) {
        RtpPacket packet = new RtpPacket();
        packet.read(buffer);
        return packet;
    }

    public static RtpPacket decode(byte[] data) {
        return parse(data);
    }

    public static RtpPacket fromBytes(byte[] data) {
        return parse(data);
    }

    public static RtpPacket fromBuffer(ChannelBuffer buffer) {
        return parse(buffer);
    }

    /**
     * Serializes the packet into {@code buffer} at {@code offset}, or into a new array when
     * {@code buffer} is null or too small. A {@code length} above zero cuts the packet to that size.
     */
    public static byte[] toBuffer(int offset, RtpPacket packet, byte[] buffer, int length) {
        ChannelBuffer serialized = packet.serialize();
        int size = serialized.readableBytes();
        // A positive length below the packet size truncates the copied bytes; zero or a larger
        // value copies the whole packet.
        if (length > 0 && length < size) {
            size = length;
        }
        // A new array keeps the old contents, e.g. offset 10, size 100, old length 50 gives a
        // 110-byte array whose first 50 bytes are copied over.
        if (buffer == null || buffer.length < offset + size) {
            byte[] bigger = new byte[offset + size];
            if (buffer != null) {
                System.arraycopy(buffer, 0, bigger, 0, buffer.length);
            }
            buffer = bigger;
        }
        serialized.readBytes(buffer, offset, size);
        return buffer;
    }

    /**
     * Reads the readable bytes of {@code buffer} (its reader index moves to the end).
     *
     * @throws IllegalArgumentException when the bytes are too short for an RTP header.
     */
    private void read(ChannelBuffer buffer) {
        if (buffer.readableBytes() < FIXED_HEADER_SIZE) {
            throw new IllegalArgumentException("RTP packet shorter than its header: " + buffer.readableBytes());
        }
        int b0 = buffer.readUnsignedByte();
        int b1 = buffer.readUnsignedByte();
        // The version is stored as read, not checked against VERSION.
        version = b0 >> 6;
        padding = (b0 & 0x20) != 0;
        boolean extension = (b0 & 0x10) != 0;
        int cc = b0 & 0x0f;
        marker = (b1 & 0x80) != 0;
        payloadType = b1 & 0x7f;
        sequenceNumber = buffer.readUnsignedShort();
        timestamp = buffer.readUnsignedInt();
        ssrc = buffer.readUnsignedInt();
        // The CSRC count is clamped to the whole words left, e.g. CC=15 with 8 bytes left reads 2
        // CSRCs instead of throwing.
        cc = Math.min(cc, buffer.readableBytes() / 4);
        csrcs = new long[cc];
        for (int i = 0; i < cc; i++) {
            csrcs[i] = buffer.readUnsignedInt();
        }
        // With fewer than 4 bytes left the X bit is ignored; extensionData stays null and
        // serialize drops the bit.
        if (extension && buffer.readableBytes() >= 4) {
            extensionProfile = buffer.readShort();
            // The wire length counts 32-bit words; it is clamped to the bytes actually present.
            int length = Math.min(buffer.readUnsignedShort() * 4, buffer.readableBytes());
            extensionData = new byte[length];
            buffer.readBytes(extensionData);
        }
        int payloadLength = buffer.readableBytes();
        if (padding && payloadLength > 0) {
            // The last byte gives the padding count, including itself. It is read by absolute
            // index so the reader index stays put.
            int count = buffer.getUnsignedByte(buffer.writerIndex() - 1);
            // A count of 0, or one larger than the remaining bytes, is ignored. Those bytes then
            // stay in the payload and serialize writes no P bit.
            if (count > 0 && count <= payloadLength) {
                payloadLength -= count;
                paddingBytes = new byte[count];
                buffer.getBytes(buffer.writerIndex() - count, paddingBytes);
            }
        }
        // Copied, so the packet never shares bytes with the input buffer.
        byte[] data = new byte[payloadLength];
        buffer.readBytes(data);
        payload = ChannelBuffers.wrappedBuffer(data);
        // Padding was read with getBytes, so the reader index is moved past it here.
        buffer.readerIndex(buffer.writerIndex());
    }

    /**
     * @return the packet as on the wire, in a buffer of exactly its size.
     */
    public ChannelBuffer serialize() {
        // Must run first, so getSize and the X bit include extensions added since the last call.
        updateHeader();
        ChannelBuffer buffer = ChannelBuffers.buffer(getSize());
        buffer.writeByte((version << 6) | (paddingBytes != null ? 0x20 : 0) | (extensionData != null ? 0x10 : 0)
                | (csrcs.length & 0x0f));
        buffer.writeByte((marker ? 0x80 : 0) | (payloadType & 0x7f));
        buffer.writeShort(sequenceNumber);
        buffer.writeInt((int) timestamp);
        buffer.writeInt((int) ssrc);
        for (long csrc : csrcs) {
            buffer.writeInt((int) csrc);
        }
        if (extensionData != null) {
            buffer.writeShort(extensionProfile);
            buffer.writeShort(extensionData.length / 4);
            buffer.writeBytes(extensionData);
        }
        // Writes from the payload's reader index without moving it, so serializing twice gives the
        // same bytes.
        buffer.writeBytes(payload, payload.readerIndex(), payload.readableBytes());
        if (paddingBytes != null) {
            buffer.writeBytes(paddingBytes);
        }
        return buffer;
    }

    public ChannelBuffer encode() {
        return serialize();
    }

    /**
     * @return the packet as on the wire, in a buffer with {@code headroom} spare bytes after it
     * for the SRTP authentication tag.
     */
    public ChannelBuffer encodeWithHeadroom(int headroom) {
        ChannelBuffer packet = serialize();
        // The packet is followed by headroom writable bytes, and the writer index sits right after
        // the packet.
        ChannelBuffer buffer = ChannelBuffers.buffer(packet.readableBytes() + headroom);
        buffer.writeBytes(packet);
        return buffer;
    }

    public ChannelBuffer toBuffer() {
        return serialize();
    }

    /**
     * Writes the extensions added with {@link #addExtension} into the one-byte header extension
     * block (RFC 5285), padded with zeros to a multiple of 4 bytes.
     */
    public void updateHeader() {
        // With nothing added, a parsed extension block is kept byte for byte.
        if (addedExtensions == null || addedExtensions.isEmpty()) {
            return;
        }
        int length = 0;
        for (HeaderExtension extension : addedExtensions) {
            length += extension.getLength();
        }
        // Rounded up to whole words, e.g. 7 bytes of extensions gives an 8-byte block with one
        // zero pad byte.
        ChannelBuffer block = ChannelBuffers.buffer((length + 3) / 4 * 4);
        for (HeaderExtension extension : addedExtensions) {
            block.writeBytes(extension.getData(0));
        }
        block.writeZero(block.writableBytes());
        extensionProfile = RtpHeaderExtension.EXTENSION_MAGIC;
        // The block's array is exactly its capacity, which is already a multiple of 4. The whole
        // block is rebuilt from addedExtensions and replaces any parsed one.
        extensionData = block.array();
    }

    @Override
    public RtpPacket clone() {
        RtpPacket copy;
        try {
            copy = (RtpPacket) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        // Arrays and lists are copied but their HeaderExtension elements and extensionMapping are
        // shared.
        copy.csrcs = csrcs.clone();
        copy.extensionData = extensionData != null ? extensionData.clone() : null;
        copy.paddingBytes = paddingBytes != null ? paddingBytes.clone() : null;
        copy.addedExtensions = addedExtensions != null ? new ArrayList<HeaderExtension>(addedExtensions) : null;
        copy.parsedExtensions = parsedExtensions != null ? new ArrayList<HeaderExtension>(parsedExtensions) : null;
        // Copies the full capacity and both indices, so bytes before the reader index are kept
        // too.
        ChannelBuffer data = ChannelBuffers.buffer(payload.capacity());
        data.setBytes(0, payload, 0, payload.capacity());
        data.setIndex(payload.readerIndex(), payload.writerIndex());
        copy.payload = data;
        return copy;
    }

    // --- header fields

    public int getVersion() {
        return version;
    }

    public boolean isMarker() {
        return marker;
    }

    public boolean getMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public void setPayloadType(int payloadType) {
        // Only 7 bits fit the wire field.
        this.payloadType = payloadType & 0x7f;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public int getSeqNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber & 0xffff;
    }

    public void setSeqNumber(long sequenceNumber) {
        setSequenceNumber((int) sequenceNumber);
    }

    public void setSequence(long sequenceNumber) {
        setSequenceNumber((int) sequenceNumber);
    }

    /**
     * Sets the extended (wrap-counting) sequence number; the 16 low bits go on the wire.
     */
    public void setExtendedSequenceNumber(long extendedSequenceNumber) {
        // The full value is kept here; the header gets its low 16 bits, e.g. 0x10005 goes on the
        // wire as 5.
        this.extendedSequenceNumber = extendedSequenceNumber;
        setSequenceNumber((int) extendedSequenceNumber);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp & 0xffffffffL;
    }

    public long getRtpTimestamp() {
        return timestamp;
    }

    public void setRtpTimestamp(long timestamp) {
        setTimestamp(timestamp);
    }

    public long getTimecode() {
        return timestamp;
    }

    public long getSsrc() {
        return ssrc;
    }

    public void setSsrc(long ssrc) {
        this.ssrc = ssrc & 0xffffffffL;
    }

    /**
     * @return the stream id used for synchronization: the SSRC.
     */
    public long getStreamId() {
        return ssrc;
    }

    // --- header extensions

    public boolean hasExtension() {
        return extensionData != null || (addedExtensions != null && !addedExtensions.isEmpty());
    }

    public short getExtensionProfile() {
        // Reading rebuilds the block from added extensions first, so the value matches what
        // serialize writes.
        updateHeader();
        return extensionProfile;
    }

    public byte[] getExtensionData() {
        updateHeader();
        // An empty array when there is no block, never null.
        return extensionData != null ? extensionData : new byte[0];
    }

    public void addExtension(HeaderExtension extension) {
        if (addedExtensions == null) {
            // Starts from the known extensions so they survive the rebuild in updateHeader.
            // Without a mapping that list is empty, and a parsed block is then replaced by the
            // added ones alone.
            addedExtensions = new ArrayList<HeaderExtension>(getExtensions());
        }
        // At most one extension per type; a new one replaces the old in both lists.
        addedExtensions.removeIf(e -> e.getType() == extension.getType());
        addedExtensions.add(extension);
        if (parsedExtensions != null) {
            parsedExtensions.removeIf(e -> e.getType() == extension.getType());
            parsedExtensions.add(extension);
        }
    }

    /**
     * Sets the mapping of extension ids to types that this packet's extension block is read with.
     */
    public void setHeaderExtensions(Map<Integer, HeaderExtensionType> mapping) {
        this.extensionMapping = mapping;
        // Cleared so the next lookup parses again with the new mapping.
        this.parsedExtensions = null;
    }

    public List<HeaderExtension> parseHeaderExtensions(Map<Integer, HeaderExtensionType> mapping) {
        setHeaderExtensions(mapping);
        return getExtensions();
    }

    public List<HeaderExtension> getExtensions(Map<Integer, HeaderExtensionType> mapping) {
        return parseHeaderExtensions(mapping);
    }

    private List<HeaderExtension> getExtensions() {
        // Parsed once and cached until the mapping changes.
        if (parsedExtensions == null) {
            if (extensionMapping != null) {
                parsedExtensions = new ArrayList<HeaderExtension>(HeaderExtension.parse(this, extensionMapping));
            } else if (addedExtensions != null) {
                parsedExtensions = new ArrayList<HeaderExtension>(addedExtensions);
            } else {
                // Not cached, and immutable; callers must not add to it.
                return Collections.emptyList();
            }
        }
        return parsedExtensions;
    }

    public HeaderExtension getHeaderExtension(HeaderExtensionType type) {
        for (HeaderExtension extension : getExtensions()) {
            if (extension.getType() == type) {
                return extension;
            }
        }
        return null;
    }

    public HeaderExtension getExtension(HeaderExtensionType type) {
        return getHeaderExtension(type);
    }

    public boolean hasExtension(HeaderExtensionType type) {
        return getHeaderExtension(type) != null;
    }

    /**
     * @return true when the packet has no video orientation extension yet.
     */
    public boolean needsVideoOrientation() {
        return !hasExtension(HeaderExtensionType.VIDEO_ORIENTATION);
    }

    public void setVideoOrientation(VideoOrientationExtension extension) {
        addExtension(extension);
    }

    // --- payload

    public ChannelBuffer getPayload() {
        return payload;
    }

    public ChannelBuffer getBuffer() {
        return payload;
    }

    public ChannelBuffer getPayloadBuffer() {
        return payload;
    }

    /**
     * @return a copy of the readable payload bytes; the reader index does not move.
     */
    public byte[] getBytes() {
        byte[] data = new byte[payload.readableBytes()];
        payload.getBytes(payload.readerIndex(), data);
        return data;
    }

    public byte[] getData() {
        return getBytes();
    }

    public void setPayload(byte[] data) {
        // wrappedBuffer shares the array, so later writes to data change the payload.
        this.payload = ChannelBuffers.wrappedBuffer(data);
    }

    public void setPayload(ChannelBuffer data) {
        this.payload = data;
    }

    public void setData(byte[] data) {
        setPayload(data);
    }

    public void setBytes(byte[] data) {
        setPayload(data);
    }

    /**
     * Sets the payload from a buffer that starts with the payload header (AU headers and such).
     */
    public void setHeader(ChannelBuffer data) {
        setPayload(data);
    }

    public int getPayloadLength() {
        return payload.readableBytes();
    }

    public int getHeaderSize() {
        updateHeader();
        // E.g. 2 CSRCs and an 8-byte extension give 12 + 8 + 4 + 8 = 32 bytes.
        return FIXED_HEADER_SIZE + csrcs.length * 4 + (extensionData != null ? 4 + extensionData.length : 0);
    }

    /**
     * @return size of the packet on the wire.
     */
    public int getSize() {
        return getHeaderSize() + payload.readableBytes() + (paddingBytes != null ? paddingBytes.length : 0);
    }

    public int getLength() {
        return getSize();
    }

    // --- timing and frame tags

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public long getSync() {
        return syncTime;
    }

    public void setSyncTimestamp(long syncTime) {
        this.syncTime = syncTime;
    }

    public void setAbsoluteTime(long absoluteTime) {
        this.absoluteTime = absoluteTime;
    }

    public void setArrivalTime(long arrivalTimeMs) {
        this.arrivalTimeMs = arrivalTimeMs;
    }

    public long getArrivalTimeMs() {
        return arrivalTimeMs;
    }

    public void setReceiveTime(long receiveTimeMs) {
        this.arrivalTimeMs = receiveTimeMs;
    }

    public void setReceivedTime(long receiveTimeMs) {
        this.arrivalTimeMs = receiveTimeMs;
    }

    public long getReceiveTime() {
        return arrivalTimeMs;
    }

    public long getTimeMs() {
        return timeMs;
    }

    public void setTimeMs(long timeMs) {
        this.timeMs = timeMs;
    }

    public long getTimeInMs() {
        return timeMs;
    }

    /**
     * @return the packet's time in ms as the audio encoders stamp it (its sync time)
     */
    public long getTimeMillis() {
        return syncTime;
    }

    /**
     * @return the RTP timestamp in milliseconds when the clock rate is known, else the media time in ms.
     */
    public long getTimestampMs() {
        // E.g. timestamp 90000 at 90000 Hz gives 1000 ms. The timestamp is below 2^32, so
        // multiplying by 1000 cannot overflow a long.
        return clockRate > 0 ? timestamp * 1000 / clockRate : timeMs;
    }

    public int getClockRate() {
        return clockRate;
    }

    public void setClockRate(int clockRate) {
        this.clockRate = clockRate;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** The sync time in ms an encoder gives its output packets (read back with getSync). */
    public void setDstTimestamp(long dstTimestamp) {
        this.syncTime = dstTimestamp;
    }

    public long getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(long channelCount) {
        this.channelCount = channelCount;
    }

    public long getPriority() {
        return priority;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    public void setDecodeResult(long decodeResult) {
        this.decodeResult = decodeResult;
    }

    public FrameType getFrameType() {
        return frameType;
    }

    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    /**
     * @return the frame type, the header a depacketized frame takes from its first packet.
     */
    public FrameType getHeader() {
        return frameType;
    }

    /**
     * A packet may start a frame once its depacketizer has typed it (the H.264 one types every
     * packet, the VP8 one the first packet of a partition), or when it is marked so.
     */
    public boolean isFrameStart() {
        // Any typed packet counts as a frame start, even without the flag.
        return frameStart || frameType != null;
    }

    public void setFrameStart(boolean frameStart) {
        this.frameStart = frameStart;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }

    public void setKeyFrame(boolean keyFrame) {
        this.keyFrame = keyFrame;
    }

    public void setReordered(boolean reordered) {
        this.reordered = reordered;
    }

    public int getDropCount() {
        return dropCount;
    }

    public void setPictureId(int pictureId) {
        this.pictureId = pictureId;
    }

    public int getTemporalId() {
        return temporalId;
    }

    public void setTemporalId(int temporalId) {
        this.temporalId = temporalId;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public String toString() {
        return "RtpPacket{pt=" + payloadType + ", seq=" + sequenceNumber + ", ts=" + timestamp + ", ssrc=" + ssrc
                + ", marker=" + marker + ", payload=" + payload.readableBytes() + "}";
    }
}
