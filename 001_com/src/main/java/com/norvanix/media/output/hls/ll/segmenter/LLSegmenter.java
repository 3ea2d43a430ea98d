/*
 * Groups timestamped writer tasks into parent segments and their partial segments for low-latency
 * HLS output. Every added task goes into a timestamp-ordered buffer and is offered to the open
 * segments in start-time order. A task that no open segment accepts starts a new segment. A ready
 * segment that refuses a task moves to a removal set, from which getCompleteSegment hands it out,
 * while getPartialSegment hands out the first open segment's partial segment. Both getters may
 * also discard stalled open segments that sit in front of a ready one, and fillSegment moves
 * buffered tasks into a segment as it leaves, so a task stays in the buffer until some segment
 * claims it.
 */
package com.norvanix.media.output.hls.ll.segmenter;

import com.norvanix.media.codec.CodecType;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.output.ffmpeg.WriterTask;
import com.norvanix.media.output.hls.ll.segment.AbstractSegment;
import com.norvanix.media.output.hls.ll.segment.ISegment;
import com.norvanix.media.output.hls.ll.segment.ParentSegment;
import com.norvanix.media.output.hls.ll.segment.PartialSegment;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LLSegmenter {
    private Logger log;
    private static final Logger mainLog = LoggerFactory.getLogger(LLSegmenter.class.getSimpleName());

    private String fileName;

    private static final String TS_EXTENSION = ".ts";

    /**
     * Open segments ordered by start time. Because the comparator looks only at start time, a
     * second segment with the same start time counts as a duplicate and is not added.
     */
    private final TreeSet<ParentSegment> incomplete = new TreeSet<>(new Comparator<ParentSegment>() {
        @Override
        public int compare(ParentSegment o1, ParentSegment o2) {
            return new Long(o1.getStartPts()).compareTo(o2.getStartPts());
        }
    });
    /**
     * Min-heap on task time holding every task not yet claimed by fillSegment. Its iteration order
     * is not sorted, which is why fillSegment copies and sorts it before walking it.
     */
    private final PriorityQueue<WriterTask> buffer = new PriorityQueue<WriterTask>(new Comparator<WriterTask>() {
        @Override
        public int compare(WriterTask o1, WriterTask o2) {
            return new Long(o1.getTimeInMS()).compareTo(o2.getTimeInMS());
        }
    });
    /**
     * Starts at -1 so the first segment created by nextSegment gets id 0.
     */
    private int segmentId = -1;
    private long targetDurationMs;
    private long partialTargetDurationMs;


    /**
     * Ready segments that refused a task and now wait for getCompleteSegment. They stay in the
     * open set until they are handed out.
     */
    private final TreeSet<ParentSegment> segmentsToRemove = new TreeSet<>(new Comparator<ParentSegment>() {
        @Override
        public int compare(ParentSegment o1, ParentSegment o2) {
            return new Long(o1.getStartPts()).compareTo(o2.getStartPts());
        }
    });

    public LLSegmenter(long targetDurationMs, long partialTargetDurationMs, Logger log, String fileName) {
        this.targetDurationMs = targetDurationMs;
        this.partialTargetDurationMs = partialTargetDurationMs;
        this.log = log;
        this.fileName = fileName;
    }

    /**
     * Offers the task to open segments from earliest to latest and stops at the first one that
     * accepts it. Returns true if any segment visited on the way reported a ready partial segment,
     * and it always returns false for the very first task.
     */
    public boolean add(WriterTask task) {
        // check task to which segment should be added
        boolean added = false;
        boolean partialReady = false;
        buffer.add(task);
        // The first segment starts at this task's time, but the task itself is only buffered here
        // and is not added to that segment.
        if (incomplete.size() == 0) {
            ParentSegment segment = nextSegment(task.getTimeInMS());
            incomplete.add(segment);
            return false;
        } else {
            for (ParentSegment segment : incomplete) {
                if (log.isDebugEnabled()) {
                    if (task instanceof VideoWriterTask) {
                        VideoWriterTask v = (VideoWriterTask) task;
                        log.debug("Trying to add task " + v.getTimeInMS() + " type video frameType " + v.getFrame().getHeader() + " to segment " + segment);
                    } else {
                        log.debug("Trying to add task " + task.getTimeInMS() + " type audio to segment " + segment);
                    }
                }
                // A segment already queued for removal accepts no more tasks.
                if (segmentsToRemove.contains(segment)) {
                    continue;
                }
                if (segment.add(task)) {
                    added = true;
                } else {
                    if (segment.ready()) {
                        segmentsToRemove.add(segment);
                    }
                }
                // Once any visited segment reports a ready partial segment, the flag stays true
                // for the rest of the loop.
                partialReady = partialReady ? partialReady : segment.partialReady();
                if (added) {
                    break;
                }
            }

            // The task is in the buffer as well as in the new segment that starts at its own time.
            if (!added) {
                ParentSegment segment = nextSegment(task.getTimeInMS());
                incomplete.add(segment);
                segment.add(task);
            }
        }
        return partialReady;
    }

    /**
     * Hands out the earliest queued segment if it is ready, removing it from both sets. Otherwise,
     * when more than two segments are queued and some open segment is ready, it discards every
     * not-ready segment ahead of it and returns that ready segment marked non-continuous. For
     * example, open [A, B not ready; C ready] drops A and B, draining their buffered tasks, and
     * returns C. It returns null in every other case.
     */
    public ISegment getCompleteSegment() {
        int incompleteSize = segmentsToRemove.size();
        if (incompleteSize > 0 && segmentsToRemove.first().ready()) {
            ParentSegment segment = segmentsToRemove.pollFirst();
            incomplete.remove(segment);
            return segment;
        } else if (incompleteSize > 2) {
            boolean removeIncomplete = false;
            //check whether first N elements contains complete segment(with ready flag)
            for (ParentSegment segment : incomplete) {
                if (segment.ready()) {
                    removeIncomplete = true;
                    break;
                }
            }

            if (removeIncomplete) {
                if (log.isDebugEnabled()) {
                    log.debug("Found complete segment among incomplete segments, discard data");
                }

                //if next element after removed, is complete. so, current element should be removed from incomplete
                Iterator<ParentSegment> iterator = incomplete.iterator();
                while (iterator.hasNext()) {
                    ParentSegment segment = iterator.next();
                    if (segment.ready()) { //complete
                        break;
                    } else { //incomplete
                        log.warn("Discard incomplete segment " + segment);
                        iterator.remove();
                        // A discarded segment is neither ready nor last, so fillSegment only
                        // drains its tasks from the buffer and does no alignment.
                        fillSegment(segment); //clean buffer
                    }
                }

                // The iterator loop stopped at the first ready segment, so this poll takes that
                // segment.
                ParentSegment segment = incomplete.pollFirst();
                if (segment != null) {
                    segmentsToRemove.remove(segment);
                    //write all audio until the end of corrupted segment
                    fillSegment(segment);
                    segment.setContinuous(false);
                } else {
                    log.warn("Complete segment not found!");
                }

                return segment;
            }
        }

        return null;
    }

    /**
     * If the first open segment has a ready partial that is not full, fills it from the buffer,
     * appends the same tasks to its parent's data and returns it. A full partial yields null. When
     * the first open segment has no ready partial and more than two segments are open, this runs
     * the same discard path as getCompleteSegment.
     */
    public ISegment getPartialSegment() {
        if (log.isDebugEnabled()) {
            log.debug("Incomplete size " + incomplete.size());
        }
        int incompleteSize = incomplete.size();

        if (incompleteSize > 0 && incomplete.first().partialReady()) {
            ISegment partial = incomplete.first().getPartialSegment();
            if (!partial.isFull()) {
                //partial data is also added to its parent segment
                fillSegment(partial);
                partial.getParentSegment().getData().addAll(partial.getData());
                return partial;
            }
        } else if (incompleteSize > 2) {
            boolean removeIncomplete = false;
            //check whether first N elements contains complete segment(with ready flag)
            for (ParentSegment segment : incomplete) {
                if (segment.ready()) {
                    removeIncomplete = true;
                    break;
                }
            }

            if (removeIncomplete) {
                if (log.isDebugEnabled()) {
                    log.debug("Found complete segment among incomplete segments, discard data");
                }

                log.warn("Found complete segment among incomplete segments, discard data");

                //if next element after removed, is complete. so, current element should be removed from incomplete
                Iterator<ParentSegment> iterator = incomplete.iterator();
                while (iterator.hasNext()) {
                    ParentSegment segment = iterator.next();
                    if (segment.ready()) { //complete
                        break;
                    } else { //incomplete
                        log.warn("Discard incomplete segment " + segment);
                        iterator.remove();
                        fillSegment(segment); //clean buffer
                    }
                }

                ParentSegment segment = incomplete.pollFirst();
                if (segment != null) {
                    segmentsToRemove.remove(segment);
                    //write all audio until the end of corrupted segment
                    fillSegment(segment);
                    segment.setContinuous(false);
                } else {
                    log.warn("Complete segment not found!");
                }

                return segment;
            }
        }

        return null;
    }

    public int getSegmentId() {
        return segmentId;
    }

    /**
     * Drains every buffered task earlier than the segment's end into it, except video frames at or
     * past its video end. For example, with end 2000 and video end 1960, audio at 1980 is taken,
     * video at 1960 stays, and audio at 2000 stops the walk. Alignment is decided first because
     * alignSegment scans the buffered audio that the drain would remove. For a partial segment the
     * result is never aligned, so reprocessBufferData never runs for partials.
     */
    private void fillSegment(ISegment segment) {
        boolean aligned = true;
        if (!segment.ready() && !segment.isLastSegment()) {
            aligned = false;
        } else {
            aligned = alignSegment(segment);
        }

        List<WriterTask> data = new ArrayList<>();
        // Walking a sorted copy lets the loop remove from the heap without breaking its own
        // iteration.
        List<WriterTask> ordered = new ArrayList<>(buffer);
        ordered.sort(buffer.comparator());
        Iterator<WriterTask> iterator = ordered.iterator();
        while (iterator.hasNext()) {
            WriterTask task = iterator.next();
            // Tasks are visited in timestamp order, so this break stops at the first task past the
            // segment's end.
            if (task.getTimeInMS() < segment.getEndPts()) {
                // For integer times, greater than video end minus one means at or after the video
                // end.
                if (task.getCodec().getType().equals(CodecType.VIDEO) && task.getTimeInMS() > segment.getVideoEndPts() - 1) {
                    //video frames past the segment's video end stay in the buffer for the next segment
                } else {
                    data.add(task);
                    buffer.remove(task);
                }
            } else {
                break;
            }
        }

        segment.setData(data);

        // True only when alignSegment moved the segment's audio end back.
        if (aligned) {
            //media was added to different segments, reprocess it
            if (log.isDebugEnabled()) {
                log.debug("Segment was aligned, reprocess data");
            }
            reprocessBufferData();
        }
    }

    /**
     * <p>Called for complete segments and last segment for backup correct boundary
     * in case current segment has audio ending either past video end, or before video end (but in the same mpegts packet)</p>
     * <p>In backup segment, audio frames are not included, since they will be parsed and segmented to the next segment</p>
     *
     * @param segment segment that will be backup
     */
    private boolean alignSegment(ISegment segment) {
        // Applies only to a non-partial segment that has both audio and video and whose audio ends
        // after its video by more than checkBoundary allows. Among buffered audio tasks that pass
        // checkBoundary against the video end or lie after it, the earliest time is passed to
        // backupAudioEndPts. For example, with video end 4000 and buffered audio at 4020 and 4060,
        // 4020 is chosen. Returns true only when such a time is found.
        if (segment instanceof PartialSegment) {
            return false;
        }

        if (segment.isHasAudio() && segment.isHasVideo() && segment.getAudioEndPts() > segment.getVideoEndPts()
            &&
            !AbstractSegment.checkBoundary(segment.getAudioEndPts(), segment.getVideoEndPts())) {
            //backup
            Iterator<WriterTask> iterator = buffer.iterator();
            // -1 means no qualifying audio has been found yet.
            long backupPts = -1;
            while (iterator.hasNext()) {
                WriterTask next = iterator.next();
                if (next.getCodec().getType().equals(CodecType.AUDIO)) {
                    if ((AbstractSegment.checkBoundary(next.getTimeInMS(), segment.getVideoEndPts()) || next.getTimeInMS() > segment.getVideoEndPts())
                        && (backupPts == -1 || next.getTimeInMS() < backupPts)) {
                        backupPts = next.getTimeInMS();
                    }
                    // else skip(discard) audio, because segment will be recreated, audio will be processed once again
                }
            }
            if (backupPts != -1) {
                if (log.isDebugEnabled()) {
                    log.debug("Backup audio pts " + backupPts);
                }
                segment.backupAudioEndPts(backupPts);
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Re-offers buffered tasks in heap iteration order to the first open segment, without removing
     * them from the buffer. It stops as soon as it has seen at least one audio task and one video
     * task. If no segment is open, it creates one at the task's time but does not add the task to
     * it.
     */
    private void reprocessBufferData() {
        boolean hasAudio = false, hasVideo = false;
        Collection<WriterTask> data = buffer;
        for (WriterTask task : data) {
            if (task.getCodec().getType().equals(CodecType.AUDIO)) {
                hasAudio = true;
            } else if (task.getCodec().getType().equals(CodecType.VIDEO)) {
                hasVideo = true;
            }

            //put buffer data to the right place
            if (incomplete.size() == 0) {
                ParentSegment segment = nextSegment(task.getTimeInMS());
                incomplete.add(segment);
            } else {
                incomplete.first().add(task);
            }

            if (hasAudio && hasVideo) {
                break;
            }
        }
    }

    /**
     * Builds the file name from the prefix, the new id, an optional 32-hex-character random suffix
     * and ".ts". For example, prefix "out/cam" with id 3 gives "out/cam3.ts" when the randomizer
     * is off.
     */
    private ParentSegment nextSegment(long startPts) {
        segmentId++;
        if (log.isDebugEnabled()) {
            log.debug("Create segment id " + segmentId + " ts " + startPts);
        }
        ParentSegment segment = new ParentSegment(startPts, segmentId, targetDurationMs, partialTargetDurationMs, log);
        String name = fileName + segment.getId();
        if (Settings.HLS_SEGMENT_NAME_SUFFIX_RANDOMIZER_ENABLED.getValue()) {
            name += UUID.randomUUID().toString().replace("-", "");
        }
        name += TS_EXTENSION;
        segment.setFilename(name);
        return segment;
    }

    /**
     * Swaps only the per-session logger, while the static logger stays the same.
     */
    public void setLogger(Logger log) {
        this.log = log;
    }
}
