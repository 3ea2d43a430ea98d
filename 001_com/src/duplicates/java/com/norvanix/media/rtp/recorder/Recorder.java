package com.norvanix.media.rtp.recorder;

import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.rtp.recorder.errors.RecorderException;

import java.io.IOException;

/**
 * 
 * Media stream recorder
 * 
 *
 */
public interface Recorder {

    /**
     * Record start operation
     *
     * @param nameProvider used to generate record file names
     * @param localCodec - outgoing audio codec
     * @param remoteCodec - incoming audio codec
     * @param recordDir - record to this directory
     * @param fileNameTemplate - use this template to generate file name. Null or empty means default
     * @throws RecorderException 
     */
    void start(RecordFileNameProvider nameProvider, AudioCodec localCodec, AudioCodec remoteCodec, String recordDir, String fileNameTemplate) throws RecorderException;

    /**
     * Set codecs. Streams are resampled to the recording sampling rate
     * @param localCodec
     * @param remoteCodec
     */
    void setCodecs(AudioCodec localCodec, AudioCodec remoteCodec);

    /**
     * Stops recording and deletes the incoming and outgoing files without mixing or notifying.
     */
    void cancel() throws IOException;
	
	/**
	 * Stop operation
	 * @throws RecorderException
	 * @throws IOException 
	 */
	void stop() throws RecorderException, IOException;

	/**
	 * incoming packet to record
	 * @param rawData packet which will be written to file
     * @param timestamp
	 * @throws IOException in case of i/o error
	 */
	void recordIncoming(byte[] rawData, long timestamp) throws IOException;

	/**
	 * outgoing packet to record
	 * @param rawData packet which will be written to file
     * @param timestamp
	 * @throws IOException in case of i/o error
	 */
	void recordOutgoing(byte[] rawData, long timestamp) throws IOException;

	/**
	 * False until start has opened the output files; packets recorded before that are dropped.
	 */
	boolean isInitialized();
}
