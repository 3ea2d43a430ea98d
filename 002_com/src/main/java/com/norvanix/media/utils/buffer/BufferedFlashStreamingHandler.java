/*
 * Routes a FlashStreamingHandler's incoming audio and video packets through an AdaptiveBuffer and
 * replays them through the superclass play methods once the buffer's worker thread releases them.
 * The client and stream passed with the latest packet are kept in fields that the listener reads
 * at release time, so released data goes to whichever client and stream arrived last. Playback
 * begins only after start() and ends with stop().
 */
package com.norvanix.media.utils.buffer;

import com.norvanix.server.client.IClient;
import com.norvanix.server.client.handler.wcs4.FlashStreamingHandler;
import com.norvanix.server.rtmfp.streams.StreamDescriptor;

public class BufferedFlashStreamingHandler extends FlashStreamingHandler {

	private final MediaBuffer<byte[], byte[]> buffer;
	private IClient client;
	private StreamDescriptor stream;
	
	public BufferedFlashStreamingHandler(long bufferStartSize, long bufferMaxSize, long pollingTime, int maxBufferings) {
		this.buffer = new AdaptiveBuffer<byte[],byte[]>(bufferStartSize, bufferMaxSize, pollingTime, maxBufferings);
		buffer.setListener(new BufferListener<byte[], byte[]>() {
			
			public void onVideo(long ts, byte[] frame) {
				// The long key is narrowed back to int, matching the int timestamps the packet
				// handlers received.
				BufferedFlashStreamingHandler.super.playVideo(client, stream, (int)ts, frame);
			}
			
			public void onAudio(long ts, byte[] packet) {
				BufferedFlashStreamingHandler.super.playAudio(client, stream, (int)ts, packet);
			}
			
		});
	}
	
	
	public void onAudioPacket(IClient client, StreamDescriptor stream, final int timestamp, final byte[] packet) {
		this.client = client;
		this.stream = stream;
		buffer.putAudio(timestamp, packet);
	}

	public void onVideoPacket(IClient client, StreamDescriptor stream, final int timestamp, final byte[] videoFrame) {
		this.client = client;
		this.stream = stream;
		buffer.putVideo(timestamp, videoFrame);
	}
	
	public void stop() {
		buffer.stop();
	}
	
	public void start() {
		buffer.start();
	}	
}
