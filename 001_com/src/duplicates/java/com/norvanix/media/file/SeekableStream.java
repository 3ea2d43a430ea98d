package com.norvanix.media.file;

/**
 * Position-aware byte stream whose position() and length() report an I/O failure as -1 instead of
 * throwing, so callers must check for negative results.
 */
public interface SeekableStream 
{
	/**
     * Returns the current offset in this file, or -1 if an I/O error occurs
     */
	public long position();
	
	/**
     * Returns the length of this file, or -1 if an I/O error occurs
     */
	public long length();

	/**
     * Checks if current file support seek operations
     */
	public boolean isSeekable();
	
	/**
	 * Sets the file-pointer offset, measured from the beginning of this file, at which the next read or write occurs. 
	 * The offset may be set beyond the end of the file. Note that seeking to a pointer greater than the length of the current file does not change the length 
	 * @return The current value of the setting of file pointer as measured from the beginning of the file, in bytes, or -1 if an I/O error occurs
	 */
	public long seek(long pos);
}
