/*
 * Writes a WebM (EBML/Matroska) file directly. init opens and truncates the file and numbers the
 * tracks, and each writeVideo or writeAudio call turns one frame into a SimpleBlock through
 * writeBlock. The first block triggers writeHeader, which writes the EBML header, a segment with a
 * placeholder size, an info element with a placeholder duration, and the track entries, and
 * records the file offsets of both placeholders. Blocks collect in clusterBody, and flushCluster
 * writes them out as one complete cluster. close flushes the last cluster and overwrites the two
 * placeholders at the recorded offsets. The writing and closing methods are synchronized, so the
 * cluster buffer and the offsets are only touched under the object's lock.
 */
package com.norvanix.media.webm;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.output.ffmpeg.AbstractOutputWriter;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.utils.TimestampUnit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes VP8 video with Opus or Vorbis audio (or without audio) into a WebM file in Java.
 * Timecodes are in milliseconds. Blocks are gathered into clusters that start at video key
 * frames; the segment size and the duration are filled in when the file is closed.
 */
public class WebmFileWriter extends AbstractOutputWriter {
    private static final Logger log = LoggerFactory.getLogger(WebmFileWriter.class);

    /**
     * EBML IDs already include their length marker bits, so writeId writes them unchanged with
     * leading zero bytes dropped; for example 0x1A45DFA3 takes four bytes and 0xAE takes one.
     */
    private static final int EBML = 0x1A45DFA3;
    private static final int EBML_VERSION = 0x4286;
    private static final int EBML_READ_VERSION = 0x42F7;
    private static final int EBML_MAX_ID_LENGTH = 0x42F2;
    private static final int EBML_MAX_SIZE_LENGTH = 0x42F3;
    private static final int DOC_TYPE = 0x4282;
    private static final int DOC_TYPE_VERSION = 0x4287;
    private static final int DOC_TYPE_READ_VERSION = 0x4285;
    private static final int SEGMENT = 0x18538067;
    private static final int INFO = 0x1549A966;
    /**
     * The value 1000000 ns makes one timecode unit equal to one millisecond, which matches the
     * MILLISECONDS unit passed to the superclass.
     */
    private static final int TIMECODE_SCALE = 0x2AD7B1;
    private static final int MUXING_APP = 0x4D80;
    private static final int WRITING_APP = 0x5741;
    private static final int DURATION = 0x4489;
    private static final int TRACKS = 0x1654AE6B;
    private static final int TRACK_ENTRY = 0xAE;
    private static final int TRACK_NUMBER = 0xD7;
    private static final int TRACK_UID = 0x73C5;
    private static final int TRACK_TYPE = 0x83;
    private static final int CODEC_ID = 0x86;
    private static final int CODEC_PRIVATE = 0x63A2;
    private static final int VIDEO = 0xE0;
    private static final int PIXEL_WIDTH = 0xB0;
    private static final int PIXEL_HEIGHT = 0xBA;
    private static final int AUDIO = 0xE1;
    private static final int SAMPLING_FREQUENCY = 0xB5;
    private static final int CHANNELS = 0x9F;
    private static final int CLUSTER = 0x1F43B675;
    private static final int TIMECODE = 0xE7;
    private static final int SIMPLE_BLOCK = 0xA3;

    private static final int TRACK_TYPE_VIDEO = 1;
    private static final int TRACK_TYPE_AUDIO = 2;
    private static final String APP_NAME = "norvanix";
    /**
     * Block timecodes are signed 16-bit offsets from the cluster timecode
     */
    private static final long MAX_BLOCK_OFFSET = Short.MAX_VALUE;

    private final FileRecordConfig fileRecordConfig;
    private final Codec audioCodec;
    private VideoConfig videoConfig;
    private String filePath;

    private RandomAccessFile file;
    private boolean initialized = false;
    private boolean destroyed = false;
    private boolean headerWritten = false;
    private int videoTrack = 0;
    private int audioTrack = 0;
    /**
     * This and the next two fields are file offsets that writeHeader records and close uses to
     * overwrite the placeholders. They are valid because the header is the first thing written to
     * a freshly truncated file, so offsets within the header buffer are the same as offsets in the
     * file.
     */
    private long segmentSizePosition;
    private long segmentDataStart;
    private long durationPosition;
    /**
     * A value of -1 means no cluster has been started yet.
     */
    private long clusterTime = -1;
    /**
     * The blocks of the current cluster are buffered because the cluster's size has to be written
     * before its contents.
     */
    private final ByteArrayOutputStream clusterBody = new ByteArrayOutputStream();
    private long duration = 0;
    /**
     * This counts the payload bytes of every frame that reaches writeBlock and excludes the
     * container overhead.
     */
    private long recordSize = 0;

    public WebmFileWriter(String filePath, Codec audioCodec, VideoConfig videoConfig, FileRecordConfig fileRecordConfig) {
        super(TimestampUnit.MILLISECONDS);
        this.filePath = filePath;
        this.audioCodec = audioCodec;
        this.videoConfig = videoConfig;
        this.fileRecordConfig = fileRecordConfig;
    }

    @Override
    public FileRecordConfig getFileRecordConfig() {
        return fileRecordConfig;
    }

    @Override
    public synchronized void updateFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public synchronized void init(boolean audioOnly) throws FFInitException {
        if (audioOnly) {
            videoConfig = null;
        }
        if (!initialized) {
            log.info("Init webm writer '" + filePath + "' audio " + audioCodec + " video " + videoConfig);
            try {
                file = new RandomAccessFile(filePath, "rw");
                // Any earlier content is cut off, so file offsets start from 0 for writeHeader.
                file.setLength(0);
            } catch (IOException e) {
                throw new FFInitException(e);
            }
            int trackNumber = 1;
            if (videoConfig != null) {
                videoTrack = trackNumber++;
            }
            if (audioCodec != null) {
                audioTrack = trackNumber;
            }
            initialized = true;
        }
    }

    @Override
    public synchronized void writeAudio(AudioWriterTask task) throws WriteException {
        super.writeAudio(task);
        // Calls made before init, after close, or for a track that does not exist are ignored
        // after the superclass has seen them.
        if (!initialized || destroyed || audioTrack == 0) {
            return;
        }
        long timecode = timeHelper.convertAudioTime(task.getTimeInMS());
        // A timecode of -1 from the time helper drops the frame.
        if (timecode == -1) {
            return;
        }
        byte[] data = task.getData();
        recordSize += data.length;
        // Audio blocks are always marked as key frames and never provide data for the video
        // dimensions.
        writeBlock(audioTrack, timecode, data, true, null);
    }

    @Override
    public synchronized void writeVideo(VideoWriterTask task) throws WriteException {
        super.writeVideo(task);
        if (!initialized || destroyed || videoTrack == 0) {
            return;
        }
        AbstractDepacketizer frame = task.getFrame();
        long timecode = timeHelper.convertVideoTime(frame.getSeqNumber());
        if (timecode == -1) {
            return;
        }
        byte[] data = frame.getPayload(true);
        recordSize += data.length;
        boolean keyFrame = FrameType.videoFrameKey.equals(frame.getHeader());
        // Only a key frame passes its payload along, so that the header can read the picture size
        // from it if the first block written is this one.
        writeBlock(videoTrack, timecode, data, keyFrame, keyFrame ? data : null);
    }

    /**
     * The header is written before the first block whichever track it belongs to. Once a cluster
     * exists its body is never empty, because it starts with the TIMECODE element, so every video
     * key frame after the first cluster starts a new one. A block whose timecode is before the
     * cluster's or more than 32767 ms after it also starts a new cluster.
     */
    private void writeBlock(int track, long timecode, byte[] data, boolean keyFrame, byte[] keyFrameData) throws WriteException {
        try {
            if (!headerWritten) {
                writeHeader(keyFrameData);
            }
            // a new cluster starts at a video key frame and where the block offset would not fit
            if (clusterTime == -1 || (track == videoTrack && keyFrame && clusterBody.size() > 0)
                    || timecode - clusterTime > MAX_BLOCK_OFFSET || timecode < clusterTime) {
                flushCluster();
                clusterTime = timecode;
                writeUnsigned(clusterBody, TIMECODE, timecode);
            }
            ByteArrayOutputStream block = new ByteArrayOutputStream(data.length + 4);
            // The track number is written as a one-byte EBML integer, which works for the track
            // numbers 1 and 2 given out by init.
            block.write(0x80 | track);
            // For example, with a cluster at 1000 and a block at 1040, the offset is 40, written
            // big-endian as 0x00 0x28.
            long offset = timecode - clusterTime;
            block.write((int) (offset >> 8) & 0xFF);
            block.write((int) offset & 0xFF);
            block.write(keyFrame ? 0x80 : 0x00);
            block.write(data);
            writeElement(clusterBody, SIMPLE_BLOCK, block.toByteArray());
            // The duration is the largest block timecode seen, in milliseconds, not that timecode
            // plus the length of the last frame.
            duration = Math.max(duration, timecode);
        } catch (IOException e) {
            throw new WriteException(e);
        }
    }

    /**
     * EBML header, then a segment of unknown size with the info and the tracks
     */
    private void writeHeader(byte[] keyFrame) throws IOException {
        ByteArrayOutputStream ebml = new ByteArrayOutputStream();
        writeUnsigned(ebml, EBML_VERSION, 1);
        writeUnsigned(ebml, EBML_READ_VERSION, 1);
        writeUnsigned(ebml, EBML_MAX_ID_LENGTH, 4);
        writeUnsigned(ebml, EBML_MAX_SIZE_LENGTH, 8);
        writeString(ebml, DOC_TYPE, "webm");
        writeUnsigned(ebml, DOC_TYPE_VERSION, 2);
        writeUnsigned(ebml, DOC_TYPE_READ_VERSION, 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeElement(out, EBML, ebml.toByteArray());

        writeId(out, SEGMENT);
        segmentSizePosition = out.size();
        // unknown size, replaced on close
        out.write(new byte[]{0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        segmentDataStart = out.size();

        ByteArrayOutputStream info = new ByteArrayOutputStream();
        writeUnsigned(info, TIMECODE_SCALE, 1000000);
        writeString(info, MUXING_APP, APP_NAME);
        writeString(info, WRITING_APP, APP_NAME);
        writeId(info, DURATION);
        writeSize(info, 8);
        // The offset of the 8-byte double inside the info body; durationPosition then adds the
        // position where that body starts in the output.
        int durationOffset = info.size();
        writeDouble(info, 0);
        writeId(out, INFO);
        writeSize(out, info.size());
        durationPosition = out.size() + durationOffset;
        out.write(info.toByteArray());

        ByteArrayOutputStream tracks = new ByteArrayOutputStream();
        if (videoTrack != 0) {
            writeElement(tracks, TRACK_ENTRY, videoTrackEntry(keyFrame));
        }
        if (audioTrack != 0) {
            writeElement(tracks, TRACK_ENTRY, audioTrackEntry());
        }
        writeElement(out, TRACKS, tracks.toByteArray());

        file.write(out.toByteArray());
        headerWritten = true;
    }

    /**
     * When the configured size is missing, the picture size is read from the VP8 key frame. For
     * example, bytes 6 and 7 of 0x80 0x02 give width 0x0280 = 640; the top two bits of each pair
     * are masked off.
     */
    private byte[] videoTrackEntry(byte[] keyFrame) throws IOException {
        int width = videoConfig.getWidth();
        int height = videoConfig.getHeight();
        // VP8 key frame header: 3 byte tag, start code 9d 01 2a, 14 bit little-endian width and height
        if ((width <= 0 || height <= 0) && keyFrame != null && keyFrame.length >= 10) {
            width = ((keyFrame[7] & 0x3F) << 8) | (keyFrame[6] & 0xFF);
            height = ((keyFrame[9] & 0x3F) << 8) | (keyFrame[8] & 0xFF);
        }
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        writeUnsigned(entry, TRACK_NUMBER, videoTrack);
        writeUnsigned(entry, TRACK_UID, videoTrack);
        writeUnsigned(entry, TRACK_TYPE, TRACK_TYPE_VIDEO);
        writeString(entry, CODEC_ID, "V_VP8");
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        writeUnsigned(video, PIXEL_WIDTH, width);
        writeUnsigned(video, PIXEL_HEIGHT, height);
        writeElement(entry, VIDEO, video.toByteArray());
        return entry.toByteArray();
    }

    private byte[] audioTrackEntry() throws IOException {
        // One channel is assumed when the codec gives none. Any codec name other than opus,
        // compared without regard to case, is written as Vorbis.
        int channels = audioCodec.getChannels() != null ? audioCodec.getChannels() : 1;
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        writeUnsigned(entry, TRACK_NUMBER, audioTrack);
        writeUnsigned(entry, TRACK_UID, audioTrack);
        writeUnsigned(entry, TRACK_TYPE, TRACK_TYPE_AUDIO);
        if (audioCodec.getName().equalsIgnoreCase("opus")) {
            writeString(entry, CODEC_ID, "A_OPUS");
            writeElement(entry, CODEC_PRIVATE, opusHead(channels, audioCodec.getSampleRate()));
        } else {
            writeString(entry, CODEC_ID, "A_VORBIS");
            writeElement(entry, CODEC_PRIVATE, vorbisHeaders());
        }
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        writeId(audio, SAMPLING_FREQUENCY);
        writeSize(audio, 8);
        writeDouble(audio, audioCodec.getSampleRate());
        writeUnsigned(audio, CHANNELS, channels);
        writeElement(entry, AUDIO, audio.toByteArray());
        return entry.toByteArray();
    }

    /**
     * Opus identification header: magic, version 1, channels, no pre-skip, input rate, no gain,
     * channel mapping family 0
     */
    private static byte[] opusHead(int channels, int sampleRate) {
        ByteArrayOutputStream head = new ByteArrayOutputStream(19);
        head.writeBytes("OpusHead".getBytes(StandardCharsets.US_ASCII));
        head.write(1);
        head.write(channels);
        head.write(0);
        head.write(0);
        head.write(sampleRate & 0xFF);
        head.write((sampleRate >> 8) & 0xFF);
        head.write((sampleRate >> 16) & 0xFF);
        head.write((sampleRate >> 24) & 0xFF);
        head.write(0);
        head.write(0);
        head.write(0);
        return head.toByteArray();
    }

    /**
     * The three Vorbis headers as the encoder gives them in its extradata
     */
    private byte[] vorbisHeaders() {
        // The headers come from a separate clone that is always closed in the finally block. If
        // reading the extradata fails, CodecPrivate is left empty instead of failing the write.
        Codec codec = audioCodec.clone();
        codec.init();
        try {
            return codec.getEncoderExtradata();
        } catch (CodecException e) {
            log.error("Failed to get vorbis headers", e);
            return new byte[0];
        } finally {
            codec.close();
        }
    }

    /**
     * Nothing is written when no cluster has been started, which is the case on the first call
     * from writeBlock.
     */
    private void flushCluster() throws IOException {
        if (clusterBody.size() > 0) {
            ByteArrayOutputStream cluster = new ByteArrayOutputStream(clusterBody.size() + 12);
            writeElement(cluster, CLUSTER, clusterBody.toByteArray());
            file.write(cluster.toByteArray());
            clusterBody.reset();
        }
    }

    @Override
    public synchronized void close() {
        if (destroyed) {
            return;
        }
        // Setting destroyed first makes any later close, writeAudio or writeVideo call do nothing.
        destroyed = true;
        if (file == null) {
            return;
        }
        try {
            // If no block was ever written, no header exists and the file is closed empty.
            if (headerWritten) {
                flushCluster();
                long segmentSize = file.length() - segmentDataStart;
                file.seek(segmentSizePosition);
                // The 0x01 marker followed by seven big-endian bytes gives the same 8-byte size
                // format as the placeholder, so nothing after it moves.
                file.writeByte(0x01);
                for (int shift = 48; shift >= 0; shift -= 8) {
                    file.writeByte((int) (segmentSize >> shift) & 0xFF);
                }
                file.seek(durationPosition);
                // RandomAccessFile.writeDouble writes the same 8 big-endian IEEE 754 bytes as
                // writeDouble, replacing the 0 placeholder.
                file.writeDouble(duration);
            }
            file.close();
        } catch (IOException e) {
            // IO errors during close are logged and not thrown to the caller.
            log.error("Failed to close writer " + filePath, e);
        }
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public Long getDuration() {
        return duration;
    }

    @Override
    public Long getRecordSize() {
        return recordSize;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    private static void writeId(ByteArrayOutputStream out, int id) {
        if ((id & 0xFF000000) != 0) {
            out.write(id >>> 24);
        }
        if ((id & 0xFFFF0000) != 0) {
            out.write((id >> 16) & 0xFF);
        }
        if ((id & 0xFFFFFF00) != 0) {
            out.write((id >> 8) & 0xFF);
        }
        out.write(id & 0xFF);
    }

    /**
     * Element size as a variable length integer of the fewest bytes; all ones is reserved
     */
    private static void writeSize(ByteArrayOutputStream out, long size) {
        int length = 1;
        while (length < 8 && size >= (1L << (7 * length)) - 1) {
            length++;
        }
        long value = size | (1L << (7 * length));
        for (int i = length - 1; i >= 0; i--) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }

    private static void writeElement(ByteArrayOutputStream out, int id, byte[] data) {
        writeId(out, id);
        writeSize(out, data.length);
        out.writeBytes(data);
    }

    /**
     * The value is written in the fewest big-endian bytes, with at least one byte; 0 becomes a
     * single 0x00. For example, 1000000 = 0x0F4240 takes three bytes with size byte 0x83.
     */
    private static void writeUnsigned(ByteArrayOutputStream out, int id, long value) {
        int length = 1;
        while (length < 8 && (value >>> (8 * length)) != 0) {
            length++;
        }
        writeId(out, id);
        writeSize(out, length);
        for (int i = length - 1; i >= 0; i--) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }

    private static void writeString(ByteArrayOutputStream out, int id, String value) {
        writeElement(out, id, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * This always writes 8 bytes of the IEEE 754 bit pattern, big-endian, with no ID or size;
     * callers write those first.
     */
    private static void writeDouble(ByteArrayOutputStream out, double value) {
        long bits = Double.doubleToLongBits(value);
        for (int i = 7; i >= 0; i--) {
            out.write((int) (bits >> (8 * i)) & 0xFF);
        }
    }
}
