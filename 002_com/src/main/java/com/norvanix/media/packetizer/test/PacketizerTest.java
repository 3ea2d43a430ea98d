/*
 * Drives CodecJitterBuffer with synthetic five-packet frames to check that frames come out in
 * ordinary flow, after a withheld packet is supplied late, when markers are missing, and when
 * empty probing packets sit before, after or in place of a frame. Each test builds packets with
 * createFrames, moving the sequence base by 5 and the timestamp by 3000 per frame, and asserts
 * that getNextFrame returns non-null at chosen points. The static block sends log4j output to the
 * console at DEBUG level.
 */
package com.norvanix.media.packetizer.test;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.video.AudioCodecSetting;
import com.norvanix.media.frame.timing.CodecJitterBuffer;
import com.norvanix.media.frame.timing.DecodingState;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.test.mock.MockMediaClient;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class PacketizerTest {
    
    /**
     * Used only by testTimestampLogging; set in the static block.
     */
    private static org.slf4j.Logger log;
    
    static {
        org.apache.log4j.Logger rootLogger = Logger.getRootLogger();
        rootLogger.setLevel(Level.DEBUG);
        // Pattern fields: elapsed milliseconds padded to six characters, level, logger name,
        // message, newline.
        rootLogger.addAppender(new ConsoleAppender(
                   new PatternLayout("%-6r [%p] %c - %m%n")
              ));
        log = LoggerFactory.getLogger("MockClient");
    }
    
    @Test
    public void testOrdinary() {
        final CodecJitterBuffer jb = new CodecJitterBuffer(createClient("ordinary"), new AudioCodecSetting());
        int seqNumber = 1;
        long timeStamp = 3000L;
        // Five frames: packets 2–6 at 3000, 7–11 at 6000, and so on up to 22–26 at 15000, the
        // first a key frame; each must be retrievable right after its packets go in.
        for (int i = 0; i < 5; i++) {
            RtpPacket[] frames = null;
            if (i == 0) {
                frames = createFrames(seqNumber, timeStamp, true);
            } else {
                frames = createFrames(seqNumber, timeStamp, false);
            }
            for (RtpPacket f : frames) {
                jb.insertPacket(f);
            }
            Assert.assertNotNull(jb.getNextFrame());
            seqNumber += 5;
            timeStamp += 3000L;
        }
    }
    
    /**
     * Lose one packet in the middle of frame
     */
    @Test
    public void testRetransmit() {
        final CodecJitterBuffer jb = new CodecJitterBuffer(createClient("retransmit"), new AudioCodecSetting());
        int seqNumber = 1;
        long timeStamp = 3000L;
        RtpPacket lost = null;
        for (int i = 0; i < 5; i++) {
            RtpPacket[] frames = null;
            if (i == 0) {
                frames = createFrames(seqNumber, timeStamp, true);
            } else {
                frames = createFrames(seqNumber, timeStamp, false);
            }
            for (RtpPacket f : frames) {
                // Sequence 5 is the fourth of packets 2–6, so the first frame lacks one inner
                // packet until the late insert after the loop.
                if (f.getSequenceNumber() == 5) {
                    lost = f;
                } else {
                    jb.insertPacket(f);
                }
            }
            seqNumber += 5;
            timeStamp += 3000L;
        }
        // Supplied only after the other 24 packets are in.
        jb.insertPacket(lost);
        // With the withheld packet back, all five frames must be available.
        for (int i = 0; i < 5; i++) {
            Assert.assertNotNull(jb.getNextFrame());
        }
    }
    
    /**
     * Lose the first packet of a frame
     */
    @Test
    public void testLostFrameStart() {
        final CodecJitterBuffer jb = new CodecJitterBuffer(createClient("lost_frame_start"), new AudioCodecSetting());
        int seqNumber = 1;
        long timeStamp = 3000L;
        RtpPacket lost = null;
        for (int i = 0; i < 5; i++) {
            RtpPacket[] frames = null;
            if (i == 0) {
                frames = createFrames(seqNumber, timeStamp, true);
            } else {
                frames = createFrames(seqNumber, timeStamp, false);
            }
            for (RtpPacket f : frames) {
                // Sequence 7 opens the second frame (7–11) and is its only packet with the
                // frame-start flag.
                if (f.getSequenceNumber() == 7) {
                    lost = f;
                } else {
                    jb.insertPacket(f);
                }
            }
            if (i == 0) {
                // Drains the complete first frame so that four frames remain once packet 7 is
                // supplied.
                jb.getNextFrame();
            }
            seqNumber += 5;
            timeStamp += 3000L;
        }
        jb.insertPacket(lost);
        for (int i = 0; i < 4; i++) {
            Assert.assertNotNull(jb.getNextFrame());
        }
    }
    
    /**
     * Lose the first packet of a frame, but packets have no marker set
     */
    @Test
    public void testLostFrameStartNoMarker() {
        // Reuses the client label of testLostFrameStart.
        final CodecJitterBuffer jb = new CodecJitterBuffer(createClient("lost_frame_start"), new AudioCodecSetting());
        int seqNumber = 1;
        long timeStamp = 3000L;
        RtpPacket lost = null;
        for (int i = 0; i < 5; i++) {
            RtpPacket[] frames = null;
            if (i == 0) {
                frames = createFrames(seqNumber, timeStamp, true);
            } else {
                frames = createFrames(seqNumber, timeStamp, false);
            }
            for (RtpPacket f : frames) {
                // Clears every marker, including each frame's last packet, yet the same four
                // frames must still come out.
                f.setMarker(false);
                if (f.getSequenceNumber() == 7) {
                    lost = f;
                } else {
                    jb.insertPacket(f);
                }
            }
            if (i == 0) {
                jb.getNextFrame();
            }
            seqNumber += 5;
            timeStamp += 3000L;
        }
        jb.insertPacket(lost);
        for (int i = 0; i < 4; i++) {
            Assert.assertNotNull(jb.getNextFrame());
        }
    }
    
    /**
     * Lose one packet at the end of frame
     */
    @Test
    public void testLostFrameEnd() {
        final CodecJitterBuffer jb = new CodecJitterBuffer(createClient("lost_frame_end"), new AudioCodecSetting());
        int seqNumber = 1;
        long timeStamp = 3000L;
        RtpPacket lost = null;
        for (int i = 0; i < 5; i++) {
            RtpPacket[] frames = null;
            if (i == 0) {
                frames = createFrames(seqNumber, timeStamp, true);
            } else {
                frames = createFrames(seqNumber, timeStamp, false);
            }
            for (RtpPacket f : frames) {
                // Sequence 6 is the last, marker-carrying packet of the first frame.
                if (f.getSequenceNumber() == 6) {
                    lost = f;
                } else {
                    jb.insertPacket(f);
                }
            }
            seqNumber += 5;
            timeStamp += 3000L;
        }
        jb.insertPacket(lost);
        for (int i = 0; i < 5; i++) {
            Assert.assertNotNull(jb.getNextFrame());
        }
    }
    
    @Test
    public void testNoMarker() {
        final CodecJitterBuffer jb = new CodecJitterBuffer(createClient("no_marker"), new AudioCodecSetting());
        int seqNumber = 1;
        long timeStamp = 3000L;
        for (int i = 0; i < 3; i++) {
            RtpPacket[] frames = null;
            if (i == 0) {
                frames = createFrames(seqNumber, timeStamp, true);
            } else {
                frames = createFrames(seqNumber, timeStamp, false);
            }
            // Only the second frame (packets 7–11) loses its markers.
            if (i == 1) {
                for (RtpPacket f : frames) {
                    f.setMarker(false);
                }
            }
            int f = 0;
            for (RtpPacket frame : frames) {
                jb.insertPacket(frame);
                // Right after packet 12, the first packet of the third frame with a newer
                // timestamp, the buffer must return a frame even though the second frame had no
                // marker.
                if (i == 2 && f == 0) {
                    Assert.assertNotNull(jb.getNextFrame());
                }
                f++;
            }
            seqNumber += 5;
            timeStamp += 3000L;
            // Drains one frame per pass; the result is not checked.
            jb.getNextFrame();
        }
    }
    
    @Test
    public void testVp8ProbingBeforeFrame() {
        final CodecJitterBuffer jb = new CodecJitterBuffer(createClient("vp8ProbingBeforeFrame"), new AudioCodecSetting());
        int seqNumber = 1;
        long timeStamp = 3000L;
        for (int i = 0; i < 4; i++) {
            RtpPacket[] frames = null;
            if (i == 0) {
                frames = createFrames(seqNumber, timeStamp, true);
            } else {
                frames = createFrames(seqNumber, timeStamp, false);
            }
            int f = 0;
            for (RtpPacket frame : frames) {
                // In the third frame (packets 12–16), packets 12–14 become empty and lose any
                // frame-start flag, leaving only 15 and 16 with data.
                if (i == 2 && f < 3) {
                    frame.setPayload(new byte[0]);
                    frame.setFrameStart(false);
                }
                f++;
                jb.insertPacket(frame);
            }
            seqNumber += 5;
            timeStamp += 3000L;
        }
        // Three frames must come out of the four sent; the test does not check which.
        for (int i = 0; i < 3; i++) {
            Assert.assertNotNull(jb.getNextFrame());
        }
    }
    
    @Test
    public void testVp8ProbingAfterFrame() {
        final CodecJitterBuffer jb = new CodecJitterBuffer(createClient("vp8ProbingAfterFrame"), new AudioCodecSetting());
        int seqNumber = 1;
        long timeStamp = 3000L;
        for (int i = 0; i < 4; i++) {
            RtpPacket[] frames = null;
            if (i == 0) {
                frames = createFrames(seqNumber, timeStamp, true);
            } else {
                if (i == 2) {
                    // Moves this probing group back to 6000, the second frame's timestamp; the +=
                    // 3000 below brings the base back to 9000, so the fourth frame uses 9000.
                    timeStamp -= 3000L;
                    frames = createFrames(seqNumber, timeStamp, false, true);
                } else {
                    frames = createFrames(seqNumber, timeStamp, false);
                }
            }
            for (RtpPacket frame : frames) {
                jb.insertPacket(frame);
            }
            seqNumber += 5;
            timeStamp += 3000L;
            // Frames one and two are fetched as they arrive; after the probing packets and the
            // fourth frame, one more frame must be available.
            if (i < 2) {
                Assert.assertNotNull(jb.getNextFrame());
            }
        }
        for (int i = 0; i < 1; i++) {
            Assert.assertNotNull(jb.getNextFrame());
        }
    }
    
    @Test
    public void testVp8ProbingAsFrame() {
        final CodecJitterBuffer jb = new CodecJitterBuffer(createClient("vp8ProbingAsFrame"), new AudioCodecSetting());
        int seqNumber = 1;
        long timeStamp = 3000L;
        for (int i = 0; i < 3; i++) {
            RtpPacket[] frames = null;
            if (i == 0) {
                frames = createFrames(seqNumber, timeStamp, true);
            } else {
                if (i == 1) {
                    // The second pass sends only empty probing packets 7–11 at timestamp 6000,
                    // with no start flag or marker.
                    frames = createFrames(seqNumber, timeStamp, false, true);
                } else {
                    frames = createFrames(seqNumber, timeStamp, false);
                }
            }
            int f = 0;
            for (RtpPacket frame : frames) {
                jb.insertPacket(frame);
                // As soon as packet 12 of the real frame at 9000 arrives, a frame must be
                // returned.
                if (i == 2 && f == 0) {
                    Assert.assertNotNull(jb.getNextFrame());
                }
                f++;
                
            }
            seqNumber += 5;
            timeStamp += 3000L;
            jb.getNextFrame();
        }
    }
    
    @Test
    public void testTimestampLogging() {
        // Only logs the comparison results for two value pairs; nothing is asserted.
        log.info("TS new " + DecodingState.isTimestampNewer(2988345862L, 1L));
        log.info("TS new " + DecodingState.isTimestampNewer(2988345862L, 0L));
    }
    
    private RtpPacket[] createFrames(int seqNumber, long timeStamp, boolean keyFrame) {
        return createFrames(seqNumber, timeStamp, keyFrame, false);
    }
    
    /**
     * Builds five packets numbered seqNumber+1 through seqNumber+5 that share one timestamp, so
     * seqNumber 1 gives 2–6. Non-probing packets carry 100-byte payloads, with a start flag on the
     * first and a marker on the last; probing packets have empty payloads and neither. keyFrame
     * sets every packet's frame type to key or delta.
     */
    private RtpPacket[] createFrames(int seqNumber, long timeStamp, boolean keyFrame, boolean probing) {
        RtpPacket[] list = new RtpPacket[5];
        for (int i = 0; i < 5; i++) {
            RtpPacket f = new RtpPacket();
            seqNumber++;
            f.setSequenceNumber(seqNumber);
            byte[] data;
            if (probing) {
                data = new byte[0];
            } else {
                data = new byte[100];
            }
            f.setPayload(data);
            if (i == 0 && !probing) {
                f.setFrameStart(true);
            }
            if (i == 4 && !probing) {
                f.setMarker(true);
            } else {
                f.setMarker(false);
            }
            if (keyFrame) {
                f.setFrameType(FrameType.videoFrameKey);
            } else {
                f.setFrameType(FrameType.videoFrameDelta);
            }
            f.setTimestamp(timeStamp);
            list[i] = f;
        }
        return list;
    }
    
    private MockMediaClient createClient(String localIp) {
        // The string is passed to the mock client as given; each test supplies its own label.
        return new MockMediaClient(localIp);
    }
}
