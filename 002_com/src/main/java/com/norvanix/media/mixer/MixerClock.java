package com.norvanix.media.mixer;

/**
 * Mixer clock shows mixed media time from the beginning of mix.
 * Shows 0 unless start is called
 */
public class MixerClock {
    private long baseTime = -1L;
    private long startTime = -1L;

    /**
     * Milliseconds since start plus baseTime; 0 while stopped.
     */
    public long getTime() {
        if (baseTime == -1L) {
            //clock is not started yet
            return 0;
        } else {
            return System.currentTimeMillis() - startTime + baseTime;
        }
    }

    /**
     * Restarting resets elapsed time to baseTime.
     */
    public void start(long baseTime) {
        this.baseTime = baseTime;
        this.startTime = System.currentTimeMillis();
    }

    public boolean isStarted() {
        return this.baseTime != -1L;
    }

    public void stop() {
        this.baseTime = -1L;
        this.startTime = -1L;
    }

}
