/*
 * Reads 16-bit PCM WAV files as an AudioSource. The constructor parses the header sequentially,
 * assuming the fmt chunk follows WAVE and the data chunk follows a 16-byte fmt body, and leaves
 * the file pointer at the first data byte. The read methods then pull raw bytes from there;
 * readMillis sizes each read from the sample rate and averages stereo down to mono. hasMore
 * compares the pointer with the file length, and rewind seeks to offset 0.
 */
package com.norvanix.media.vod.audio;

import java.io.IOException;
import java.io.RandomAccessFile;

public class WavFile implements AudioSource {
    private final RandomAccessFile file;
    private int bitsPerSample;
    private int sampleRate;
    private int channels;
    private int riffLength;
    private long dataLength;
    private int fmtLength;
    private final String path;

    /**
     * Open WAV file for reading
     *
     * @param file wav file path
     * @throws IOException if file cannot be read or header is corrupted
     */
    public WavFile(String file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
        // A file under 36 bytes cannot hold the RIFF, WAVE and fmt fields, so it is rejected
        // before parsing.
        if (this.file.length() >= 36) {
            readHeader();
        } else throw new IOException("File length less than WAV header");
        path = file;
    }

    private void readHeader() throws IOException {
        // read RIFF
        if (file.readInt() == 0x52494646) {
            riffLength = (file.readByte() & 0xFF) |
                    ((file.readByte() & 0xFF) << 8) |
                    ((file.readByte() & 0xFF) << 16) |
                    ((file.readByte() & 0xFF) << 24);
        } else {
            throw new IOException("Missing RIFF header");
        }
        // read WAVE
        if (file.readInt() == 0x57415645) {
            file.skipBytes(4); // fmt chunk
        } else {
            throw new IOException("Missing WAVE header");
        }
        // read FMT
        fmtLength = (file.readByte() & 0xFF) |
                ((file.readByte() & 0xFF) << 8) |
                ((file.readByte() & 0xFF) << 16) |
                ((file.readByte() & 0xFF) << 24);

        final int wavetype = file.readByte() | (file.readByte() << 8);

        // Format tag 1 (PCM) is the only one accepted.
        if (wavetype != 1) {
            throw new IOException("NON PCM WAVE type " + wavetype);
        }

        channels = (file.readByte() & 0xFF) |
                ((file.readByte() & 0xFF) << 8);

        if (channels != 1 && channels != 2) {
            throw new IOException("Unsupported channels count " + channels);
        }

        sampleRate = (file.readByte() & 0xFF) | ((file.readByte() & 0xFF) << 8) |
                ((file.readByte() & 0xFF) << 16) | ((file.readByte() & 0xFF) << 24);

        file.skipBytes(6); // block size and bytes per second

        bitsPerSample = (file.readByte() & 0xFF) |
                ((file.readByte() & 0xFF) << 8);

        // Only 16-bit samples are accepted; the stereo mixing in readMillis relies on two bytes
        // per sample.
        if (bitsPerSample != 16) {
            throw new IOException("Unsupported bits per sample " + bitsPerSample);
        }
        if (file.readInt() == 0x64617461) { // data chunk
        } else {
            throw new IOException("Missing DATA header");
        }

        dataLength = (file.readByte() & 0xFF) |
                ((file.readByte() & 0xFF) << 8) |
                ((file.readByte() & 0xFF) << 16) |
                ((file.readByte() & 0xFF) << 24);
        // Size sanity check: with riffLength 36036, dataLength 36000 and a 36044-byte file, the
        // gap of 36 is within 36044 - 44 = 36000 and passes.
        if (Math.abs(riffLength - dataLength) > file.length() - 44) {
            throw new IOException("Wrong file length ");
        }
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public boolean hasMore() throws IOException {
        // True while the pointer is before end of file, so any bytes after the data chunk count as
        // well.
        return file.getFilePointer() < file.length();
    }

    @Override
    public byte[] readSample() throws IOException {
        // One sample of one channel, two bytes for 16-bit audio; a short read leaves the tail
        // zeroed.
        final byte[] sample = new byte[bitsPerSample / 8];
        if (file.read(sample) < 1) {
            return null;
        }
        return sample;
    }

    @Override
    public void readInto(byte[] buffer) throws IOException {
        // Fails only when nothing at all could be read; a partial read leaves the rest of the
        // buffer as it was.
        if (file.read(buffer) < 1) {
            throw new IOException("EOF");
        }
    }

    @Override
    public byte[] readMillis(long millis) throws IOException {
        // Size includes channel count: 20 ms at 8000 Hz and 16 bits gives 320 bytes per
        // channel, so 640 bytes for stereo.
        final byte[] samples = new byte[(int) Math.round(((double) sampleRate / 1000) * (double) millis * (double) bitsPerSample / 8 * (double) channels)];
        // A short read near end of file still returns the full-size array with zeros after the
        // last byte read; null only when nothing is read.
        if (file.read(samples) < 1) {
            return null;
        }
        if (channels == 2) {
            // The sink takes one channel, so each stereo frame is averaged into one sample.
            final byte[] mono = new byte[samples.length / 2];
            // Each stereo frame is 4 bytes, left low/high then right low/high, and yields 2 mono
            // bytes at index i/2.
            for (int i = 0; i + 3 < samples.length; i += 4) {
                // Each half is sign-extended to a short before summing, so left 1000 and right
                // -2000 average to -500.
                final int s = ((short) ((samples[i] & 0xFF) | (samples[i + 1] << 8)) + (short) ((samples[i + 2] & 0xFF) | (samples[i + 3] << 8))) / 2;
                mono[i / 2] = (byte) s;
                mono[i / 2 + 1] = (byte) (s >> 8);
            }
            return mono;
        }
        return samples;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    @Override
    public void rewind() throws IOException {
        file.seek(0);
    }

    @Override
    public String toString() {
        return "WAVFile{" +
                "bitsPerSample=" + bitsPerSample +
                ", sampleRate=" + sampleRate +
                ", channels=" + channels +
                ", riffLength=" + riffLength +
                ", dataLength=" + dataLength +
                ", fmtLength=" + fmtLength +
                '}';
    }
}
