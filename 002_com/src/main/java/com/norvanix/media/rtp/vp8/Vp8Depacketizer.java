/*
 * Turns VP8 RTP packets into frames through a jitter buffer and drives RTCP feedback. addPacket
 * parses the VP8 payload descriptor to mark frame start, key or delta type, picture id and
 * temporal id on the packet, and records the resolution found in a key frame. It then inserts the
 * packet into the buffer and, based on the result and the missing sequence numbers, sends a PLI or
 * a NACK. getDepacketizer pulls the next frame. The resolution is written by parseHeader and read
 * back there for key frames.
 */
package com.norvanix.media.rtp.vp8;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.video.AudioCodecSetting;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.RtpDepacketizer;
import com.norvanix.media.frame.timing.AbstractJitterBuffer;
import com.norvanix.media.frame.timing.CodecJitterBuffer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.timing.PacketResult;
import com.norvanix.media.frame.timing.SimpleJitterBuffer;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.util.Throttle;

import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Vp8Depacketizer extends RtpDepacketizer {
	
	private static final String LOG_NAME = "_com.norvanix.media.rtp.depacketizer.VP8.RtpDepacketizerVP8";
	
	private final static Logger LOG2 = LoggerFactory.getLogger(LOG_NAME);
	
	private Logger log; //FP Logger

	/**
	 * Limits how often the missing-packet list is checked, to each time isExpired(20) reports
	 * expiry.
	 */
	Throttle nackThrottle = new Throttle();
	/**
	 * When more packets than this are missing, a PLI is sent instead of a NACK. The default is
	 * replaced by a setting in the constructor.
	 */
	private int nackThreshold = 200;
	
	private AbstractJitterBuffer frameBuffer;
	private VideoResolution resolution;

	public Vp8Depacketizer(MediaClient client) {
		super(client);
		
		this.log = client.getWCSClient().getLogger(LOG_NAME);
		
		// A setting chooses the buffer implementation.
		if (Settings.VP8_NEW_BUFFER.getValue()) {
			frameBuffer = new SimpleJitterBuffer(client);
		} else {
			frameBuffer = new CodecJitterBuffer(client, new AudioCodecSetting());
		}
		nackThreshold = Settings.VP8_BUFFER_NACK_LIST_THRESHOLD.getValue();
	}

	@Override
	public void addPacket(RtpPacket packet) {
		
		// An empty payload skips header parsing but is still inserted into the buffer.
		if (packet.getPayload().readable()) {
			parseHeader(packet);
		}
		
		PacketResult result = frameBuffer.insertPacket(packet);

		if (log.isDebugEnabled()) {
			log.debug("Insert state " + result);
		}
		// insertPacket sees the reader index left just past the descriptor. Rewinding to 0
		// afterwards restores the full payload for later readers.
		packet.getPayload().readerIndex(0);
		
		if (stream != null && stream.getRtpSession() != null) {
			// A flush result asks the sender for a new key frame with a PLI and clears the buffer.
			if (result.equals(PacketResult.flushIndicator)) {
				stream.sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
				frameBuffer.reset();
			} else if (nackThrottle.isExpired(20)) {
				nackThrottle.update();

				List<Integer> missingSequenceNumbers = frameBuffer.getMissingSequenceNumbers();
				// With a threshold of 200, 250 missing packets trigger a PLI and a reset, while 5
				// missing packets go out as one NACK listing them.
				if (missingSequenceNumbers.size() > nackThreshold) {
					if (log.isDebugEnabled()) {
						log.debug("send nack pli, nack list too big, size " + missingSequenceNumbers.size());
					}
					stream.sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
					frameBuffer.reset();
				} else if (missingSequenceNumbers.size() > 0) {
					stream.sendRTCPVideoFeedback(RtcpFeedbackType.NACK, missingSequenceNumbers);
				}
			}
		}
		
	}
	
	@Override
	public AbstractDepacketizer getDepacketizer() {
		AbstractDepacketizer depacketizer = frameBuffer.getNextFrame();
		if (depacketizer != null) {
			// For key frames, the width and height are carried in the frame's payload type and
			// clock rate fields, then stored on the stream.
			if (FrameType.videoFrameKey.equals(depacketizer.getHeader())) {
				depacketizer.setPayloadType(resolution.getWidth());
				depacketizer.setClockRate(resolution.getHeight());
				if (stream != null && stream.getRtpSession() != null) {
					stream.getRtpVideoPlayer().getPayloadTypes().storeExtraBytes(depacketizer.getPayload(true));	
					stream.setVideoResolutions(new VideoResolution(depacketizer.getPayloadType(), depacketizer.getClockRate()), null);
				}
			}
			if (depacketizer.getHeader() == null) {
				log.warn("Frame with null type " + depacketizer);
			}
		}
		
		return depacketizer;
	}
	
	/**
	 * Reads the VP8 payload descriptor drawn below, moving the reader index past it, and records
	 * what it finds on the packet. It needs at least one readable byte, which addPacket checks.
	 * The reader index is left marked at the start of the VP8 payload.
	 */
	private void parseHeader(RtpPacket packet) {
		/**
	    0                   1                   2                   3
	    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
	   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	   |X|R|N|S|R| PID | (REQUIRED)
	   +-+-+-+-+-+-+-+-+
	X: |I|L|T|K| RSV   | (OPTIONAL)
	   +-+-+-+-+-+-+-+-+
	I: |M| PictureID   | (OPTIONAL)
	   +-+-+-+-+-+-+-+-+
	L: |   TL0PICIDX   | (OPTIONAL)
	   +-+-+-+-+-+-+-+-+
	T/K:|TID|Y| KEYIDX  | (OPTIONAL)
	   +-+-+-+-+-+-+-+-+

	   
	    0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7
      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	      |Size0|H| VER |P|
	      +-+-+-+-+-+-+-+-+
	      |     Size1     |
	      +-+-+-+-+-+-+-+-+

	       */
		int extendedControlBits = 0;
		int beginningOfPartition = 0;
		int partitionIndex = -1;
		int iBit = 0;
		int lBit = 0;
		int tBit = 0;
		int kBit = 0;
		
		ChannelBuffer readableBytes = packet.getPayload();
		
		byte firstByte = readableBytes.readByte();
		
		// Flags are kept as masked values, not 0 or 1. Here the partition index is the low four
		// bits.
		extendedControlBits = (firstByte & 0x80);
		beginningOfPartition = (firstByte & 0x10);
		partitionIndex = (firstByte & 0x0F);
		
		if (extendedControlBits != 0) {
			if (log.isDebugEnabled()) {
				log.debug("extended_bits = " + extendedControlBits);
			}
			byte secondByte = readableBytes.readByte();
			iBit = secondByte & 0x80;
			lBit = secondByte & 0x40;
			tBit = secondByte & 0x20;
			kBit = secondByte & 0x10;
		}
		
		if (iBit != 0) {
			if (log.isDebugEnabled()) {
				log.debug("pictureid_present = " + iBit);
			}
			int pictureId;
			byte pictureIdBytes;
			// With the M bit set, the picture id is 15 bits over two bytes. For example, 0x81 0x23
			// gives 291. Otherwise it is the low 7 bits of one byte.
			if ((readableBytes.getByte(readableBytes.readerIndex()) & 0x80) != 0) {
				pictureId = readableBytes.readShort();
				pictureId &= 0x7FFF;
				if (log.isDebugEnabled()) {
					log.debug("picture_id short =" + pictureId);
				}
			} else {
				pictureIdBytes = readableBytes.readByte();
				pictureId = pictureIdBytes & 0x7F;
				if (log.isDebugEnabled()) {
					log.debug("picture_id byte =" + pictureId);
				}
			}
			packet.setPictureId(pictureId);
		}
		if (lBit != 0) {
			if (log.isDebugEnabled()) {
				log.debug("tl0picidx_present = " + lBit);
			}
			// TL0PICIDX is skipped and not stored.
			readableBytes.readByte();
		}
		if (tBit != 0 || kBit != 0) {
			if (log.isDebugEnabled()) {
				log.debug("tid_present = " + tBit);
				log.debug("keyidx_present = " + kBit);
			}
			// TID is the top two bits, Y the next bit and KEYIDX the low five bits. Only TID is
			// stored, and only when the T flag is set.
			short tyInt = readableBytes.readUnsignedByte();
			int tid = (tyInt >> 6) & 0x3;
			int y = (tyInt >> 5) & 0x1;
			int keyIdx = (tyInt & 0x1F);
			if (tBit != 0) {
				packet.setTemporalId(tid);
			}
		}
		// Peeks at the first VP8 payload header byte without consuming it.
		byte currentReadByte = readableBytes.getByte(readableBytes.readerIndex());
		// A frame starts only in a packet with S set and partition index 0.
		if (beginningOfPartition != 0 && (partitionIndex & 0x07) == 0) {
			packet.setFrameStart(true);
			// A clear low bit (the P bit) marks a key frame.
			if ((currentReadByte & 1) == 0) {
				
				if (log.isDebugEnabled()) {
					log.debug("Key frame " + packet.getSequenceNumber() + " " + packet.getTimestamp() + " " + packet.getSsrc());
				}
				packet.setFrameType(FrameType.videoFrameKey);
				
				// Skips the 3-byte frame tag and checks the 9d 01 2a start code, then reads 14-bit
				// little-endian width and height. For example, 0x80 0x02 gives 640 and 0xE0 0x01
				// gives 480.
				readableBytes.markReaderIndex();
				readableBytes.skipBytes(3);
				
				byte[] frameStart = new byte[3];
				readableBytes.readBytes(frameStart);
				if (frameStart[0] == (byte)0x9d && frameStart[1] == (byte)1 && frameStart[2] == 0x2a) {
					int frameWidth = (readableBytes.readByte() & 0xff | (readableBytes.readByte() & 0xff) << 8) & 0x3FFF;
					int frameHeight = (readableBytes.readByte() & 0xff |(readableBytes.readByte() & 0xff) << 8) & 0x3FFF;
						
					if (log.isDebugEnabled()) {
						log.debug("Resolution is " + frameWidth + "x" + frameHeight);
					}
					resolution = new VideoResolution(frameWidth, frameHeight);
				}
				
				// Returns to the payload start, so the key frame check consumes nothing.
				readableBytes.resetReaderIndex();
				
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Delta frame " + packet.getSequenceNumber() + " " + packet.getTimestamp() + " " + packet.getSsrc());
				}
				packet.setFrameType(FrameType.videoFrameDelta);
			}
		}

		// Replaces any earlier mark with the payload start that follows the descriptor.
		packet.getPayload().markReaderIndex();
	}
	
	public VideoResolution getResolution() {
		return resolution;
	}

}
