/*
 * Timestamp-keyed frame map whose stale front entries can be pruned against a decoding state.
 */
package com.norvanix.media.frame.timing;

import java.util.Comparator;
import java.util.TreeMap;

public class FrameMap extends TreeMap<Long, Frame> {

    public FrameMap(Comparator<? super Long> comparator) {
        super(comparator);
    }

    /**
     * Polls from the front while frames are at or before the state's timestamp, stopping at the
     * first newer one; returns the count removed.
     */
    public int removeStaleFrames(DecodingState decodingState) {
        int removedFrames = 0;
        while(size() > 0) {
            Frame frame = firstEntry().getValue();
            if (decodingState.isFrameAhead(frame)) {
                removedFrames++;
                pollFirstEntry();
            } else {
                break;
            }
        }
        return removedFrames;
    }
}
