/*
 * Container for the sample table: description, time-to-sample, sync samples, sample-to-chunk,
 * sample sizes, chunk offsets in 32-bit or 64-bit form, and shadow sync. The stream constructor
 * reads child headers until the body is used up, passes each known type to its parser, and hands
 * other types to UnknownBox without keeping them. write and getSize visit the children that are
 * set in one fixed order, so they agree as long as each child's getSize matches what that child
 * writes. getChunkOffsetBox hides which offset form is present.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Sample Table Box handler.
 */
public class SampleTableBox extends AbstractAtom {

	private SampleDescriptionAtom sampleDescription;

	private TimeToSampleBox timeToSample;

	private SyncSampleAtom syncSample;

	private SampleToChunkAtom sampleToChunk;

	private SampleSizeBox sampleSize;

	/**
	 * Both offset forms may be set at the same time; both would then be written and counted.
	 */
	private StcoBox chunkOffset;

	private ChunkOffset64Box chunkOffset64;

	private ShadowSyncSampleAtom shadowSync;

	public SampleTableBox() {
		super("stbl");
	}

	public SampleTableBox(InputStream in, int size) throws IOException {
		super("stbl");
		// The 8-byte stbl header has already been consumed, and size tracks the remaining body.
		size -= 8;
		while (size > 0) {
			int m = readInt(in);
			String type = readFourCc(in);
			// A child smaller than its own 8-byte header is rejected; with a size of 0 the loop
			// would not shrink size.
			if (m < 8) {
				throw new IOException("Invalid box size: " + m);
			}
			switch (type) {
				// A repeated type overwrites the earlier child of that type.
				case "stsd": {
					sampleDescription = new SampleDescriptionAtom(in, m);
				} break;
				case "stts": {
					timeToSample = new TimeToSampleBox(in, m);
				} break;
				case "stss": {
					syncSample = new SyncSampleAtom(in, m);
				} break;
				case "stsc": {
					sampleToChunk = new SampleToChunkAtom(in, m);
				} break;
				case "stsz": {
					sampleSize = new SampleSizeBox(in, m);
				} break;
				case "stco": {
					chunkOffset = new StcoBox(in, m);
				} break;
				case "co64": {
					chunkOffset64 = new ChunkOffset64Box(in, m);
				} break;
				case "stsh": {
					shadowSync = new ShadowSyncSampleAtom(in, m);
				} break;
				default: {
					new UnknownBox(in, m);
				}
			}
			// Subtracting the full child size relies on each child parser consuming exactly that
			// child's body.
			size -= m;
		}
	}

	public SampleDescriptionAtom getSampleDescription() {
		return sampleDescription;
	}

	public TimeToSampleBox getTimeToSample() {
		return timeToSample;
	}

	public SyncSampleAtom getSyncSample() {
		return syncSample;
	}

	public SampleToChunkAtom getSampleToChunk() {
		return sampleToChunk;
	}

	public SampleSizeBox getSampleSize() {
		return sampleSize;
	}

	public StcoBox getChunkOffset() {
		return chunkOffset;
	}

	public ChunkOffset64Box getChunkOffset64() {
		return chunkOffset64;
	}

	public ShadowSyncSampleAtom getShadowSync() {
		return shadowSync;
	}

	public void setSampleDescription(SampleDescriptionAtom sampleDescription) {
		this.sampleDescription = sampleDescription;
	}

	public void setTimeToSample(TimeToSampleBox timeToSample) {
		this.timeToSample = timeToSample;
	}

	public void setSyncSample(SyncSampleAtom syncSample) {
		this.syncSample = syncSample;
	}

	public void setSampleToChunk(SampleToChunkAtom sampleToChunk) {
		this.sampleToChunk = sampleToChunk;
	}

	public void setSampleSize(SampleSizeBox sampleSize) {
		this.sampleSize = sampleSize;
	}

	public void setChunkOffset(StcoBox chunkOffset) {
		this.chunkOffset = chunkOffset;
	}

	public void setChunkOffset64(ChunkOffset64Box chunkOffset64) {
		this.chunkOffset64 = chunkOffset64;
	}

	public void setShadowSync(ShadowSyncSampleAtom shadowSync) {
		this.shadowSync = shadowSync;
	}

	@Override
	public void write(RandomAccessFile out) throws IOException {
		// The size written first is computed from the children, so every child must be fully built
		// before this is called.
		out.writeInt(getSize());
		out.write(getTypeBytes());

		if(sampleDescription != null) {
			sampleDescription.write(out);
		}
		if(timeToSample != null) {
			timeToSample.write(out);
		}
		if(syncSample != null) {
			syncSample.write(out);
		}
		if(sampleToChunk != null) {
			sampleToChunk.write(out);
		}
		if(sampleSize != null) {
			sampleSize.write(out);
		}
		if(chunkOffset != null) {
			chunkOffset.write(out);
		}
		if(chunkOffset64 != null) {
			chunkOffset64.write(out);
		}
		if(shadowSync != null) {
			shadowSync.write(out);
		}
	}

	@Override
	public int getSize() {
		int size = 8;

		// The sizes of the children that are set, plus 8, summed in the same order write uses; an
		// empty table is 8 bytes.
		if(sampleDescription != null) {
			size += sampleDescription.getSize();
		}
		if(timeToSample != null) {
			size += timeToSample.getSize();
		}
		if(syncSample != null) {
			size += syncSample.getSize();
		}
		if(sampleToChunk != null) {
			size += sampleToChunk.getSize();
		}
		if(sampleSize != null) {
			size += sampleSize.getSize();
		}
		if(chunkOffset != null) {
			size += chunkOffset.getSize();
		}
		if(chunkOffset64 != null) {
			size += chunkOffset64.getSize();
		}
		if(shadowSync != null) {
			size += shadowSync.getSize();
		}
		return size;
	}

	/**
	 * Prefers the 32-bit table and falls back to co64, so the result is null when neither is
	 * present.
	 */
	public ChunkOffsets getChunkOffsetBox() {
		if (chunkOffset != null) {
			return chunkOffset;
		} else {
			return chunkOffset64;
		}
	}

	@Override
	public String toString() {
		return "STBL{" +
				"stsd=" + sampleDescription +
				", stts=" + timeToSample +
				", stss=" + syncSample +
				", stsc=" + sampleToChunk +
				", stsz=" + sampleSize +
				", stco=" + chunkOffset +
				", co64=" + chunkOffset64 +
				", stsh=" + shadowSync +
				'}';
	}
}
