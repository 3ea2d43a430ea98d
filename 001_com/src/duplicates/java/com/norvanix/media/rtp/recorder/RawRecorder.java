package com.norvanix.media.rtp.recorder;

import com.norvanix.media.codec.AudioCodec;
import com.norvanix.sdk.client.MediaClient;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Recorder that keeps no files: start does nothing and isInitialized always returns false, so
 * AbstractRecorder drops every recorded packet.
 */
public class RawRecorder extends AbstractRecorder {

    public RawRecorder(String callId, MediaClient mediaClient) {
        super(callId, OutputFileType.UNKNOWN, mediaClient);
    }

    @Override
    protected void writeHeader(RandomAccessFile output, int fileSize) throws IOException {
        // there is no header for raw audio
    }

    @Override
    protected void openMixedFile() throws IOException {
        // there is no mixing for raw audio
    }

    /**
     * Zero is what a record report carries as sampling rate for this recorder.
     */
    @Override
    protected int getSamplingRate() {
        // there is no sampling rate for raw audio
        return 0;
    }

    @Override
    protected byte[] transcodeIncoming(byte[] data) {
        // there is no transcoding
        return data;
    }

    @Override
    protected byte[] transcodeOutgoing(byte[] data) {
        // there is no transcoding
        return data;
    }

    @Override
    protected void changeCodecs(AudioCodec localCodec, AudioCodec remoteCodec) {
        // there is nothing to set up
    }

    @Override
    public void start(RecordFileNameProvider nameProvider, AudioCodec localCodec, AudioCodec remoteCodec, String recordDir, String fileNameTemplate) {
        // there is nothing to set up
    }

    @Override
    public boolean isInitialized() {
        // Always false, because init is never called; recordIncoming and recordOutgoing therefore
        // return before writing.
        return false;
    }

}
