package com.norvanix.media.file;

import java.nio.ByteBuffer;

/**
 * <p>Represents an <code>SeekableStream</code> capable of reading data.</p>
 *
 */
public interface SeekableReader extends SeekableStream 
{
	/**
	 * Reads a single byte from this file. The read starts at the current file pointer
	 * @return The next byte from this stream or 0 if an I/O error occurs
	 */
	public byte readByte();
	/**
	 * Reads bytes, starting at the current file pointer, into the specified byte buffer. The file-pointer is advanced past the number of bytes read.
	 * @return the total number of bytes read into the buffer, -1 if the end of the stream has been reached, or 0 if an I/O error occurs
	 */
	public int read(ByteBuffer buf);
	/**
	 * Skips a given number of bytes in this stream.
	 * @param count number of bytes to skip.
	 */
	public long skip(long count);
}
