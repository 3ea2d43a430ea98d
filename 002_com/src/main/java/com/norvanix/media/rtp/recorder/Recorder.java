/*
 * Contract for call recorders. start takes a name provider, both codecs and the target directory;
 * frames then arrive per direction, codecs can change mid-call, and the recording ends with stop
 * or is discarded with cancel.
 */
package com.norvanix.media.rtp.recorder;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.exception.MediaException;

import java.io.IOException;

public interface Recorder {

	void start(RecordNameProvider name, Codec incomingCodec, Codec outgoingCodec, String recordDir, String recordTemplate) throws MediaException;

	void changeCodecs(Codec incomingCodec, Codec outgoingCodec);

	void cancel() throws IOException;

	void stop() throws MediaException, IOException;

	void recordIncoming(byte[] frame, long timestamp) throws IOException;

	void recordOutgoing(byte[] frame, long timestamp) throws IOException;

	boolean isStarted();
}
