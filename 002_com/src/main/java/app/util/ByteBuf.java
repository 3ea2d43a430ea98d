/*
 * Reads and writes bytes and primitive numbers in one byte array, using the position, limit and
 * capacity kept by BaseBuffer. Each relative method advances position by the value's width and
 * then calls the absolute method at the old index. Absolute methods touch only the array.
 * Multi-byte values follow the order field, which is big-endian unless setOrder changes it. No
 * method checks position against the limit, so an overrun surfaces only as an
 * ArrayIndexOutOfBoundsException from the array.
 */
package app.util;

/**
 * A wrapper class for a byte array with buffer-style read and write operations.
 */
public final class ByteBuf extends BaseBuffer
{

	private Endian			order	= Endian.BIG_ENDIAN;
	private final byte[]	bytes;


	/**
	 * Capacity and limit both start at the array length and position at zero. The array is kept as
	 * given, not copied, so outside writes to it show through.
	 */
	private ByteBuf(byte[] b) {
		super(b.length, b.length, 0, -1);
		bytes = b;
	}


	public static ByteBuf allocate(int capacity) {
		return ByteBuf.allocateNew(capacity);
	}


	public static ByteBuf allocateNew(int capacity) {
		byte[] alloc = new byte[capacity];
		return new ByteBuf(alloc);
	}


	/**
	 * Checks offset and length against the array, then wraps the whole array with position at
	 * offset and limit at offset plus length, while capacity stays the full array length. For
	 * example, a 10-byte array with offset 2 and length 5 gives position 2, limit 7 and capacity
	 * 10.
	 */
	public static final ByteBuf wrap(byte[] array, int offset, int length) {
		if ((offset < 0) || (offset > array.length)) {
			throw new IndexOutOfBoundsException("Offset is not valid.");
		}

		if ((length < 0) || (length > (array.length - offset))) {
			throw new IndexOutOfBoundsException("Length is not valid.");
		}

		ByteBuf bb = new ByteBuf(array);
		bb.setPosition(offset);
		bb.setLimit(offset + length);

		return bb;
	}


	public static final ByteBuf wrap(byte[] array) {
		return new ByteBuf(array);
	}

	/**
	 * Relative bulk get: fills pos bytes of b starting at index len.
	 */
	public ByteBuf getBytes(byte[] b, int len, int pos) {
		// Here len is the first index written in b and pos is the number of bytes read from the
		// current position.
		for (int index = len; index < (len + pos); index++) {
			b[index] = get();
		}
		return this;
	}


	public ByteBuf getBytes(byte[] b) {
		return getBytes(b, 0, b.length);
	}


	public ByteBuf copyRemaining(ByteBuf source) {
		if (source.remaining() > 0) {
			// Drains source from its position to its limit through a temporary array, advancing
			// both buffers' positions by the same count.
			byte[] temp = new byte[source.remaining()];
			source.getBytes(temp);
			putBytes(temp);
		}
		return this;
	}


	public ByteBuf putBytes(byte[] b, int len, int pos) {
		for (int index = len; index < (len + pos); index++) {
			put(b[index]);
		}
		return this;
	}


	public final ByteBuf putBytes(byte[] b) {
		return putBytes(b, 0, b.length);
	}


	public final boolean hasArray() {
		return true;
	}


	public final byte[] getBytes() {
		return bytes;
	}


	public final int getIndex() {
		return position;
	}


	public final Endian getOrder() {
		return order;
	}


	public final ByteBuf setOrder(Endian order) {
		this.order = order;
		return this;
	}

	/**
	 * Relative get.
	 */
	public byte get() {
		return bytes[position++];
	}


	public ByteBuf put(byte b) {
		bytes[position++] = b;
		return this;
	}

	/**
	 * Absolute get.
	 */
	public byte get(int idx) {
		return bytes[idx];
	}


	public ByteBuf put(int idx, byte b) {
		bytes[idx] = b;
		return this;
	}


	public boolean isReadOnly() {
		return false;
	}


	public char getChar() {
		// Position moves ahead by two first, and the old value is the read index, so at position 4
		// this reads indices 4 and 5 and leaves position at 6.
		return getChar((position += 2) - 2);
	}


	public ByteBuf putChar(char c) {
		putChar((position += 2) - 2, c);
		return this;
	}


	public char getChar(int idx) {
		return (char) getShort(idx);
	}


	public ByteBuf putChar(int idx, char c) {
		return putShort(idx, (short) c);
	}


	public short getShort() {
		return getShort((position += 2) - 2);
	}


	public ByteBuf putShort(short s) {
		return putShort((position += 2) - 2, s);
	}


	public short getShort(int idx) {
		if (order == Endian.LITTLE_ENDIAN) {
			// Little-endian puts the low byte first, masked so sign extension cannot spill into
			// the high byte; bytes 0x34, 0x12 give 0x1234.
			return (short) ((bytes[idx] & 0xFF) + (bytes[++idx] << 8));
		} else {
			return (short) ((bytes[idx] << 8) + (bytes[++idx] & 0xFF));
		}
	}


	public ByteBuf putShort(int idx, short s) {
		if (order == Endian.LITTLE_ENDIAN) {
			bytes[idx] = (byte) (s);
			bytes[++idx] = (byte) (s >> 8);
		} else {
			bytes[idx] = (byte) (s >> 8);
			bytes[++idx] = (byte) (s);
		}
		return this;
	}


	public int getInt() {
		return getInt((position += 4) - 4);
	}


	public ByteBuf putInt(int d) {
		return putInt((position += 4) - 4, d);
	}


	public int getInt(int idx) {
		if (order == Endian.LITTLE_ENDIAN) {
			return (bytes[idx] & 0xFF)
				+ ((bytes[++idx] & 0xFF) << 8)
				+ ((bytes[++idx] & 0xFF) << 16)
				+ ((bytes[++idx] & 0xFF) << 24);
		} else {
			// The top byte needs no mask, because shifting left by 24 pushes out its
			// sign-extension bits.
			return (bytes[idx] << 24)
				+ ((bytes[++idx] & 0xFF) << 16)
				+ ((bytes[++idx] & 0xFF) << 8)
				+ ((bytes[++idx] & 0xFF));
		}
	}


	public ByteBuf putInt(int idx, int d) {
		if (order == Endian.LITTLE_ENDIAN) {
			bytes[idx] = (byte) (d);
			bytes[++idx] = (byte) (d >> 8);
			bytes[++idx] = (byte) (d >> 16);
			bytes[++idx] = (byte) (d >> 24);
		} else {
			bytes[idx] = (byte) (d >> 24);
			bytes[++idx] = (byte) (d >> 16);
			bytes[++idx] = (byte) (d >> 8);
			bytes[++idx] = (byte) (d);
		}

		return this;
	}


	public long getLong() {
		return getLong((position += 8) - 8);
	}


	public ByteBuf putLong(long l) {
		return putLong((position += 8) - 8, l);
	}


	public long getLong(int idx) {
		if (order == Endian.LITTLE_ENDIAN) {
			return (bytes[idx] & 0xFFL)
				+ ((bytes[++idx] & 0xFFL) << 8)
				+ ((bytes[++idx] & 0xFFL) << 16)
				+ ((bytes[++idx] & 0xFFL) << 24)
				+ ((bytes[++idx] & 0xFFL) << 32)
				+ ((bytes[++idx] & 0xFFL) << 40)
				+ ((bytes[++idx] & 0xFFL) << 48)
				+ ((bytes[++idx] & 0xFFL) << 56);
		} else {
			// The first byte is cast to long before the 56-bit shift so its bits reach the top,
			// and the masks on the later bytes keep sign extension out of the higher bytes.
			return ((long) bytes[idx] << 56)
				+ ((bytes[++idx] & 0xFFL) << 48)
				+ ((bytes[++idx] & 0xFFL) << 40)
				+ ((bytes[++idx] & 0xFFL) << 32)
				+ ((bytes[++idx] & 0xFFL) << 24)
				+ ((bytes[++idx] & 0xFF) << 16)
				+ ((bytes[++idx] & 0xFF) << 8)
				+ ((bytes[++idx] & 0xFFL));
		}
	}


	public ByteBuf putLong(int idx, long l) {

		if (order == Endian.LITTLE_ENDIAN) {
			bytes[idx] = (byte) (l);
			bytes[++idx] = (byte) (l >> 8);
			bytes[++idx] = (byte) (l >> 16);
			bytes[++idx] = (byte) (l >> 24);
			bytes[++idx] = (byte) (l >> 32);
			bytes[++idx] = (byte) (l >> 40);
			bytes[++idx] = (byte) (l >> 48);
			bytes[++idx] = (byte) (l >> 56);
		} else {
			bytes[idx] = (byte) (l >> 56);
			bytes[++idx] = (byte) (l >> 48);
			bytes[++idx] = (byte) (l >> 40);
			bytes[++idx] = (byte) (l >> 32);
			bytes[++idx] = (byte) (l >> 24);
			bytes[++idx] = (byte) (l >> 16);
			bytes[++idx] = (byte) (l >> 8);
			bytes[++idx] = (byte) (l);
		}
		return this;
	}


	public float getFloat() {
		return getFloat((position += 4) - 4);
	}


	public ByteBuf putFloat(float f) {
		return putFloat((position += 4) - 4, f);
	}


	public float getFloat(int idx) {
		// Goes through getInt, so floats honor the same byte order as ints.
		return Float.intBitsToFloat(getInt(idx));
	}


	public ByteBuf putFloat(int idx, float f) {
		return putInt(idx, Float.floatToIntBits(f));
	}


	public double getDouble() {
		return getDouble((position += 8) - 8);
	}


	public ByteBuf putDouble(double d) {
		return putDouble((position += 8) - 8, d);
	}


	public double getDouble(int idx) {
		return Double.longBitsToDouble(getLong(idx));
	}


	public ByteBuf putDouble(int idx, double d) {
		// Double.doubleToLongBits collapses every NaN to one canonical bit pattern before the long
		// is written.
		return putLong(idx, Double.doubleToLongBits(d));
	}
}
