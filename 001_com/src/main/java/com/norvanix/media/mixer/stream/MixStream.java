/*
 * Contract for per-peer buffers the mixer reads from; unless overridden, lastActivity reports -1
 * and the single-argument poll returns null.
 */
package com.norvanix.media.mixer.stream;

import java.util.ArrayList;

public interface MixStream<In extends MixFrame, Out extends MixFrame> {
    boolean isReady(long syncTime);

    default long lastActivity() {
        return -1;
    }

    long buffered();

    void close();

    Out poll();

    ArrayList<Out> poll(long syncTime, long step);

    default ArrayList<Out> poll(long syncTime) {
        return null;
    }

    void add(In frame);

    void drop(long syncTime);

    long nextDataTime();

    String getId();

    boolean isParticipatedInMix();
}
