package com.norvanix.media.file;

import java.nio.ByteBuffer;

/**
 * Write side of a seekable stream; both write methods report an I/O failure by returning 0 rather
 * than throwing.
 */
public interface SeekableWriter extends SeekableStream  
{
	/**
	 * Writes the specified byte to this file. The write starts at the current file pointer
	 * @return 1 if the byte was written, or 0 if an I/O error occurs
	 */
	public int write(byte b);
	/**
	 * Writes the specified byte buffer to this file. The write starts at the current file pointer
	 * @return the number of bytes written, or 0 if an I/O error occurs
	 */
	public int write(ByteBuffer buf);
}
