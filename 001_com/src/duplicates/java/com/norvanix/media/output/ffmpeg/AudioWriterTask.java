/*
 * Carries one AudioDataChunk as a WriterTask, taking its codec, data and timestamp from the chunk.
 * A stream name and a MediaProcessor are optional, and the processor is passed up to WriterTask.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.processing.MediaProcessor;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.codec.AudioCodec;

public class AudioWriterTask extends WriterTask {
    private final AudioDataChunk audioDataChunk;
    private String streamName;


    public AudioWriterTask(OutputTaskWriter outputTaskWriter, AudioDataChunk audioDataChunk, MediaProcessor MediaProcessor) {
        this(outputTaskWriter, audioDataChunk, null, MediaProcessor);
    }

    public AudioWriterTask(OutputTaskWriter outputTaskWriter, AudioDataChunk audioDataChunk, String streamName, MediaProcessor MediaProcessor) {
        super(outputTaskWriter, MediaProcessor);
        this.audioDataChunk = audioDataChunk;
        this.streamName = streamName;
    }

    /**
     * This form leaves both the stream name and the media processor null.
     */
    public AudioWriterTask(OutputTaskWriter outputTaskWriter, AudioDataChunk audioDataChunk) {
        this(outputTaskWriter, audioDataChunk, null);
    }

    @Override
    public AudioCodec getCodec() {
        return audioDataChunk.codec;
    }

    public String getStreamName() {
        return streamName;
    }

    public byte[] getData() {
        return audioDataChunk.getData();
    }

    /**
     * The chunk timestamp orders this task in the recorder queues, which sort by getTimeInMS.
     */
    @Override
    public long getTimeInMS() {
        return audioDataChunk.timestamp;
    }

    public AudioDataChunk getAudioDataChunk() {
        return audioDataChunk;
    }
}
