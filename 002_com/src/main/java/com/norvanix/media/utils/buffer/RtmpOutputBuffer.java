/*
 * Buffers outgoing audio packets and H.264 access units for an RTMP connection in an
 * AdaptiveBuffer sized from settings. Each item the buffer releases is handed back to the
 * connection's play methods on the buffer's worker thread. Audio is keyed by its given timestamp
 * and video by the frame's sequence number. Release begins after start(), and stop() ends the
 * polling loop.
 */
package com.norvanix.media.utils.buffer;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.remote.rtmp.RtmpConnection;

/**
 * Output buffer for RMTP connections
 *
 */
public class RtmpOutputBuffer {

	private final MediaBuffer<Packet, H264AccessUnit> buffer;
	private RtmpConnection connection;


	public RtmpOutputBuffer(RtmpConnection connection) {
		this.connection = connection;

		// Sizes and the polling period are in milliseconds; a negative bufferings limit allows
		// unlimited rebuffering.
		buffer = new AdaptiveBuffer<RtmpOutputBuffer.Packet, H264AccessUnit>(Settings.RTMP_OUT_BUFFER_START_SIZE.getValue().longValue(),
				Settings.RTMP_OUT_BUFFER_INITIAL_SIZE.getValue().longValue(),
				Settings.RTMP_OUT_BUFFER_POLLING_TIME.getValue().longValue(),
				Settings.RTMP_OUT_BUFFER_MAX_BUFFERINGS_ALLOWED.getValue().intValue());

		buffer.setListener(new BufferListener<Packet, H264AccessUnit>(){

			public void onVideo(long ts, H264AccessUnit frame) {
				connection.onPlayVideo(frame);
			}

			public void onAudio(long ts, Packet packet) {
				// Audio is played with its buffer key, which can exceed the original timestamp by
				// a few ms if equal timestamps were bumped to stay unique.
				connection.onPlayAudio(packet.codec, packet.data, ts);
			}
		});

	}

	public void addPacket(Codec type, byte[] packet, long timestamp) {
		buffer.putAudio(timestamp, new Packet(type, packet));
	}

	public void addFrame(H264AccessUnit frame) {
		// A frame's sequence number holds its sync time in ms, the scale audio is keyed by.
		buffer.putVideo(frame.getSeqNumber(), frame);
	}

	public void stop() {
		buffer.stop();
	}

	/**
	 * Pairs the codec with its payload so that one audio queue entry carries both.
	 */
	private class Packet {
		public byte[] data;
		public Codec codec;
		public Packet(Codec codec, byte[] data) {
			super();
			this.codec=codec;
			this.data=data;
		}

	}


	public void start() {
		buffer.start();
	}
}
