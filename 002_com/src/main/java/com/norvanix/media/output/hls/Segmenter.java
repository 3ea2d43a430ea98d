/*
 * Splits a shared pts-ordered buffer of audio and video writer tasks into consecutive segments.
 * add buffers every task and offers it to the open segments in start-pts order until one accepts
 * it, opening a new segment when none does, and reports whether any segment it visited became
 * ready. getCompleteSegment hands back the earliest ready segment, and fillSegment moves that
 * segment's tasks out of the buffer. Before that, alignSegment may pull the segment's audio end
 * back to the video end, and in that case reprocessBufferData feeds leftover tasks to the next
 * open segment.
 */
package com.norvanix.media.output.hls;

import com.norvanix.media.codec.CodecType;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.output.ffmpeg.WriterTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.TreeSet;

import org.slf4j.Logger;

public class Segmenter {
    private Logger log;

    /**
     * Open segments ordered by start pts; segments with equal start pts compare equal, so the set
     * keeps only the first of them.
     */
    private final TreeSet<Segment> incomplete = new TreeSet<>(new Comparator<Segment>() {
        @Override
        public int compare(Segment o1, Segment o2) {
            return new Long(o1.getStartPts()).compareTo(o2.getStartPts());
        }
    });

    /**
     * Holds every task not yet moved into a segment's data list; poll order is by pts, but
     * iteration order is not.
     */
    private final PriorityQueue<WriterTask> buffer = new PriorityQueue<>(new Comparator<WriterTask>() {
        @Override
        public int compare(WriterTask o1, WriterTask o2) {
            return new Long(o1.getTimeInMS()).compareTo(o2.getTimeInMS());
        }
    });

    /**
     * nextSegment pre-increments this, so ids start at 0.
     */
    private int segmentId = -1;

    private long targetDurationMs;

    public Segmenter(long targetDurationMs, Logger log) {
        this.targetDurationMs = targetDurationMs;
        this.log = log;
    }

    /**
     * Right after the set empties, the first task only opens a segment at its own pts; the task
     * stays in the buffer, is not added to that segment, and add returns false.
     */
    public boolean add(WriterTask data) {
        buffer.add(data);
        boolean isDataAdded = false;
        boolean hasCompleteSegment = false;
        if (incomplete.size()==0) {
            Segment s = nextSegment(data.getTimeInMS());
            incomplete.add(s);
            return false;
        } else {
        for (Segment segment : incomplete) {
            if (log.isDebugEnabled()) {
                if (data instanceof VideoWriterTask) {
                    VideoWriterTask task = ((VideoWriterTask) data);
                    log.debug("Trying to add task " + task.getTimeInMS() + " type video frameType " + task.getFrame().getHeader() + " to segment " + segment);
                } else {
                    log.debug("Trying to add task " + data.getTimeInMS() + " type audio to segment " + segment);
                }
            }
            if (segment.add(data)) {
                isDataAdded = true;
            }
            // Readiness sticks once any visited segment is ready, and later segments are not
            // checked; the accepting segment is checked after it takes the task.
            hasCompleteSegment = !hasCompleteSegment ? segment.ready() : hasCompleteSegment;
            if (isDataAdded) break;
        }}
        // No open segment took the task, for example a key frame that closed the last one, so the
        // task starts a new segment whose readiness does not count toward the result.
        if (!isDataAdded) {
            Segment s = nextSegment(data.getTimeInMS());
            incomplete.add(s);
            s.add(data);
        }
        return hasCompleteSegment;
    }

    /**
     * Returns null unless the earliest segment is ready, or more than two are open and a later one
     * is ready.
     */
    public Segment getCompleteSegment() {
        Segment segment = null;
        if (log.isDebugEnabled()) {
            log.debug("Incomplete size "+incomplete.size());
        }
        int is = incomplete.size();
        if (is>0 && incomplete.first().ready()) {
            segment = incomplete.pollFirst();
            fillSegment(segment);
            return segment;
        } else if (is >2) {

            boolean hasReady = false;
            for (Segment s : incomplete) {
                if (s.ready()) {
                    hasReady = true;
                    break;
                }
            }
            if (hasReady) {
                if (log.isDebugEnabled()) {
                    log.debug("Found complete segment among incomplete segments, discard data");
                }
                // Segments ahead of the first ready one are removed and filled, which takes their
                // tasks out of the buffer so they are dropped along with the segment.
                for (Iterator<Segment> iterator = incomplete.iterator(); iterator.hasNext(); ) {
                    Segment s = iterator.next();
                    if (s.ready()) {
                        break;
                    }
                    log.warn("Discard incomplete segment " + s);
                    iterator.remove();
                    fillSegment(s);
                }
                segment = incomplete.pollFirst();
                if (segment!=null) {
                    fillSegment(segment);
                    // Earlier segments were dropped ahead of this one, so it is marked
                    // non-continuous.
                    segment.setContinuous(false);
                } else {
                    log.warn("Complete segment not found!");
                }
            }
        }
        return segment;
    }

    /**
     * Alignment runs before the buffer scan so that the scan uses the pulled-back endPts;
     * reprocessing runs after, once this segment's tasks are out of the buffer.
     */
    private void fillSegment(Segment segment) {
        boolean reprocess = false;
        if (segment.ready()) {
            if (alignSegment(segment)) {
                reprocess = true;
            }
        }
        List<WriterTask> tasks = new ArrayList<>();
        for (Iterator<WriterTask> iterator = buffer.iterator(); iterator.hasNext();) {
            WriterTask task = iterator.next();
            if (task.getTimeInMS()<segment.getEndPts()) {
                // Video at or past videoEndPts is left in the buffer, since it belongs to the next
                // segment. Audio only has to be before endPts. Tasks at or past endPts are skipped
                // and the scan goes on, since PriorityQueue iteration is not in pts order.
                if (!task.getCodec().getType().equals(CodecType.VIDEO) || !(task.getTimeInMS()>segment.getVideoEndPts()-1)) {
                    tasks.add(task);
                    iterator.remove();
                }
            } else {
                continue;
            }
        }
        segment.setData(tasks);
        if (reprocess) {
            if (log.isDebugEnabled()) {
                log.debug("Segment was aligned, reprocess data");
            }
            reprocessBufferData();
        }
    }

    /**
     * Applies only when audio ends more than 20 ms past the video end. It picks the earliest
     * buffered audio pts at or after videoEndPts minus 20: with videoEndPts 4000 and buffered
     * audio at 3970, 3990 and 4013 it picks 3990, giving audioEndPts 3990 and endPts 4000.
     */
    private boolean alignSegment(Segment segment) {
        if (segment.isHasAudio() && segment.isHasVideo() && segment.getAudioEndPts()>segment.getVideoEndPts() && !Segment.checkBoundary(segment.getAudioEndPts(), segment.getVideoEndPts())) {
            long backupAudioEndPts = -1;
            for (WriterTask task : buffer) {
                if (task.getCodec().getType().equals(CodecType.AUDIO)) {
                    if (Segment.checkBoundary(task.getTimeInMS(), segment.getVideoEndPts()) || task.getTimeInMS()>segment.getVideoEndPts()) {
                        if (backupAudioEndPts==-1 || task.getTimeInMS()<backupAudioEndPts) {
                            backupAudioEndPts = task.getTimeInMS();
                        }
                    }
                }
            }
            if (backupAudioEndPts!=-1) {
                if (log.isDebugEnabled()) {
                    log.debug("Backup audio pts " + backupAudioEndPts);
                }
                segment.backupAudioEndPts(backupAudioEndPts);
                return true;
            }
        }
        return false;
    }

    /**
     * Offers leftover buffered tasks, in buffer iteration order rather than pts order, to the
     * earliest open segment, and stops once both an audio and a video task have been seen. If no
     * segment is open, the first task opens one at its pts without being added to it.
     */
    private void reprocessBufferData() {
        boolean hasVideo = false;
        boolean hasAudio = false;
        for (WriterTask data : buffer) {
            if (data.getCodec().getType().equals(CodecType.AUDIO)) {
                hasAudio = true;
            } else if (data.getCodec().getType().equals(CodecType.VIDEO)) {
                hasVideo = true;
            }

            if (incomplete.size()==0) {
                Segment s = nextSegment(data.getTimeInMS());
                incomplete.add(s);
            } else {
                incomplete.first().add(data);
            }
            if (hasVideo && hasAudio) {
                break;
            }
        }

    }

    private Segment nextSegment(long startPts) {
        Segment s = new Segment(startPts, ++segmentId, targetDurationMs, log);
        if (log.isDebugEnabled()) {
            log.debug("Create segment id "+s.getId()+" ts "+startPts);
        }
        return s;
    }

    /**
     * Segments created earlier keep the logger that was passed to their constructor.
     */
    public void setLogger(Logger log) {
        this.log = log;
    }
}
