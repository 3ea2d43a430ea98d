package com.norvanix.media.stats;

/**
 * Ring of buckets, one per time unit, covering the last capacity units. The rate is the spread of
 * the sample values between the oldest and newest filled buckets, divided by the window duration.
 */
public class RateEstimator {
    Bucket[] buckets;

    /** Count the number of events over the time window */
    int count;

    /**
     * Time of the first event in the time window. If this value is negative, it
     * means that the rate estimator has been initialized but has not yet
     * received the first event.
     */
    long windowStart;

    /** Index of the first bucket */
    int head;

    /**
     * Maximum number of buckets
     */
    int capacity;

    /**
     * The current length of the window in buckets
     */
    int windowLength;

    /** Index of the bucket that received the latest sample */
    int lastIndex=0;

    public RateEstimator(int capacity) {
        this.capacity = capacity;
        this.windowLength = this.capacity;
        buckets = new Bucket[windowLength];

        for (int i = 0; i < windowLength; i++) {
            buckets[i] = new Bucket();
        }

        this.count = 0;
        // The negative sentinel -capacity marks that no sample has arrived yet, as checked by
        // isInitialized.
        this.windowStart = -windowLength;
        this.head = 0;
    }

    /**
     * Reset the rate estimator
     */
    public void reset() {
        count = 0;
        windowStart = -capacity;
        head = 0;
        windowLength = capacity;

        for (int i = 0; i < capacity; i++) {
            buckets[i].clear();
        }
    }

    /**
     * Samples timed before the window start are dropped. The first sample anchors the window at
     * its own time.
     */
    public synchronized void addSample(long time_value, long currentTime) {
        if(currentTime < windowStart){
            return;
        }
        if (isInitialized()) {
            evictOldBuckets(currentTime);
        } else {
            windowStart = currentTime;
        }

        int totalOffset = (int)(currentTime - windowStart);
        // The offset wraps at most once. This holds because eviction keeps currentTime within
        // windowLength units of windowStart.
        int offset = head+totalOffset;
        if(offset>=capacity){
            offset-=capacity;
        }
        buckets[offset].addTime(time_value);
        lastIndex = offset;
        count++;
    }

    /**
     * Get the estimated rate taking into account data available for
     * the current window
     *
     * @param currentTime
     *            is the current time
     *
     * @return an estimate of the event rate
     */
    public synchronized double getRate(long currentTime) {
        evictOldBuckets(currentTime);

        // Inclusive span. For example, windowStart 100 and currentTime 109 give a duration of 10.
        final long duration = currentTime - windowStart + 1;

        /*
         * After evicting the oldest samples, and if no new sample has arrived
         * yet, we have a rate of zero (no event received in the latest window).
         * We also consider the rate to be zero if the window spans a single
         * time slot.
         */
        if (count == 0 || duration <= 1) {
            return 0;
        }
        /*
         * We cannot have a good estimate of the rate when we have less than one
         * window worth of data and less than two samples.
         */
        if (count <= 1 && duration < windowLength) {
            return 0;
        }
        // Walks from the head to the first non-empty bucket, stopping at the newest bucket if all
        // earlier buckets are empty.
        int i=head;

        while(buckets[i].count==0&&i!=lastIndex){
            if(i>=capacity-1)
                i=0;
            else
                i++;
        }
        long firstTime = buckets[i].getFirstTime();
        final double dev = buckets[lastIndex].getLastTime() - firstTime;
        return dev / duration;
    }

    /**
     * Clears the buckets that fall before currentTime - windowLength + 1 and moves the window
     * start up to that point.
     */
    private void evictOldBuckets(long currentTime) {
        if (!isInitialized()) {
            return;
        }

        long windowStartTime = currentTime - windowLength + 1;
        if (windowStartTime <= windowStart) {
            return;
        }

        while (count > 0 && windowStart < windowStartTime) {
            Bucket oldest = buckets[head];
            count -= oldest.count;
            buckets[head].clear();
            head++;
            if (head >= capacity) {
                head = 0;
            }
            windowStart += 1;
        }
        windowStart = windowStartTime;
    }

    boolean isInitialized() {
        return windowStart != -capacity;
    }



    /**
     * Keeps the first and last values added in one time slot. A value of 0 is treated as unset, so
     * a bucket with a single sample reports that sample as its last value too.
     */
    static class Bucket {
        public long firstTime = 0;

        public long lastTime = 0;

        public int count = 0;

        public void addTime(long addTime){

            if(firstTime == 0){
                firstTime=addTime;
            }else
                lastTime=addTime;
            count++;
        }

        public long getFirstTime() {
            return firstTime;
        }

        public long getLastTime() {
            return lastTime>0?lastTime:firstTime;
        }

        public void clear() {
            firstTime = 0;
            lastTime = 0;
            count = 0;
        }
    }

}
