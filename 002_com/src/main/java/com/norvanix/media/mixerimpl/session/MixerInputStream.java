/*
 * Base buffer for one mixer input. Frames sit in a TreeMap keyed by sync time in ms, after
 * timeOffset is subtracted, and every access is guarded by a lock object passed in by the caller.
 * Producers call add; BufferController inspects and re-times the buffer through getFirstTime,
 * getLastTime, seekKey, discardUntil and shift. The mixer drains frames with poll or pollExpired,
 * which deliver only while the owning stream's sync state is not BUFFERING (poll) or is BUFFERED
 * (pollExpired). close stops add and clears the buffer, and subclasses supply wrap and onEmpty.
 */
package com.norvanix.media.mixerimpl.session;

import com.norvanix.media.mixer.stream.InputStream;
import com.norvanix.media.mixer.stream.TimedData;
import com.norvanix.media.mixer.MixerClock;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Abstract Input stream
 */
public abstract class MixerInputStream<In extends TimedData, Out extends TimedData>  implements InputStream<In, Out> {
    protected final MixerClock mixer;
    /**
     * Keys are unique sync times, kept in ascending order so the first entry is the oldest frame.
     */
    protected final TreeMap<Long, Out> frames = new TreeMap<Long, Out>();
    protected boolean running = true;
    /**
     * Becomes true once a poll delivers and false when poll finds the buffer empty; isPolled
     * reports it.
     */
    protected boolean delivering = false;

	protected long lastInputTime = -1;
	private final String id; // stream id
	protected final Object lock;
	
    /**
     * Subtracted from each incoming frame time. shift lowers it by the same delta, so later frames
     * continue after the shifted ones.
     */
    protected long timeOffset;
    protected final MixerStream stream;

    
    public MixerInputStream(MixerClock mixer, long timeOffset, String id,  MixerStream stream, Object lock) {
		this.mixer = mixer;
		this.timeOffset = timeOffset;
		this.id = id;
		this.stream = stream;
		this.lock = lock;
	}
    
    /**
     * Shift data in buffer
     * @param delta time delta ms
     */
    public void shift(long delta) {
		synchronized (lock) { 
		// Keys change, so entries are rebuilt from a copy instead of being changed in place.
		// Example: keys 100 and 120 with delta 50 become 150 and 170, and timeOffset 0 becomes
		// -50, so a later frame stamped 140 lands at 190.
		TreeMap<Long, Out> copy = new TreeMap<Long, Out>(frames);
		frames.clear();
		
		for (Map.Entry<Long, Out> entry : copy.entrySet()) {
			entry.getValue().setSyncTime(entry.getKey() + delta);
			frames.put(entry.getKey() + delta, entry.getValue());
		}
		copy.clear();
		timeOffset -= delta;				
		}
    }
	
    
    @Override
    public long getIdleTime()
	{
		// Before any input lastInputTime is -1, so the idle time is the mixer time plus 1.
		return mixer.getTime() - lastInputTime;
	}
    
    @Override
    public long getBufferedDuration() {
		synchronized (lock) { 
		if (frames.isEmpty()) {
			return 0;
		}
		// A single frame reports 1 ms, so a non-empty buffer never reads as 0.
		if (frames.size() == 1) return 1;
		return frames.lastKey() - frames.firstKey();
		}
    }


    public boolean isReady() {
		return true;
	}

	@Override
    public synchronized void close() {
		synchronized (lock) { 
		this.running = false;
		frames.clear();
		}
	}
	
	@Override
	public Out poll() {
		synchronized (lock) { 
        if (frames.isEmpty()) {
        	// Drained buffer: the subclass hook runs first, then delivering is cleared.
        	onEmpty();
        	delivering = false;
            return null;
        }
		
		// While BUFFERING nothing is delivered, but the frames stay buffered.
		if (stream.getSync().equals(StreamState.BUFFERING)) {
			return null;
		}
		
		delivering = true;
		return frames.pollFirstEntry().getValue();
		}
	}
	
    protected abstract void onEmpty();

	@Override
	public ArrayList<Out> pollExpired(long time) {
		ArrayList<Out> res = new ArrayList<Out>();
		synchronized (lock) { 
		if (stream.getSync().equals(StreamState.BUFFERED)) {
			delivering = true;
			// Takes every frame whose key is at or before time, oldest first.
			while (!frames.isEmpty() && time >= frames.firstKey()) {
				res.add(frames.pollFirstEntry().getValue());
			}
		}
		}
		return res;
	}
     
    /**
     * Seek the closest key to the end of buffer
     * @param bufferLength in ms
     * @return key at the given distance from the end of buffer
     */
	public long seekKey(long bufferLength) {
		synchronized (lock) { 
		// Needs a non-empty buffer, since TreeMap.lastKey throws on an empty one. A buffer shorter
		// than bufferLength returns its last key, so the whole buffer counts as old.
		if (getBufferedDuration() < bufferLength) return frames.lastKey();
		Long key = frames.lastKey() - bufferLength;
		// Reached with one frame: duration 1 and bufferLength 1 give a target below the first key,
		// so the first key is returned.
		if (key < frames.firstKey()) return frames.firstKey();
		// Example: keys 0, 20, …, 1000 with bufferLength 300 give target 700 and return 700; a
		// target falling between keys returns the key below it.
		return frames.floorKey(key);
		}
	}
    	
	public void discardUntil(long key) {
		synchronized (lock) { 
		// The given key is included, so discarding up to a sink's own first key removes that
		// frame.
		while (!frames.isEmpty() && key >= frames.firstKey()) {
			frames.pollFirstEntry();
		}
		}
    }

	@Override
	public void add(In frame) {
		synchronized (lock) { 
		if (!running) return;
		// Same key rule as the audio stream: subtract timeOffset, then move up by 1 ms until the
		// key is free.
		long syncTime = frame.getSyncTime() - timeOffset;
		while (frames.containsKey(syncTime)) {
			syncTime++;
		}
		
		frame.setSyncTime(syncTime);		
		frames.put(syncTime, wrap(frame));
		lastInputTime = mixer.getTime();
		}
    }

	protected abstract Out wrap(In frame);

	@Override
	public long getFirstTime() {
		synchronized (lock) { 
		// -1 stands for empty; BufferController's alignStartTimes treats it as absent.
		if (frames.isEmpty()) return -1;
		return frames.firstKey();
		}
    }

	public long getLastTime() {
		synchronized (lock) { 
		if (frames.isEmpty()) return -1;
		return frames.lastKey();
		}
    }

	@Override
	public String getName() {
		return id;
	}

    @Override
    public boolean isPolled() {
        synchronized (lock) { 
        return delivering;
        }
    }
    
	@Override
	public String toString() {
		return "InputStream{" +
				"running=" + running +
				", lastIncomingDataTime=" + lastInputTime +
				", id='" + id + '\'' +
				'}';
	}

	
}
