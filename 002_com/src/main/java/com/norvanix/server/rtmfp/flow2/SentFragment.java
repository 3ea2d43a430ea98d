/*
 * Keeps one sent fragment's payload and bookkeeping so it can be sent again: its sequence, stage,
 * flags, how many repeats were asked for, and the stage it was last sent at. lastSent starts equal
 * to the sequence. clone builds a new instance that shares the same data array.
 */
package com.norvanix.server.rtmfp.flow2;

import java.util.Set;

public class SentFragment {
	private int stage;
	private byte flags;
	private int sequence;
	private int lastSent;
	private int repeats = 0;
	private byte[] data;
	private int ackedCount;

	/**
	 * Leaves every number at zero and data null until the setters run.
	 */
	public SentFragment() {
		
	}
	
	public SentFragment(int stage, byte flags, int sequence, byte[] data) {
		this.stage = stage;
		this.flags = flags;
		this.sequence = sequence;
		this.lastSent = sequence;
		this.data = data;
	}

	public int getAckedCount() {
		return ackedCount;
	}

	public void setAckedCount(int ackedCount) {
		this.ackedCount = ackedCount;
	}

	public int getRepeats() {
		return repeats;
	}

	public void incrementRepeats() {
		repeats++;
	}

	public void setRepeats(int repeats) {
		this.repeats = repeats;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getStage() {
		return stage;
	}

	public void setStage(int stage) {
		this.stage = stage;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public byte getFlags() {
		return flags;
	}

	public void setFlags(byte flags) {
		this.flags = flags;
	}

	public int getLastSent() {
		return lastSent;
	}

	public void setLastSent(int lastSent) {
		this.lastSent = lastSent;
	}

	boolean isPending(Set<Integer> pendingFragments, int sentStage) {
		if (!pendingFragments.contains(sequence))
			return false;

		// Example: sequence 7 with ackedCount 5 is pending at sentStage 8, but not at sentStage 7,
		// since both values must be strictly below sentStage.
		boolean pending = sequence < sentStage && ackedCount < sentStage;

		return pending;
	}

	@Override
	public String toString() {
		return "s:" + sequence + " p:" + stage + " m:" + ackedCount;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// lastSent is not copied: the constructor resets it to the sequence, so a clone of a
		// fragment last sent at stage 50 reports its sequence again.
		SentFragment f = new SentFragment(stage, flags, sequence, data);
		f.setRepeats(repeats);
		f.setAckedCount(ackedCount);
		return f;
	}
}
