package com.norvanix.media.stats;

/**
 * Counter for measurement of rate like bandwidth or FPS
 */
public class RateWindow {

	RateBucket[] buckets;
	int total;
	int samples;
	long base;
	int head;
	int windowSize;
	int size;
	float scale;

	/**
	 * Creates window for max N samples
	 * @param windowSize how many samples to remember
	 * @param scale factor for rate
	 */
	public RateWindow(int windowSize, float scale) {
		this.windowSize = windowSize;
		this.size = this.windowSize;
		this.buckets = new RateBucket[size];
		for (int i = 0; i < size; i++) {
			buckets[i] = new RateBucket();
		}
		this.total = 0;
		this.samples = 0;
		// -size marks the window as not started; isStarted checks for that value.
		this.base = -size;
		this.head = 0;
		this.scale = scale;
	}

	/**
	 * Clears window counter
	 */
	public void reset() {
		total = 0;
		samples = 0;
		base = -windowSize;
		head = 0;
		size = windowSize;
		for (int i = 0; i < windowSize; i++) {
			buckets[i].reset();
		}
	}

	/**
	 * Add timestamped data point to window
	 * @param value measured value
	 * @param time relative moment of measure
	 */
	public synchronized void record(long value, long time) {
		// Samples older than the window start are dropped.
		if (time < base) return;
		if (isStarted()) {
			advance(time);
		} else  {
			base = time;
		}
		// Offset from the window start picks the bucket, wrapping once around the ring.
		int pos = (int) (time - base);
		int index = head + pos;
		if (index >= windowSize) {
			index -= windowSize;
		}
		buckets[index].sum += value;
		buckets[index].count++;
		total += value;
		samples++;
	}

	public synchronized long getRate(long time) {
		advance(time);
		// Window length in time units, inclusive of both ends.
		long duration = time - base + 1;
		// Returns 0 with no samples, for a window of one unit, or for a single sample before the
		// window is full.
		if (samples == 0 || duration <= 1 || (samples <= 1 && duration < size)) {
			return 0;
        } else {
        	// With scale 1 the raw total is returned; otherwise, e.g. 30 frames over a duration of
        	// 1000 at scale 1000 give 30 per second.
        	float factor = scale == 1 ? scale : scale / duration;
        	return (long) (total * factor);
        }
	}

	private void advance(long time) {
		if (!isStarted()) return;
		long start = time - size + 1;
        if (start <= base) return;
        // Drops expired buckets from the head; once the window is empty the loop stops and base
        // jumps straight to the new start.
        while (samples > 0 && base < start) {
            RateBucket bucket = buckets[head];
            total -= bucket.sum;
            samples -= bucket.count;
            buckets[head].reset();
            if (++head >= windowSize) {
                head = 0;
            }
            base++;
        }
        base = start;
    }

	boolean isStarted() {
		return base != -windowSize;
	}

	class RateBucket {
		public long sum = 0;
		public long count = 0;
		public void reset() {
			sum = 0;
			count = 0;
		}
	}

}
