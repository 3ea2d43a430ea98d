package com.norvanix.media.utils.buffer;

class PlaybackClock {

	private long mediaTime = -1;
	private long wallTime = -1;

	public long currentTime() {

		if (mediaTime == -1) {
			return 0;
		}

		// Media time advances at wall-clock speed from the moment it was set; before that it reads
		// 0.
		return System.currentTimeMillis() - wallTime + mediaTime;

	}

	public void setMediaTime(long mediaTime) {
		this.mediaTime = mediaTime;
		this.wallTime = System.currentTimeMillis();
	}

	public boolean hasTime() {
		// Only the -1 sentinel counts as unset, so a clock anchored at timestamp 0 is treated as
		// having time.
		return mediaTime != -1;
	}

	public void reset() {
		mediaTime = -1;
		wallTime = -1;
	}

}
