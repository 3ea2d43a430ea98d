package com.norvanix.media.mixer.stream;

import java.util.ArrayList;

/**
 * In is the type added and Out the type polled, and the two may differ. Both carry a sync time
 * through TimedData.
 */
public interface InputStream<In extends TimedData, Out extends TimedData> {

    /**
     * Check if stream has data to mix
     *
     * @param time current mixer time
     */
    boolean isReady(long time);

    /**
     * Get time in miliseconds since last incoming data was received
     */
    long getIdleTime();

    /**
     * Get possible stream delay in miliseconds
     */
    long getBufferedDuration();

    /**
     * Remove all data from stream
     */
    void close();

    /**
     * Poll first object
     */
    Out poll();

    /**
     * Pool frames from stream queue
     *
     * @param time  current mixer time
     * @param delay stream delay
     */
    ArrayList<Out> pollFrames(long time, long delay);

    /**
     * Default returns null, not an empty list; callers must handle null.
     */
    default ArrayList<Out> pollExpired(long time) {
        // Callers that loop over the result have to check it for null first.
        return null;
    }


    /**
     * Add data into stream queue
     */
    void add(In obj);

    /**
     * Return the first frame time to match with mixer
     */
    long getFirstTime();

    String getName();

    /**
     * True once poll or pollFrames has been called at least once.
     */
    boolean isPolled();
}
