package com.norvanix.media.stats;

import java.nio.ByteBuffer;

public class RingBuffer {

	private ByteBuffer buffer;
	private ByteBuffer readOnlyView;
	private int readPos;
	private int size;
	private int capacity;
	private final int threshold;
	private final Object lock = new Object();

	public RingBuffer(int size, int threshold) {
		// The threshold cannot exceed the buffer size; equal values are allowed.
		if (threshold > size) throw new IllegalArgumentException("Size must be greater then target");
		this.buffer = ByteBuffer.allocateDirect(size);
		this.readOnlyView = buffer.asReadOnlyBuffer();
		this.readPos = 0;
		this.size = 0;
		this.threshold = threshold;
		this.capacity = size;
	}

	public RingBuffer(int size) {
		// Defaults the wake-up threshold to half the capacity, e.g. 1024 gives 512.
		this(size, size / 2);
	}

	public int getSize() {
		return size;
	}

	public int getCapacity() {
		return capacity;
	}

	/**
	 * Get contents of buffer as ByteBuffer view
	 * <p>
	 * Returned ByteBuffer is not write able. Consumer must copy data from buffer.
	 * Returned buffer is valid only until next invocation of this method or
	 * any method modifying buffer contents.
	 * @return ByteBuffer if buffer contents are not empty, null otherwise
	 */
	public synchronized ByteBuffer getReadView() {
		if (size == 0) {
			return null;
		}
		// Only the part up to the end of storage is returned; wrapped data comes after consuming
		// this part.
		int end = readPos + size > capacity ? capacity : readPos + size;
		readOnlyView.limit(end);
		readOnlyView.position(readPos);
		return readOnlyView;
	}

	/**
	 * Wait data in buffer or timeout
	 * @param timeout - maximum time to wait in millis
	 * @return ByteBuffer if buffer contents are not empty, null otherwise
	 * @throws InterruptedException
	 */
	public ByteBuffer awaitData(long timeout) throws InterruptedException {
		// Reads size without the buffer's monitor, so the value may be stale.
		if (size > threshold) {
			return getReadView();
		} else {
			synchronized (lock) {
				// A notify sent before this wait starts is lost, so the call may wait the full
				// timeout and then return null.
				lock.wait(timeout);
			}
			return getReadView();
		}
	}

	/**
	 * Marks N first bytes of buffer as consumed allowing them to
	 * be overwritten by subsequent write method invocations.
	 * @param count how much bytes should be consumed, cannot be greater then buffer size
	 */
	public synchronized void consume(int count) {
        // No bounds check: a count above size makes size negative.
        readPos = (readPos + count) % capacity;
        size -= count;
    }

	/**
	 * Clears read position and and contents of buffer
	 */
	public synchronized void clear() {
		this.readPos = 0;
		this.size = 0;
		this.buffer.clear();
	}

	/**
	 * Replaces buffer contents with new data.
	 * @param data source data
	 * @param length amount of data to write starting from the very beginning, data size must not be greater then buffer size
	 */
	public synchronized void replace(byte[] data, int length) {
		// Runs under the same monitor, so no other write can slip in between clear and write.
		clear();
		write(data, length);
	}

	/**
	 * Copies bytes from data to buffer
	 * @param data source data
	 * @param length amount of data to write starting from the very beginning
	 * @return number of bytes in buffer after write or -1 if buffer has insufficient space left.
	 */
	public synchronized long write(byte[] data, int length) {
		// Readers are woken only when size is already over the threshold before this write, not by
		// the write that crosses it.
		if (size > threshold) {
			synchronized (lock) {
				lock.notify();
			}
		}
		// All-or-nothing: a partial write never happens and -1 leaves the contents unchanged.
		if (length > capacity - size) {
			return -1;
		}
		int writePos = (readPos + size) % capacity;
		// Splits a write that wraps: e.g. capacity 10, writePos 8, length 5 puts 2 bytes at the
		// end and 3 at index 0.
		boolean overflow = writePos + length > capacity;
		if (overflow) {
			buffer.limit(capacity);
			buffer.position(writePos);
			buffer.put(data, 0, capacity - writePos);
			buffer.position(0);
			buffer.put(data, capacity - writePos, length - (capacity - writePos));
		} else {
			buffer.limit(writePos + length);
			buffer.position(writePos);
			buffer.put(data, 0, length);
		}
		size += length;
		return size;
	}

}
