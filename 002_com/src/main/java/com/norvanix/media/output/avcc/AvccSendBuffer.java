/*
 * Batches outgoing messages in one fixed-size buffer and returns a batch once it is full by frame
 * count or by space.
 */
package com.norvanix.media.output.avcc;

import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregates several frames into one buffer to send them together.
 */
public class AvccSendBuffer {

	private final static String LOGGER_NAME = "AvccSendBuffer";
	private final Logger mainLog = LoggerFactory.getLogger(LOGGER_NAME);
	private final Logger log;

	private final Object lock = new Object();
	private int bufferSize = Settings.AVCC_BUFFER_WAIT_FRAMES_COUNT.getValue();

	private ByteBuffer framesBuf = ByteBuffer.allocate(Settings.AVCC_SEND_BUFFER_SIZE.getValue());
	private int bufferedFramesCount = 0;

	public AvccSendBuffer(WCSClient mediaClient) {
		log = mediaClient.getWCSClient().getLogger(LOGGER_NAME);
	}

	public byte[] insert(byte[] frameData) {
		synchronized (lock) {
			byte[] fbs = null;
			// A full batch is returned on the insert after it fills, and the new frame starts the
			// next batch: with a limit of 3, the fourth insert returns frames one to three and
			// keeps the fourth.
			if (bufferedFramesCount >= bufferSize) {
				fbs = flush();
			} else {
				if (framesBuf.remaining() < frameData.length) {
					fbs = flush();
				}
			}
			// A frame larger than the whole buffer is logged and dropped.
			if (framesBuf.capacity() < frameData.length) {
				mainLog.error("Failed to buffer frame");
			} else {
				putFrame(frameData);
			}

			return fbs;
		}

	}

	private void putFrame(byte[] frameData) {
		framesBuf.put(frameData);
		bufferedFramesCount++;
	}

	private byte[] flush() {
		byte[] fbs = new byte[framesBuf.position()];
		framesBuf.position(0);
		if (fbs.length > 0) {
			framesBuf.get(fbs);
		}
		framesBuf.clear();
		bufferedFramesCount = 0;

		return fbs;
	}
}
