/*
 * Decodes audio chunks into raw bytes using one codec instance cloned from the first chunk that is
 * not a lost-packet marker. decode creates that codec lazily through initCodec, then picks a path:
 * G729 packets are split into fixed-size pieces, lost-packet markers get special handling, and
 * everything else is decoded whole. Each decoding path goes through decodeFrame, which appends
 * codec output to the shared output buffer, and decode then copies those bytes out. close releases
 * the codec and clears initialized, after which initCodec builds nothing.
 */
package com.norvanix.media.decoder;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.sdk.client.MediaClient;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioPacketDecoder {

	private static final String LOGGER_NAME = "AudioPacketStreamDecoder";
	private Logger log;
	private static final int FRAME_SIZE = 10;

	private Codec codec;

	private ByteBuffer output;
	/**
	 * Cleared by close; initCodec only builds a codec while this is true.
	 */
	private boolean initialized = true;

	public AudioPacketDecoder() {
		this.log = LoggerFactory.getLogger(LOGGER_NAME);
	}

	public AudioPacketDecoder(MediaClient client) {
		this.log = client.getWCSClient().getLogger(LOGGER_NAME);
	}

	/**
	 * Returns the decoded bytes, or an empty array for a lost packet under a non-opus codec. It
	 * returns null when no codec exists yet or nothing was decoded, so a lost-packet chunk
	 * arriving before any real chunk yields null.
	 */
	public synchronized byte[] decode(AudioDataChunk chunk) {
		Codec codec = chunk.codec;
		byte[] data = chunk.getBytes();
		long timestamp = chunk.timecode;
		if (this.codec == null && !codec.getName().equals("lost-packet")) {
			initCodec(codec);
		}
		if (this.codec == null) {
			log.warn("Failed to init audio decoder!");
			return null;
		}

		// Reset first so the position afterwards counts only this call's bytes.
		output.clear();

		if (log.isDebugEnabled()) log.debug("Decoding audio data length " + data.length + " ts " + timestamp);
		switch (codec.getName()) {
			case "G729" :
				decodeG729Packet(data, timestamp);
				break;
			case "lost-packet" :
				// Only an opus codec is handed the loss, as an empty input; with any other codec
				// the chunk yields an empty array and the buffer is untouched.
				if (this.codec.getName().equals("opus")) {
					data = new byte[0];
					decodeFrame(data, timestamp);
				} else {
					return new byte[0];
				}
				break;
			default:
				decodeFrame(data, timestamp);
		}

		if (output.position() > 0) {
			byte[] buffer = new byte[output.position()];
			// clear rewinds to 0 so get reads back exactly the bytes just written, e.g. 320
			// written bytes give a 320-byte array.
			output.clear();
			output.get(buffer);
			if (log.isDebugEnabled()) log.debug("Decoded audio samples " + (buffer.length / 2));

			return buffer;
		}
		return null;
	}

	/**
	 * Splits by exact length: 2 bytes decode as one piece, and 12 as a 10-byte frame then its
	 * 2-byte tail. 20, 30 or 40 bytes decode as two to four 10-byte frames in order, and any other
	 * length decodes nothing, so decode returns null.
	 */
	private void decodeG729Packet(byte[] data, long timestamp) {
		if (data.length == 2) {
			//silence decode
			decodeFrame(data, timestamp);
		} else if (data.length == (FRAME_SIZE + 2)) {
			byte[] frame = new byte[FRAME_SIZE];
			System.arraycopy(data, 0, frame, 0, FRAME_SIZE);
			byte[] silence = new byte[2];
			System.arraycopy(data, FRAME_SIZE, silence, 0, 2);

			decodeFrame(frame, timestamp);
			decodeFrame(silence, timestamp);
		} else if (data.length == 2 * FRAME_SIZE) {
			byte[] frame1 = new byte[FRAME_SIZE];
			System.arraycopy(data, 0, frame1, 0, FRAME_SIZE);
			byte[] frame2 = new byte[FRAME_SIZE];
			System.arraycopy(data, FRAME_SIZE, frame2, 0, FRAME_SIZE);

			decodeFrame(frame1, timestamp);
			decodeFrame(frame2, timestamp);
		} else if (data.length == 3 * FRAME_SIZE) {
			byte[] frame1 = new byte[FRAME_SIZE];
			System.arraycopy(data, 0, frame1, 0, FRAME_SIZE);
			byte[] frame2 = new byte[FRAME_SIZE];
			System.arraycopy(data, FRAME_SIZE, frame2, 0, FRAME_SIZE);
			byte[] frame3 = new byte[FRAME_SIZE];
			System.arraycopy(data, 2 * FRAME_SIZE, frame3, 0, FRAME_SIZE);

			decodeFrame(frame1, timestamp);
			decodeFrame(frame2, timestamp);
			decodeFrame(frame3, timestamp);
		} else if (data.length == 4 * FRAME_SIZE) {
			byte[] frame1 = new byte[FRAME_SIZE];
			System.arraycopy(data, 0, frame1, 0, FRAME_SIZE);
			byte[] frame2 = new byte[FRAME_SIZE];
			System.arraycopy(data, FRAME_SIZE, frame2, 0, FRAME_SIZE);
			byte[] frame3 = new byte[FRAME_SIZE];
			System.arraycopy(data, 2 * FRAME_SIZE, frame3, 0, FRAME_SIZE);
			byte[] frame4 = new byte[FRAME_SIZE];
			System.arraycopy(data, 3 * FRAME_SIZE, frame4, 0, FRAME_SIZE);

			decodeFrame(frame1, timestamp);
			decodeFrame(frame2, timestamp);
			decodeFrame(frame3, timestamp);
			decodeFrame(frame4, timestamp);
		}
	}

	/**
	 * Codec failures are logged and dropped, so output already written for earlier frames of the
	 * same packet stays in the buffer.
	 */
	private void decodeFrame(byte[] data, long timestamp) {
		try {
			byte[] buffer = codec.decode(data);
			if (buffer != null && buffer.length > 0) {
				if (log.isDebugEnabled()) log.debug("Decoded length in samples " + (buffer.length / 2));
				output.put(buffer);
			}
		} catch (CodecException e) {
			log.warn("Failed to decode audio");
		}
	}

	private synchronized void initCodec(Codec codec) {
		if (this.codec == null && initialized) {
			if (codec == null) {
				log.error("Failed to init audio decoder, codec null!");
				return;
			}
			// Cloning gives this decoder its own instance, which close later closes. The buffer
			// holds sampleRate * 2 bytes, e.g. 16000 for an 8000 Hz codec, and is reused by every
			// decode call.
			this.codec = codec.clone();
			this.codec.init();
			this.output = ByteBuffer.allocate((codec.getSampleRate() * 2));
		}
	}

	public synchronized void close() {
		if (initialized) {
			if (codec != null) {
				codec.close();
			}
			initialized = false;
		}
	}

	public Codec getCodec() {
		return codec;
	}

}
