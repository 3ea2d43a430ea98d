/*
 * Drives CodecJitterBuffer through JUnit scenarios built from five-packet frames. createPackets
 * gives each group consecutive sequence numbers and one timestamp, with a marker on the last
 * packet unless the group is probing. Each test inserts groups in order, sometimes withholding,
 * emptying or unmarking packets, then checks that getNextFrame returns frames. Each group starts
 * at seqNum + 1 and seqNum grows by 5, so the first group holds 2 to 6, the second 7 to 11 and the
 * third 12 to 16; this fixes which packet each test drops.
 */
package com.norvanix.media.packetizer.test;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.frame.timing.CodecJitterBuffer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.test.mock.MockMediaClient;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * Jitter buffer test.
 */
public class JitterBufferTest {
	
    private static org.slf4j.Logger log;
    
	/**
	 * Initialize logger
	 */
	static {
    	org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getRootLogger();
    	rootLogger.setLevel(Level.DEBUG);
    	rootLogger.addAppender(new ConsoleAppender(new PatternLayout("%-6r [%p] %c - %m%n")));
    	log = LoggerFactory.getLogger("MockClient");
	}
	
	/**
	 * Test behavior in ordinary condition
	 */
	@Test
	public void testOrdinaryFrames() {
        VideoCodec codec = new VideoCodec();
        log.info("Codec " + codec);
		CodecJitterBuffer jitterBuffer = new CodecJitterBuffer(createClient("ordinary"), codec);
        long ts = 3000;
        int seqNum = 1;
        // Only the first group is a key frame; each frame must be available right after its five
        // packets.
        for (int i = 0; i < 5; i++) {
        	RtpPacket[] packets;
        	if (i == 0) {
        		packets = createPackets(seqNum, ts, true);
        	} else {
        		packets = createPackets(seqNum, ts, false);
        	}
        	for (RtpPacket rtpPacket : packets) {
				jitterBuffer.insertPacket(rtpPacket);
			}
    		Assert.assertNotNull(jitterBuffer.getNextFrame());
        	seqNum += 5;
        	ts += 3000l;
        }
        log.info("Ordinary test passed");
	}
	
	/**
	 * Test behavior if one of packets was lost
	 */
	@Test
	public void testLossAndRetransmit() {
		CodecJitterBuffer jitterBuffer = new CodecJitterBuffer(createClient("retransmit"), new VideoCodec());
        long ts = 3000;
        int seqNum = 1;
        RtpPacket lostPacket = null;
        for (int i = 0; i < 5; i++) {
        	RtpPacket[] packets;
        	if (i == 0) {
        		packets = createPackets(seqNum, ts, true);
        	} else {
        		packets = createPackets(seqNum, ts, false);
        	}
        	for (RtpPacket rtpPacket : packets) {
        		// Seq 5 is the fourth packet of the first frame, so that frame stays incomplete
        		// while the next four arrive. Once it is inserted late, all five frames must come
        		// out.
        		if (rtpPacket.getSequenceNumber() == 5) {
        			lostPacket = rtpPacket;
        		} else {
        			jitterBuffer.insertPacket(rtpPacket);
        		}
			}
        	seqNum += 5;
        	ts += 3000l;
        }
        jitterBuffer.insertPacket(lostPacket);
        for (int i = 0; i < 5; i++) {
    		Assert.assertNotNull(jitterBuffer.getNextFrame());
        }
        log.info("Loss and retransmit test passed");
	}
	
	/**
	 * Test behavior if first packet(with isFrameStart = true) in frame was lost
	 */
	@Test
	public void testLostFrameStart() {
		CodecJitterBuffer jitterBuffer = new CodecJitterBuffer(createClient("lost_frame_start"), new VideoCodec());
		long ts = 3000;
		int seqNum = 1;
		RtpPacket lostPacket = null;
		for (int i = 0; i < 5; i++) {
			RtpPacket[] packets;
			if (i == 0) {
				packets = createPackets(seqNum, ts, true);
			} else {
				packets = createPackets(seqNum, ts, false);
			}
			for (RtpPacket rtpPacket : packets) {
				// Seq 7 opens the second frame. The first frame is taken at once, so after the
				// late packet only the four remaining frames are expected.
				if (rtpPacket.getSequenceNumber() == 7) {
					lostPacket = rtpPacket;
				} else {
					jitterBuffer.insertPacket(rtpPacket);
				}
			}
			if (i == 0) {
				jitterBuffer.getNextFrame();
			}
			seqNum += 5;
			ts += 3000l;
		}
		jitterBuffer.insertPacket(lostPacket);
		for (int i = 0; i < 4; i++) {
			Assert.assertNotNull(jitterBuffer.getNextFrame());
		}
		log.info("Lost frame start test passed");
	}
	
	/**
	 * Test behavior if packet with isMarker = true was lost
	 */
	@Test
	public void testLostFrameEnd() {
		CodecJitterBuffer jitterBuffer = new CodecJitterBuffer(createClient("lost_frame_end"), new VideoCodec());
		long ts = 3000;
		int seqNum = 1;
		RtpPacket lostPacket = null;
		for (int i = 0; i < 5; i++) {
			RtpPacket[] packets;
			if (i == 0) {
				packets = createPackets(seqNum, ts, true);
			} else {
				packets = createPackets(seqNum, ts, false);
			}
			for (RtpPacket rtpPacket : packets) {
				// Seq 6 is the marker packet of the first frame, so that frame has no known end
				// until it is inserted late.
				if (rtpPacket.getSequenceNumber() == 6) {
					lostPacket = rtpPacket;
				} else {
					jitterBuffer.insertPacket(rtpPacket);
				}
			}
			seqNum += 5;
			ts += 3000l;
		}
		jitterBuffer.insertPacket(lostPacket);
		for (int i = 0; i < 5; i++) {
			Assert.assertNotNull(jitterBuffer.getNextFrame());
		}
		log.info("Lost frame end test passed");
	}
	
	/**
	 * Test behavior if a frame has no packet with isMarker = true
	 */
	@Test
	public void testNoMarker() {
		CodecJitterBuffer jitterBuffer = new CodecJitterBuffer(createClient("no_marker"), new VideoCodec());
		long ts = 3000;
		int seqNum = 1;
		for (int i = 0; i < 3; i++) {
			RtpPacket[] packets;
			if (i == 0) {
				packets = createPackets(seqNum, ts, true);
			} else {
				packets = createPackets(seqNum, ts, false);
			}
			// The second frame, 7 to 11, has no marker at all.
			if (i == 1) {
				for (RtpPacket packet : packets) {
					packet.setMarker(false);
				}
			}
			int j = 0;
			for (RtpPacket rtpPacket : packets) {
				jitterBuffer.insertPacket(rtpPacket);
				// A frame must be ready as soon as the first packet of the third frame arrives
				// with a newer timestamp. The unchecked getNextFrame at the end of each round
				// drains whatever is ready.
				if (i == 2 && j == 0) {
					Assert.assertNotNull(jitterBuffer.getNextFrame());
				}
				j++;
			}
			seqNum += 5;
			ts += 3000l;
			jitterBuffer.getNextFrame();
		}
		log.info("Lost frame end test passed");
	}

	/**
	 * Test behavior if packets with probing size arrive before frame
	 */
	@Test
	public void testH264ProbingBeforeFrame() {
		CodecJitterBuffer jitterBuffer = new CodecJitterBuffer(createClient("h264ProbingBeforeFrame"),
				new VideoCodec());
		long ts = 3000;
		int seqNum = 1;
		for (int i = 0; i < 4; i++) {
			RtpPacket[] packets;
			if (i == 0) {
				packets = createPackets(seqNum, ts, true);
			} else {
				packets = createPackets(seqNum, ts, false);
			}
			int j = 0;
			for (RtpPacket rtpPacket : packets) {
				// The first three packets of the third group, 12 to 14, get empty payloads and
				// lose the key flag, so real data follows zero-size packets; three frames are
				// still expected from four groups.
				if (i == 2 && j < 3) {
					rtpPacket.setPayload(new byte[0]);
					rtpPacket.setKeyFrame(false);
				}
				j++;
				jitterBuffer.insertPacket(rtpPacket);
			}
			seqNum += 5;
			ts += 3000l;
		}
		for (int i = 0; i < 3; i++) {
			Assert.assertNotNull(jitterBuffer.getNextFrame());
		}
	}

	/**
	 * Test behavior if packets with probing size arrive after frame
	 */
	@Test
	public void testH264ProbingAfterFrame() {
		CodecJitterBuffer jitterBuffer = new CodecJitterBuffer(createClient("h264ProbingAfterFrame"),
				new VideoCodec());
		long ts = 3000;
		int seqNum = 1;
		for (int i = 0; i < 4; i++) {
			RtpPacket[] packets;
			if (i == 0) {
				packets = createPackets(seqNum, ts, true);
			} else if (i == 2) {
				// Stepping back puts the probing group (12 to 16, empty, unmarked) at timestamp
				// 6000, the same as the second frame, which was already taken. The += 3000 below
				// brings ts back to 9000 for the last group, the only frame expected at the end.
				ts -= 3000l;
				packets = createPackets(seqNum, ts, false, true);
			} else {
				packets = createPackets(seqNum, ts, false);
			}
			for (RtpPacket rtpPacket : packets) {
				jitterBuffer.insertPacket(rtpPacket);
			}
			seqNum += 5;
			ts += 3000l;
			if (i < 2) {
				Assert.assertNotNull(jitterBuffer.getNextFrame());
			}
		}
		for (int i = 0; i < 1; i++) {
			Assert.assertNotNull(jitterBuffer.getNextFrame());
		}
	}

	/**
	 * Test behavior if packets with probing size are a frame
	 */
	@Test
	public void testH264ProbingAsFrame() {
		CodecJitterBuffer jitterBuffer = new CodecJitterBuffer(createClient("h264ProbingAsFrame"),
				new VideoCodec());
		long ts = 3000;
		int seqNum = 1;
		for (int i = 0; i < 3; i++) {
			RtpPacket[] packets;
			if (i == 0) {
				packets = createPackets(seqNum, ts, true);
			} else if (i == 1) {
				// The second group is only empty, unmarked packets at timestamp 6000; the first
				// packet of the third group, at 9000, must release a frame.
				packets = createPackets(seqNum, ts, false, true);
			} else {
				packets = createPackets(seqNum, ts, false);
			}
			int j = 0;
			for (RtpPacket rtpPacket : packets) {
				jitterBuffer.insertPacket(rtpPacket);
				if (i == 2 && j == 0) {
					Assert.assertNotNull(jitterBuffer.getNextFrame());
				}
				j++;
			}
			seqNum += 5;
			ts += 3000l;
			jitterBuffer.getNextFrame();
		}
	}

	/**
	 * Test behavior if timestamp jumps forward after a probing packet
	 */
	@Test
	public void testH264TimestampJump() {
		CodecJitterBuffer jitterBuffer = new CodecJitterBuffer(createClient("h264TSJumpForward"),
				new VideoCodec());
		long ts = 1;
		int seqNum = 1;
		RtpPacket[] packets;
		// A single probing packet, seq 2 at timestamp 1, is inserted and drained before a key
		// frame whose timestamp is larger by 2988345861. There are no assertions, so the test only
		// checks that no exception is thrown.
		packets = createPackets(seqNum, ts, false, true);
		jitterBuffer.insertPacket(packets[0]);
		seqNum++;
		jitterBuffer.getNextFrame();
		for (int i = 0; i < 3; i++) {
			if (i == 0) {
				ts += 2988345861l;
				packets = createPackets(seqNum, ts, true);
			} else {
				packets = createPackets(seqNum, ts, false);
			}
			for (RtpPacket rtpPacket : packets) {
				jitterBuffer.insertPacket(rtpPacket);
			}
			seqNum += 5;
			ts += 3000l;
			jitterBuffer.getNextFrame();
		}
	}

	/**
	 * Create packets for unit test
	 * 
	 * @param seqNumber initial sequence number
	 * @param verify timestamp of the packets
	 * @param key is substantial packet is key frame
	 * @return packets
	 */
	private RtpPacket[] createPackets(int seqNumber, long verify, boolean key) {
		return createPackets(seqNumber, verify, key, false);
	}

	/**
	 * Sequence numbers are pre-incremented, so a group starts at seqNumber + 1. Probing groups
	 * have zero-length payloads and no marker; the others carry 100 bytes, with the marker on the
	 * fifth packet.
	 */
	private RtpPacket[] createPackets(int seqNumber, long verify, boolean key, boolean probing) {
		RtpPacket[] packets = new RtpPacket[5];
		for (int i = 0; i < 5; i++) {
			RtpPacket packet = new RtpPacket();
			packet.setSequenceNumber(++seqNumber);
			byte[] payload;
			if (probing) {
				payload = new byte[0];
			} else {
				payload = new byte[100];
			}
			packet.setPayload(payload);
			if (i == 4 && !probing) {
				packet.setMarker(true);
			} else {
				packet.setMarker(false);
			}
			if (key) {
				// Moves the writer index back to 0 and writes the single byte value 5, leaving the
				// writer index at 1.
				ChannelBuffer buffer = packet.getBuffer();
				buffer.writerIndex(0);
				buffer.writeByte(5);
				packet.setFrameType(FrameType.videoFrameKey);
			} else {
				packet.setFrameType(FrameType.videoFrameDelta);
			}
			packet.setTimestamp(verify);
			packets[i] = packet;
		}
		return packets;
	}

	/**
	 * Create mock client
	 * 
	 * @param name client name
	 * @return client
	 */
	private MockMediaClient createClient(String name) {
		return new MockMediaClient(name);
	}
	
}
