/*
 * Base class for one kind of mixer, parameterised by an input frame type T and an output frame
 * type O. It holds the root mixer and clock it is shared with, plus mutable fields used by
 * subclasses. Subclasses supply the mixing of stream lists into RTP packets, either as a single
 * list or per stream in MCU style, along with per-stream encoder creation and closing.
 */
package com.norvanix.media.mixer;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.mixer.stream.MixFrame;
import com.norvanix.media.mixer.stream.MixStream;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractMixer<T extends MixFrame,O extends MixFrame> {

	protected final Mixer rootMixer;
	protected final MixerClock clock;
	
	protected long ts = 0;
	/**
	 * Stays -1 until a subclass sets it, so getSyncTime returns -1 before then.
	 */
	protected double syncTime = -1;
	protected int sn = 0;
	protected int pt = 0;
	
	protected boolean running = true;
	
	protected AbstractMixer(Mixer rootMixer, MixerClock clock) {
		this.rootMixer = rootMixer;
		this.clock = clock;
	}
	
	public long getSyncTime() {
		return Math.round(syncTime);
	}
	
	public abstract long getNextSyncTime();
	
	public abstract void close();

	/**
	 * Mixing stream data
	 */
	public abstract List<RtpPacket> mix(List<MixStream<T, O>> mixStreams);
	
	/**
	 * Mixing RTP data (for MCU)
	 */
	public abstract Map<String, List<RtpPacket>> mixMCUStyle(List<MixStream<T, O>> mixStreams, Set<String> skipStreams);
	
	/**
	 * Returns SDP
	 */
	public abstract String getMediaDescription();
	
	/**
	 * Creates encoder for stream
	 * @param streamKey
	 */
	public abstract void createEncoder(String streamKey);

	/**
	 * Closes encoder for stream
	 * @param streamKey
	 */
	public abstract void closeEncoder(String streamKey);

	/**
	 * The default skips no streams; subclasses may override it.
	 */
	public Collection<String> getSkippedStreams() { return Collections.emptyList(); };

	public int getPt() {
		return pt;
	}
}
