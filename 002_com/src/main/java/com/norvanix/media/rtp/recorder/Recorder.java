package com.norvanix.media.rtp.recorder;

import com.norvanix.media.codec.Codec2;
import com.norvanix.media.exception.MediaException;

import java.io.IOException;

/**
 * Records incoming and outgoing audio into separate files and mixes them on stop.
 */
public interface Recorder {

	void start(RecordNameProvider name, Codec2 incomingCodec, Codec2 outgoingCodec, String recordDir, String recordTemplate) throws MediaException;

	void changeCodecs(Codec2 incomingCodec, Codec2 outgoingCodec);

	void cancel() throws IOException;

	void stop() throws MediaException, IOException;

	void recordIncoming(byte[] frame, long timestamp) throws IOException;

	void recordOutgoing(byte[] frame, long timestamp) throws IOException;

	boolean isStarted();
}
