/*
 * Parses and serializes a visual sample entry, the avc1 record inside a sample description. The
 * stream constructor decodes 78 bytes of fixed fields and then walks the nested boxes. The first
 * avcC is parsed into an AvcConfigBox, the first box of any other type is kept as configType plus
 * raw configBytes, and every later box is copied whole into extraBoxes. write emits the fixed
 * fields and then avcc, configBytes and extraBoxes in that order; getSize adds the same parts to
 * an 86-byte base, so the two must stay in step.
 */
package com.norvanix.media.mp4.atom;

import com.norvanix.media.mp4.box.AvcConfigBox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class VisualSampleEntry extends Atom {
    private short index;
    private short preDefined1;
    private short reserved1;
    private int preDefined2;
    private int preDefined3;
    private int preDefined4;
    private short width;
    private short height;
    private float horizontalResolution;
    private float verticalResolution;
    private int reserved2;
    private short frameCount;
    private String compressorName;
    private short depth;
    private short preDefined5;
    /**
     * Names the configBytes box when one was kept; otherwise it holds the avcC type if an avcC was
     * parsed.
     */
    private String configType; // type of the nested configuration box, e.g. avcC
    private byte[] configBytes;
    /**
     * Holds whole boxes, headers included, copied byte for byte; after parsing it is empty rather
     * than null.
     */
    private byte[] extraBoxes; // raw nested boxes kept in addition to avcc and configBytes

    private AvcConfigBox avcc;

    /**
     * Defaults give 72 DPI, one frame, 24-bit depth and -1 predefined, but width, height and
     * compressorName stay unset; with no nested boxes the size is 86.
     */
    public VisualSampleEntry() {
        super(AtomTypes.AVC1);
        this.index = 1;
        this.preDefined1 = 0;
        this.reserved1 = 0;
        this.preDefined2 = 0;
        this.preDefined3 = 0;
        this.preDefined4 = 0;
        this.horizontalResolution = 72; //72 DPI
        this.verticalResolution = 72; //72 DPI
        this.reserved2 = 0;
        this.frameCount = 1;
        this.depth = 24;
        this.preDefined5 = -1;
    }

    public VisualSampleEntry(InputStream stream, int size) throws IOException {
        super(AtomTypes.AVC1);
        // size includes the 8-byte header the caller already read, so the buffer holds only the
        // payload, and its positions index the bytes array directly.
        byte[] bytes = new byte[size - 8];
        stream.read(bytes);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.position(buffer.position() + 6); // skip 6 reserved bytes
        index = buffer.getShort();
        preDefined1 = buffer.getShort();
        reserved1 = buffer.getShort();
        preDefined2 = buffer.getInt();
        preDefined3 = buffer.getInt();
        preDefined4 = buffer.getInt();
        width = buffer.getShort();
        height = buffer.getShort();
        horizontalResolution = readFixed16_16(buffer);
        verticalResolution = readFixed16_16(buffer);
        reserved2 = buffer.getInt();
        frameCount = buffer.getShort();
        // The name takes 32 bytes in all: a length byte, the name, then padding; a length of 10
        // reads 10 bytes and skips 21.
        byte nameLength = buffer.get();
        byte[] compressorNameBytes = new byte[nameLength];
        buffer.get(compressorNameBytes);
        // Decoded with the platform default charset.
        compressorName = new String(compressorNameBytes);
        buffer.position(buffer.position() + (31 - nameLength));
        depth = buffer.getShort();
        preDefined5 = buffer.getShort();
        ByteArrayOutputStream otherBoxes = new ByteArrayOutputStream();
        // Each pass reads one nested box header; fewer than 8 trailing bytes make getInt or get
        // throw BufferUnderflowException.
        while (buffer.remaining() > 0) {
            int boxStart = buffer.position();
            int atomSize = buffer.getInt();
            byte[] atomTypeBytes = new byte[4];
            buffer.get(atomTypeBytes);
            // A size below 8, or a payload that runs past the end of the entry, throws IOException
            // before any allocation.
            if (atomSize < 8 || atomSize - 8 > buffer.remaining()) {
                throw new IOException("Invalid nested box size: " + atomSize);
            }
            String boxType = new String(atomTypeBytes);
            byte[] bs = new byte[atomSize - 8];
            buffer.get(bs);
            // Only the first avcC is parsed; configType takes its type only while no other box has
            // been kept.
            if(boxType.equals(AtomTypes.AVC_CONFIG) && avcc == null) {
                if (configBytes == null) {
                    configType = boxType;
                }
                avcc = new AvcConfigBox(ByteBuffer.wrap(bs));
            } else if (configBytes == null && !boxType.equals(AtomTypes.AVC_CONFIG)) {
                configType = boxType;
                configBytes = bs;
            } else {
                // Later boxes are copied from the original array using boxStart, which equals
                // their offset in bytes because the buffer wraps that array from zero.
                otherBoxes.write(bytes, boxStart, atomSize);
            }
        }
        extraBoxes = otherBoxes.toByteArray();
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(this.getSize());
        file.write(this.getTypeBytes());
        for (int i = 0; i < 6; i++) {
            file.writeByte(0x00); // reserved
        }
        file.writeShort(index); // index
        file.writeShort(preDefined1); // preDefined
        file.writeShort(reserved1); // reserved
        file.writeInt(preDefined2); // preDefined
        file.writeInt(preDefined3); // preDefined
        file.writeInt(preDefined4); // preDefined
        file.writeShort(width); // width
        file.writeShort(height); // height
        // 72 DPI becomes 72 * 65536 = 0x00480000.
        writeFixed16_16(file, horizontalResolution);
        writeFixed16_16(file, verticalResolution);
        file.writeInt(reserved2); // reserved
        file.writeShort(frameCount); // frame count
        // The name is always written empty, a zero length byte followed by 31 zero bytes;
        // compressorName itself isn't emitted.
        file.write(0x00); // compressor name
        for(int i = 0; i < 31; i++) {
            file.writeByte(0x00);
        }
        file.writeShort(depth); // depth
        file.writeShort(preDefined5); // preDefined

        // Nested boxes come out as avcC first, then the kept config box, then extraBoxes, which
        // can reorder boxes relative to the parsed input.
        if (avcc != null) {
            avcc.write(file);
        }
        if(configBytes != null) {
            // configBytes holds payload only, so its 8-byte header is rebuilt from configType.
            file.writeInt(8 + configBytes.length); // box size
            file.write(configType.getBytes(StandardCharsets.UTF_8));
            file.write(configBytes); // config bytes
        }
        if (extraBoxes != null) {
            file.write(extraBoxes);
        }

    }

    @Override
    public int getSize() {
        // The base is 8 header bytes plus 78 fixed field bytes: 6 reserved, 18 for index through
        // the third predefined int, 4 size, 8 resolution, 4 reserved, 2 frame count, 32 name, and
        // 4 for depth and predefined.
        int length = 86; // visual sample entry fields
        if (avcc != null) {
            length += avcc.getSize();
        }
        if(configBytes != null) {
            length += 8 + configBytes.length;
        }
        if (extraBoxes != null) {
            length += extraBoxes.length;
        }
        return length;
    }

    public short getIndex() {
        return index;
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

    public byte[] getConfigBytes() {
        return configBytes;
    }

    public void setIndex(short index) {
        this.index = index;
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

    /**
     * A non-null value needs configType set as well, since write builds its header from
     * configType.
     */
    public void setConfigBytes(byte[] configBytes) {
        this.configBytes = configBytes;
    }

    /**
     * Setting avcc adds its size to getSize and places its bytes ahead of configBytes in write.
     */
    public void setAvcc(AvcConfigBox avcc) {
        this.avcc = avcc;
    }

    public AvcConfigBox getAvcc() {
        return avcc;
    }

    @Override
    public String toString() {
        return "AVC1{" +
                "index=" + index +
                ", preDefined1=" + preDefined1 +
                ", reserved1=" + reserved1 +
                ", preDefined2=" + preDefined2 +
                ", preDefined3=" + preDefined3 +
                ", preDefined4=" + preDefined4 +
                ", width=" + width +
                ", height=" + height +
                ", horizontalResolution=" + horizontalResolution +
                ", verticalResolution=" + verticalResolution +
                ", reserved2=" + reserved2 +
                ", frameCount=" + frameCount +
                ", compressorName='" + compressorName + '\'' +
                ", depth=" + depth +
                ", preDefined5=" + preDefined5 +
                ", configType='" + configType + '\'' +
                ", configBytes=" + Arrays.toString(configBytes) +
                ", avcc=" + avcc +
                '}';
    }
}
