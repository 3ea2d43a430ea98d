package app.util;

/**
 * An enumeration representing the byte ordering of numbers within byte arrays.
 */
public final class Endian
{
	/**
	 * The constants are compared by identity; no other instances are made.
	 */
	public static final Endian	BIG_ENDIAN		= new Endian();
	public static final Endian	LITTLE_ENDIAN	= new Endian();


	public static Endian parse() {
		throw new RuntimeException("method not supported");
	}

}
