/*
 * Builds low-latency HLS pieces by hand and checks how they behave together. The segment and part
 * helpers give 4 s parent segments and 1 s parts with fixed times and file names, and the Playlist
 * tests read the text that write and getDeltaPlaylist return. Other tests check that the shaper
 * treats a task shared by a part and its parent the same way, that a full part refuses a key
 * frame, that both playlist kinds give no final playlist for a one-segment stream, and that the
 * segmenter hands each parent segment out once. Each test builds its own objects, so no state is
 * shared between tests.
 */
package com.norvanix.media.output.hls.ll.playlist;

import com.norvanix.media.codec.audio.speex.Speex16000;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.frame.video.nal.NalUnit;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.output.ffmpeg.WriterTask;
import com.norvanix.media.output.hls.IOSSegmentShaper;
import com.norvanix.media.output.hls.ll.segment.ISegment;
import com.norvanix.media.output.hls.ll.segment.ParentSegment;
import com.norvanix.media.output.hls.ll.segment.PartialSegment;
import com.norvanix.media.output.hls.ll.segmenter.LLSegmenter;
import com.norvanix.media.processing.AudioDataChunk;

import com.norvanix.media.test.mock.MockMediaClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlaylistTest {
    private static final Logger LOG = LoggerFactory.getLogger(PlaylistTest.class);

    /** 4 s segment seg<id>.ts, as the low-latency writer hands it over when complete */
    private static ParentSegment segment(int id) {
        // Segment 2 gets 8000 as its start and 12000 as its last argument, so consecutive ids sit
        // back to back with no gap.
        ParentSegment segment = new ParentSegment(id * 4000L, id, 4000, 1000, LOG, (id + 1) * 4000L);
        // The playlist lists only the file name, as the URI="seg2.0.ts" check shows, so the
        // directory never has to exist.
        segment.setFilename("target/none/seg" + id + ".ts");
        return segment;
    }

    private static PartialSegment part(ISegment parent, int id) {
        // Part id starts id*1000 after its parent, so part 0 of segment 2 starts at 8000. Setting
        // the end 1000 later gives the DURATION=1.0 that the first test expects.
        PartialSegment part = new PartialSegment(parent, LOG, parent.getStartPts() + id * 1000L, id, 1000);
        part.setEndPts(part.getStartPts() + 1000);
        part.setFilename("target/none/seg" + parent.getId() + "." + id + ".ts");
        return part;
    }

    @Test
    public void partsOfSegmentInProgressFollowCompleteSegments() {
        // The second argument shows up as PART-TARGET=1.0 in the written text.
        Playlist playlist = new Playlist(4000, 1000, "stream");
        playlist.addCompleteSegment(segment(0));
        // A single complete segment is not enough for write, which returns null here, the same
        // threshold the short-stream test relies on.
        assertNull(playlist.write());
        playlist.addCompleteSegment(segment(1));
        // Segment 2 is never added as complete, so its part is listed after seg1.ts as the segment
        // in progress.
        playlist.addPartialSegment(part(segment(2), 0));

        String text = playlist.write();
        assertTrue(text.contains("#EXT-X-PART-INF:PART-TARGET=1.0\n"));
        assertTrue(text.endsWith("seg1.ts\n#EXT-X-PART:DURATION=1.0,URI=\"seg2.0.ts\"\n"));
        // write keeps the text it returns, so getPlaylist returns the same string afterwards.
        assertEquals(text, playlist.getPlaylist());
    }

    @Test
    public void windowSlidesAndDeltaUpdateSkipsOldSegments() {
        Playlist playlist = new Playlist(4000, 1000, "stream");
        ISegment removed = null;
        // Nine segments go in. The ninth call drops segment 0, leaving 1 to 8, hence
        // MEDIA-SEQUENCE 1.
        for (int i = 0; i <= 8; i++) {
            removed = playlist.addCompleteSegment(segment(i));
        }
        assertEquals(0, removed.getId());

        String text = playlist.write();
        assertTrue(text.contains("#EXT-X-MEDIA-SEQUENCE:1\n"));
        assertFalse(text.contains("seg0.ts"));
        // only segments more than six target durations (24 s) back are skipped
        String delta = playlist.getDeltaPlaylist();
        // Of segments 1 to 8, the two oldest (1 and 2) are replaced by the skip tag, and seg3.ts
        // is the first one still listed.
        assertTrue(delta.contains("#EXT-X-SKIP:SKIPPED-SEGMENTS=2\n"));
        assertFalse(delta.contains("seg2.ts"));
        assertTrue(delta.contains("seg3.ts"));
    }

    /** A key frame's task is shaped with its independent part and again with its parent segment: no discontinuity. */
    @Test
    public void shapedPartAndItsSegmentStayContinuous() {
        H264AccessUnit key = new H264AccessUnit(new MockMediaClient("shaper"), 0, 0);
        key.setNalUnits(Arrays.asList(nal(Base64.getDecoder().decode("Z0LADdkBQfsBEAAAAwAQAAADAyDxQqSA")),
                nal(Base64.getDecoder().decode("aMuDyyA=")), nal(new byte[]{0x65, (byte) 0x88, (byte) 0x84, 0x00})));
        // a key frame carries its picture size as payload type and clock rate
        key.setPayloadType(320);
        key.setClockRate(240);
        ParentSegment segment = segment(0);
        PartialSegment part = part(segment, 0);
        // One task object is added to both the part and the segment, so the shaper sees the same
        // key frame twice, first through the part and then through the segment.
        VideoWriterTask task = new VideoWriterTask(null, new VideoCodec(), key);
        part.getData().add(task);
        segment.getData().add(task);
        IOSSegmentShaper shaper = new IOSSegmentShaper(new MockMediaClient("shaper"));
        shaper.shape(part);
        shaper.shape(segment);
        assertTrue(part.isContinuous());
        assertTrue(segment.isContinuous());
    }

    /** The key frame that closes a part goes to the next part: only that part is independent. */
    @Test
    public void keyFrameRefusedByFullPartLeavesItDependent() {
        // The part starts at 0 and lasts 1000, so frames at 0 and 900 fit and the key frame at
        // 1000 lands on its end.
        PartialSegment part = new PartialSegment(segment(0), LOG, 0, 0, 1000);
        assertTrue(part.add(video(0, FrameType.videoFrameDelta)));
        assertTrue(part.add(video(900, FrameType.videoFrameDelta)));
        assertFalse(part.add(video(1000, FrameType.videoFrameKey)));
        // Once the key frame is refused, the part holds only delta frames and is not independent.
        assertFalse(part.isIndependent());
    }

    /** A stream that ends before two segments gets no final playlist, as write gives none (low-latency and live writer). */
    @Test
    public void shortStreamGivesNoFinalPlaylist() {
        Playlist playlist = new Playlist(4000, 1000, "stream");
        playlist.addCompleteSegment(segment(0));
        assertNull(playlist.writeWithTrailingEnd());
        // This is the live (non-low-latency) playlist with a 2000 target, also given a single
        // segment.
        com.norvanix.media.output.hls.playlist.Playlist live = new com.norvanix.media.output.hls.playlist.Playlist(2000);
        live.addSegment(new com.norvanix.media.output.hls.Segment(0L, 1, 2000, LOG, 1000L));
        assertNull(live.writeWithTrailingEnd());
    }

    /** Audio starts 5 s after video: a segment the discard path hands out as a part is not handed out again as complete. */
    @Test
    public void segmentOfLateAudioStreamIsHandedOutOnce() {
        // The segmenter uses 2 s segments and 1 s parts, with files under a path prefix that is
        // never read back.
        LLSegmenter segmenter = new LLSegmenter(2000, 1000, LOG, "target/none/seg");
        List<WriterTask> tasks = new ArrayList<>();
        // There is a video frame every 40 ms for 8 s. Since 40 divides 1000, t % 1000 hits 0 on
        // every whole second, giving key frames at 0, 1000, …, 7000.
        for (long t = 0; t < 8000; t += 40) {
            tasks.add(video(t, t % 1000 == 0 ? FrameType.videoFrameKey : FrameType.videoFrameDelta));
        }
        for (long t = 5000; t < 8000; t += 23) {
            tasks.add(new AudioWriterTask(null, new AudioDataChunk(new Speex16000(), new byte[1], t, t)));
        }
        // Java's List.sort is stable, so a video frame and an audio chunk with the same time keep
        // video first.
        tasks.sort(Comparator.comparingLong(WriterTask::getTimeInMS));
        // The set compares by identity, so the check fails only when the very same segment object
        // comes out twice, whatever ISegment's equals does.
        Set<ISegment> handedOut = Collections.newSetFromMap(new IdentityHashMap<>());
        // as the low-latency writer asks: a part when add says one is ready, else a complete segment after a part
        boolean partial = false;
        for (WriterTask task : tasks) {
            ISegment segment = null;
            if (segmenter.add(task)) {
                segment = segmenter.getPartialSegment();
                partial = segment != null;
            } else if (partial) {
                segment = segmenter.getCompleteSegment();
            }
            if (segment instanceof ParentSegment) {
                assertTrue("segment " + segment.getId() + " handed out twice", handedOut.add(segment));
            }
        }
        // Exactly three distinct parent segments are handed out over the whole run.
        assertEquals(3, handedOut.size());
    }

    /**
     * The frame's time is used for both of its time arguments, and its header is set to the frame
     * type that add and the independence check read.
     */
    private static VideoWriterTask video(long time, FrameType type) {
        H264AccessUnit frame = new H264AccessUnit(new MockMediaClient("part"), time, time);
        frame.setHeader(type);
        return new VideoWriterTask(null, new VideoCodec(), frame);
    }

    /**
     * Netty's wrappedBuffer wraps the array without copying it.
     */
    private static NalUnit nal(byte[] bytes) {
        return new NalUnit(ChannelBuffers.wrappedBuffer(bytes));
    }
}
