package app.util;

/**
 * A base class for a data buffer to aid in organizing some of the more common
 * elements of buffer classes in Java.
 */
public abstract class BaseBuffer
{

	/**
	 * Fixed at construction; limit and position must stay within 0 to capacity.
	 */
	final int	capacity;

	int			limit;

	int			position;

	// the mark argument is not stored
	BaseBuffer(int cap, int lim, int pos, int mark) {
		capacity = cap;
		limit = lim;
		position = pos;
	}

	/**
	 * Returns the capacity of this buffer.
	 * 
	 * @return The capacity of this buffer
	 */
	public final int getCapacity() {
		return capacity;
	}


	public final BaseBuffer clear() {
		limit = capacity;
		position = 0;
		return this;
	}


	/**
	 * Sets limit to position so that what was just written can be read back from index 0.
	 */
	public final BaseBuffer flip() {
		limit = position;
		position = 0;
		return this;
	}


	public final boolean hasRemaining() {
		return ((limit - position) > 0);
	}

	/**
	 * Returns true if the buffer is off-heap
	 *
	 * @return True if off-heap.
	 */
	public boolean isDirect() {
		return false;
	}


	public final int getLimit() {
		return limit;
	}


	/**
	 * Position is pulled back to the new limit so that position never exceeds limit.
	 */
	public final BaseBuffer setLimit(int limit) {
		if ((limit < 0) || (limit > capacity)) {
			throw new IllegalArgumentException();
		}

		if (position > limit) {
			position = limit;
		}
		this.limit = limit;
		return this;
	}


	public final int getPosition() {
		return position;
	}

	/**
	 * Position may equal limit, which leaves nothing remaining.
	 */
	public final BaseBuffer setPosition(int position) {
		if ((position < 0) || (position > limit)) {
			throw new IllegalArgumentException();
		}
		this.position = position;
		return this;
	}

	/**
	 * Returns the number of elements between the current position and the limit.
	 *
	 * @return The number of elements remaining in this buffer
	 */
	public final int remaining() {
		return (limit - position);
	}


	public final BaseBuffer rewind() {
		position = 0;
		return this;
	}
}
