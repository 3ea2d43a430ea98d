package com.norvanix.media.mixerimpl.session;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Video Mixer stream
 */
public class VideoStream extends MixerInputStream<VideoFrame, VideoFrame> {
	
    private final static Logger LOG = LoggerFactory.getLogger(VideoStream.class);


	private final int videoBufferLength;
    private final boolean displayStreamName;
    private final boolean debugMode;
	private final VoiceActivityFilter voiceActivity;
	private VideoFrame lastFrame;
	private final MixerConfig config;

    public VideoStream(MixerClock mixer, long timeOffset, String id, MixerStream stream, Object lock, MixerConfig config) {
		super(mixer, timeOffset, id, stream, lock);
		this.voiceActivity  = new VoiceActivityFilter(stream, config);
		this.config = config;
		this.videoBufferLength = config.getMixerVideoBufferLength();
        displayStreamName = config.isMixerDisplayStreamName();
        debugMode = config.isMixerDebugMode();
    }

	@Override
	public void add(VideoFrame frame) {
		synchronized (lock) {
			if (!running) return;
			
			// Take a reference for the buffer. It is released when the frame is dropped, discarded
			// or the stream closes.
			frame.frame.incrementRef();
			
			super.add(frame);
			if (LOG.isTraceEnabled()) LOG.trace("Add video frame "+frame.getSyncTime()+" stream "+frame.streamId);
	
			// Keeps at most videoBufferLength frames by evicting the oldest and releasing its
			// reference.
			if (frames.size() > videoBufferLength) {
				LOG.warn("Drop video frame from mixer's buffer");
				VideoFrame f = frames.pollFirstEntry().getValue();
				f.frame.decrementRef();
			}
		}
	}

	/**
	 * Returns the frames due by the given time, or the held last frame
	 * when no frame is due.
	 */
	@Override
	public ArrayList<VideoFrame> pollExpired(long time) {
		synchronized (lock) {
			ArrayList<VideoFrame> res = new ArrayList<VideoFrame>();
			
			if (running) {
				// Any state other than BUFFERED repeats the held frame, so the layout keeps
				// showing the last picture.
				if (!stream.getSync().equals(StreamState.BUFFERED)) {
					appendHeldFrame(res);
				} else if (frames.isEmpty()) {
					onEmpty();
					appendHeldFrame(res);
				} else if (drainDueFrames(res, time)) {
					// Frames were delivered: release the previously held frame
					// and hold the last delivered one.
					if (lastFrame != null) {
						lastFrame.frame.decrementRef();
					}
					// The buffer's reference of the last delivered frame passes to the caller, so
					// one more reference is taken for holding it.
					lastFrame = res.get(res.size() - 1);
					lastFrame.frame.incrementRef();
				} else {
					appendHeldFrame(res);
				}
			}
			
			applyVoiceActivity(res);
			stampSyncTime(res);
			
			return res;
		}
	}

	/**
     * Input buffer is empty
	 */
    @Override
	protected void onEmpty() {
		// Running dry stops sync, which sends the stream back to buffering.
		stream.stopSync();
	}

	private void applyVoiceActivity(final ArrayList<VideoFrame> frames) {
		voiceActivity.filterFrames(frames);
	}

	/**
	 * Stamp the buffered duration on every returned frame. Only applied when
	 * stream names are displayed in debug mode.
	 *
	 * @param frames collected frames
	 */
	private void stampSyncTime(final ArrayList<VideoFrame> frames) {
		if (!displayStreamName || !debugMode) {
			return;
		}
		// Every frame in one batch gets the same value, the buffer depth measured after polling.
		final long displayTime = getBufferedDuration();
		final Iterator<VideoFrame> iterator = frames.iterator();
		while (iterator.hasNext()) {
			VideoFrame frame = iterator.next();
			frame.displayTime = displayTime;
		}
    }

	@Override
	public void discardUntil(long key) {
		synchronized (lock) { 
		while (!frames.isEmpty() && key >= frames.firstKey()) {
			VideoFrame f = frames.pollFirstEntry().getValue();
			f.frame.decrementRef();
		}
		}
	}

	/**
	 * Hold the last video frame. Appends the held frame to {@code result}, if any,
	 * taking a new reference on it.
	 *
	 * @param result list of returned frames
	 */
	private void appendHeldFrame(final ArrayList<VideoFrame> result) {
    	// Each returned copy carries its own reference, which the consumer must release.
    	if (lastFrame != null) {
    		lastFrame.frame.incrementRef();
    		result.add(lastFrame);
		}
    }

	/**
	 * Drain all buffered frames whose timestamp has been reached by the given
	 * deadline into the result list.
	 *
	 * @param result list to append drained frames to
	 * @param time current deadline
	 * @return true if the result list is not empty
	 */
	private boolean drainDueFrames(ArrayList<VideoFrame> result, long time) {
		while (!frames.isEmpty() && time >= frames.firstKey()) {
			VideoFrame f = frames.pollFirstEntry().getValue();
			result.add(f);
		}
		return !result.isEmpty();
	}

	@Override
    public boolean isReady(long time) {
		// Readiness by time is never reported for video.
		return false;
	}

	@Override
	public synchronized void close() {
		synchronized (lock) { 
		if (!running) return;
		
		Collection<VideoFrame> values = frames.values();
		for (VideoFrame f : values) {
			f.frame.decrementRef();
		}

		// Release the held frame
		if (lastFrame != null) {
			// The held frame is released only here. Later polls return nothing because running
			// goes false.
			lastFrame.frame.decrementRef();
		}

		super.close();
		}
	}
	
	@Override
	public ArrayList<VideoFrame> pollFrames(long start, long end) {
		return null;
	}

	@Override
	public long getFirstTime() {
		synchronized (lock) { 
		long result = super.getFirstTime();
		// With an empty buffer, the held frame's time stands in, so alignment still has a start
		// point.
		if (result == -1 && lastFrame != null) {
			result = lastFrame.frame.getSyncTime();
		}
		return result;
		}
	}
	
    @Override
	public String toString() {
		return "VideoStream " + super.toString();
	}

	@Override
	protected VideoFrame wrap(VideoFrame frame) {
		return frame;
	}

}
