/*
 * Models an avc1 video sample entry. The stream constructor reads the whole body into a buffer and
 * walks the fixed fields in order. It then scans the trailing child boxes until it reaches avcC,
 * which it parses into an AvcConfigBox. Any other child met before that is kept as raw type and
 * bytes, each one replacing the one before. getSize and write share one layout: 86 fixed bytes,
 * then the avcc box if set, otherwise the raw child if present.
 */
package com.norvanix.media.mp4.box;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Avc1SampleEntry extends AbstractAtom {

    /**
     * These defaults apply only to entries built with the empty constructor; parsing overwrites
     * them.
     */
    private short dataReferenceIndex = 1;
    private short preDefined1 = 0;
    private short reserved1 = 0;
    private int preDefined2 = 0;
    private int preDefined3 = 0;
    private int preDefined4 = 0;
    private short width;
    private short height;
    /**
     * Stored as a float and written as 16.16 fixed point, so 72 becomes 0x00480000.
     */
    private float horizontalResolution = 72f;
    private float verticalResolution = 72f;
    private int reserved2 = 0;
    private short frameCount = 1;
    private String compressorName;
    private short depth = 24;
    private short preDefined5 = -1;
    private String configType;
    private byte[] configBytes;
    private AvcConfigBox avcc;

    public Avc1SampleEntry() {
        super(AtomTypes.AVC1);
    }

    public Avc1SampleEntry(InputStream in, int length) throws IOException {
        super(AtomTypes.AVC1);

        if (length < 8) {
            throw new IOException("Invalid atom length: " + length);
        }
        // Excludes the 8-byte header, which the caller has already read. readFully throws
        // EOFException if the stream ends before the body is complete.
        byte[] data = new byte[length - 8];
        new DataInputStream(in).readFully(data);
        ByteBuffer bb = ByteBuffer.wrap(data);
        // Skips the six reserved bytes that come before the data reference index.
        bb.position(bb.position() + 6); // skipping reserved bytes
        dataReferenceIndex = bb.getShort();
        preDefined1 = bb.getShort();
        reserved1 = bb.getShort();
        preDefined2 = bb.getInt();
        preDefined3 = bb.getInt();
        preDefined4 = bb.getInt();
        width = bb.getShort();
        height = bb.getShort();
        horizontalResolution = readFixed1616(bb);
        verticalResolution = readFixed1616(bb);
        reserved2 = bb.getInt();
        frameCount = bb.getShort();
        // The length byte is masked to 0..255. Up to 31 is accepted because the name field is 32
        // bytes: one length byte plus 31 for text.
        int nameLength = bb.get() & 0xff;
        if (nameLength > 31) {
            throw new IOException("Invalid compressor name length: " + nameLength);
        }
        byte[] compressorNameBytes = new byte[nameLength];
        bb.get(compressorNameBytes);
        compressorName = new String(compressorNameBytes);
        // Skips the unused tail of the 31-byte name area so the depth field lines up. A 5-byte
        // name skips 26 bytes.
        bb.position(bb.position() + (31 - nameLength));
        depth = bb.getShort();
        preDefined5 = bb.getShort();
        // If fewer than 8 bytes remain at a child header, getInt or get throws
        // BufferUnderflowException instead of IOException.
        while (bb.remaining() > 0) {
            int boxLen = bb.getInt();
            byte[] typeBytes = new byte[4];
            bb.get(typeBytes);
            // Rejecting lengths under 8 keeps the body size from going negative. Rejecting lengths
            // past the remaining bytes keeps the bulk get from underflowing.
            if (boxLen < 8 || boxLen - 8 > bb.remaining()) {
                throw new IOException("Invalid box length: " + boxLen);
            }
            configType = new String(typeBytes);
            if (configType.equals("avcC")) {
                byte[] avccBytes = new byte[boxLen - 8];
                bb.get(avccBytes);
                avcc = new AvcConfigBox(ByteBuffer.wrap(avccBytes));
                // Stops at avcC, so any bytes after it in the buffer are left unread.
                break;
            }
            // Only the last non-avcC child seen is kept, together with the configType that came
            // with it.
            configBytes = new byte[boxLen - 8];
            bb.get(configBytes);
        }
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(getSize());
        file.write(getTypeBytes());
        // 6 reserved bytes
        for (int i = 0; i < 6; i++) {
            file.writeByte(0);
        }
        file.writeShort(dataReferenceIndex);
        file.writeShort(preDefined1);
        file.writeShort(reserved1);
        file.writeInt(preDefined2);
        file.writeInt(preDefined3);
        file.writeInt(preDefined4);
        file.writeShort(width);
        file.writeShort(height);
        writeFixed1616(file, horizontalResolution);
        writeFixed1616(file, verticalResolution);
        file.writeInt(reserved2);
        file.writeShort(frameCount);
        // The compressor name is always written as empty, with a zero length byte and 31 zero
        // bytes, whatever compressorName holds.
        file.write(0); // compr name len
        for (int i = 0; i < 31; i++) {
            file.writeByte(0); // compr name
        }
        file.writeShort(depth);
        file.writeShort(preDefined5);
        // avcc takes precedence, matching getSize. The raw child is written only when no avcc is
        // set.
        if (avcc != null) {
            avcc.write(file);
        } else if (configBytes != null) {
            file.writeInt(8 + configBytes.length);
            file.write(configType.getBytes(StandardCharsets.UTF_8));
            file.write(configBytes);
        }
    }

    @Override
    public int getSize() {
        // 86 bytes = 8 header + 6 reserved + 2 index + 16 predefined/reserved + 4 width and height
        // + 8 resolutions + 4 reserved + 2 frame count + 32 name + 2 depth + 2 predefined.
        int size = 86;

        if (avcc != null) {
            size += avcc.getSize();
        } else if (configBytes != null) {
            // A raw child adds its own 8-byte header, so 30 config bytes add 38.
            size += 8 + configBytes.length;
        }
        return size;
    }

    public short getDataReferenceIndex() {
        return dataReferenceIndex;
    }

    public short getPreDefined1() {
        return preDefined1;
    }

    public short getReserved1() {
        return reserved1;
    }

    public int getPreDefined2() {
        return preDefined2;
    }

    public int getPreDefined3() {
        return preDefined3;
    }

    public int getPreDefined4() {
        return preDefined4;
    }

    public short getWidth() {
        return width;
    }

    public short getHeight() {
        return height;
    }

    public float getHorizontalResolution() {
        return horizontalResolution;
    }

    public float getVerticalResolution() {
        return verticalResolution;
    }

    public int getReserved2() {
        return reserved2;
    }

    public short getFrameCount() {
        return frameCount;
    }

    public String getCompressorName() {
        return compressorName;
    }

    public short getDepth() {
        return depth;
    }

    public short getPreDefined5() {
        return preDefined5;
    }

    public String getConfigType() {
        return configType;
    }

    /**
     * Returns the stored array itself, so changes made by a caller change what write emits.
     */
    public byte[] getConfigBytes() {
        return configBytes;
    }

    public void setDataReferenceIndex(short dataReferenceIndex) {
        this.dataReferenceIndex = dataReferenceIndex;
    }

    public void setPreDefined1(short preDefined1) {
        this.preDefined1 = preDefined1;
    }

    public void setReserved1(short reserved1) {
        this.reserved1 = reserved1;
    }

    public void setPreDefined2(int preDefined2) {
        this.preDefined2 = preDefined2;
    }

    public void setPreDefined3(int preDefined3) {
        this.preDefined3 = preDefined3;
    }

    public void setPreDefined4(int preDefined4) {
        this.preDefined4 = preDefined4;
    }

    public void setWidth(short width) {
        this.width = width;
    }

    public void setHeight(short height) {
        this.height = height;
    }

    public void setHorizontalResolution(float horizontalResolution) {
        this.horizontalResolution = horizontalResolution;
    }

    public void setVerticalResolution(float verticalResolution) {
        this.verticalResolution = verticalResolution;
    }

    public void setReserved2(int reserved2) {
        this.reserved2 = reserved2;
    }

    public void setFrameCount(short frameCount) {
        this.frameCount = frameCount;
    }

    public void setCompressorName(String compressorName) {
        this.compressorName = compressorName;
    }

    public void setDepth(short depth) {
        this.depth = depth;
    }

    public void setPreDefined5(short preDefined5) {
        this.preDefined5 = preDefined5;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public void setConfigBytes(byte[] configBytes) {
        this.configBytes = configBytes;
    }

    /**
     * Once set, this box replaces configBytes in both getSize and write.
     */
    public void setAvcc(AvcConfigBox avcc) {
        this.avcc = avcc;
    }

    public AvcConfigBox getAvcc() {
        return avcc;
    }

    @Override
    public String toString() {
        return "AVC1{"
                + "index=" + dataReferenceIndex
                + ", preDefined1=" + preDefined1
                + ", reserved1=" + reserved1
                + ", preDefined2=" + preDefined2
                + ", preDefined3=" + preDefined3
                + ", preDefined4=" + preDefined4
                + ", width=" + width
                + ", height=" + height
                + ", horizontalResolution=" + horizontalResolution
                + ", verticalResolution=" + verticalResolution
                + ", reserved2=" + reserved2
                + ", frameCount=" + frameCount
                + ", compressorName='" + compressorName + '\''
                + ", depth=" + depth
                + ", preDefined5=" + preDefined5
                + ", configType='" + configType + '\''
                + ", configBytes=" + Arrays.toString(configBytes)
                + ", avcc=" + avcc + '}';
    }
}
