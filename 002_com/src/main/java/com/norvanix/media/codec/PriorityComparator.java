package com.norvanix.media.codec;

import java.util.Comparator;
import java.util.List;

/**
 * Orders codecs by local preference, highest first: by codec priority, or, when a priority list
 * is given, by the position of the same codec (name and rate) in that list, codecs missing from
 * the list last.
 */
public class PriorityComparator implements Comparator<Codec> {

    private final List<Codec> priorityCodecs;

    /**
     * Only stored and returned; compare does not read it.
     */
    private final boolean disableRtcAvoidTranscodingAlg;

    public PriorityComparator() {
        this(null, false);
    }

    public PriorityComparator(boolean disableRtcAvoidTranscodingAlg) {
        this(null, disableRtcAvoidTranscodingAlg);
    }

    public PriorityComparator(List<Codec> priorityCodecs) {
        this(priorityCodecs, false);
    }

    private PriorityComparator(List<Codec> priorityCodecs, boolean disableRtcAvoidTranscodingAlg) {
        this.priorityCodecs = priorityCodecs;
        this.disableRtcAvoidTranscodingAlg = disableRtcAvoidTranscodingAlg;
    }

    public boolean isDisableRtcAvoidTranscodingAlg() {
        return disableRtcAvoidTranscodingAlg;
    }

    @Override
    public int compare(Codec c1, Codec c2) {
        if (priorityCodecs != null) {
            // A lower list index means higher preference, so an ascending sort follows the list
            // order. Codecs absent from the list all get MAX_VALUE and tie with each other.
            return Integer.compare(positionOf(c1), positionOf(c2));
        }
        // The arguments are swapped so that a higher priority sorts first.
        return Integer.compare(c2.getPriority(), c1.getPriority());
    }

    private int positionOf(Codec codec) {
        for (int i = 0; i < priorityCodecs.size(); i++) {
            Codec p = priorityCodecs.get(i);
            // Names match ignoring case and rates must be equal. The first match wins, and list
            // entries without a name never match.
            if (p.getName() != null && p.getName().equalsIgnoreCase(codec.getName())
                    && p.getSampleRate() == codec.getSampleRate()) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }
}
