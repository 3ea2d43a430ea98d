/*
 * Common type for chunk offset tables, which lets callers read offsets and write either the stco
 * or the co64 form.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Chunk offset box common interface.
 */
public interface ChunkOffsets {

	long[] getChunkOffsets();

	ArrayList<Long> getOffsetList();

	void write(RandomAccessFile out) throws IOException;

	int getSize();

}
