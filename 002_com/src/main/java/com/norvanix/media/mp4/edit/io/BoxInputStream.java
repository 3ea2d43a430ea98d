package com.norvanix.media.mp4.edit.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream over an MP4 file that counts the bytes consumed, so that sample offsets given
 * in the chunk offset boxes can be found in the stream. mark/reset moves the count back too.
 */
public class BoxInputStream extends FilterInputStream {

	/**
	 * This counts bytes from the start of this wrapper. It equals the file offset only when the
	 * wrapped stream starts at byte 0.
	 */
	private long position;
	private long markPosition;

	public BoxInputStream(InputStream in) {
		super(in);
	}

	/**
	 * @return absolute position in the file of the next byte to be read
	 */
	public long getPosition() {
		return position;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0) {
			position++;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int total = 0;
		// reads until the buffer is full or the stream ends, the box readers expect whole fields
		while (total < len) {
			int n = super.read(b, off + total, len - total);
			if (n < 0) {
				break;
			}
			total += n;
			position += n;
		}
		// Returns -1 only when nothing was read for a non-zero length. A short count means the
		// stream ended.
		return total == 0 && len > 0 ? -1 : total;
	}

	@Override
	public long skip(long n) throws IOException {
		long total = 0;
		while (total < n) {
			long skipped = super.skip(n - total);
			// skip may return 0 before the end of the stream. Reading one byte tells the end of
			// the stream apart from a skip that made no progress.
			if (skipped <= 0) {
				if (super.read() < 0) {
					break;
				}
				skipped = 1;
			}
			total += skipped;
		}
		// The bytes consumed by single-byte reads are included in this count, so position stays
		// exact.
		position += total;
		return total;
	}

	@Override
	public synchronized void mark(int readlimit) {
		super.mark(readlimit);
		markPosition = position;
	}

	@Override
	public synchronized void reset() throws IOException {
		super.reset();
		position = markPosition;
	}
}
