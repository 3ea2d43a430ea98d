/*
 * Recorder that never records. start does nothing, so init never runs and started stays false; the
 * inherited record methods skip writing, and stop just marks the recorder closed and returns. The
 * remaining hooks are empty or return their input unchanged.
 */
package com.norvanix.media.rtp.recorder;

import com.norvanix.media.codec.Codec;
import com.norvanix.sdk.client.MediaClient;

import java.io.IOException;
import java.io.RandomAccessFile;

public class PassThroughRecorder extends AbstractRecorder {

    public PassThroughRecorder(String recorderId, MediaClient client) {
        super(recorderId, RecordFormat.UNKNOWN, client);
    }

    @Override
    protected void writeHeader(RandomAccessFile file, int headerSize) throws IOException {
        // do nothing
    }

    @Override
    protected void createMixedFile() throws IOException {
        // do nothing
    }

    @Override
    protected int getSamplingRate() {
        // No audio is ever written, so no rate is reported.
        return 0;
    }

    @Override
    protected byte[] resampleIncoming(byte[] pcm) {
        return pcm;
    }

    @Override
    protected byte[] resampleOutgoing(byte[] pcm) {
        return pcm;
    }

    @Override
    public void start(RecordNameProvider recordNameProvider, Codec localCodec, Codec remoteCodec, String recordDir, String recordTemplate) {
        // do nothing
    }

    @Override
    protected void onCodecsChanged(Codec localCodec, Codec remoteCodec) {
        // do nothing
    }

    @Override
    public boolean isStarted() {
        return false;
    }
}
