/*
 * Tracks the highest timestamp returned; after resetToLast, inputs at or below that value are
 * bumped one past the last one handed out.
 */
package com.norvanix.media.utils;

public class TimestampGenerator {
    private long lastTimestamp = Long.MIN_VALUE;
    private long nextTimestamp = Long.MIN_VALUE;
    public TimestampGenerator() {
    }
    
    public long stamp(long timestamp) {
        // E.g. after 10 and 20, then resetToLast, stamp(15) gives 21 and stamp(21) gives 22;
        // larger inputs pass through unchanged.
        if (timestamp <= nextTimestamp) {
        	timestamp = nextTimestamp + 1;
        	nextTimestamp = timestamp;
        }
    	if (lastTimestamp < timestamp) {
    		lastTimestamp = timestamp;
    	}
    	return timestamp;
    }
    
    public void resetToLast() {
    	nextTimestamp = lastTimestamp;
    }
	
	
	
}
