/*
 * Recorder output formats, with the header size in bytes reserved at the start of WAV files.
 */
package com.norvanix.media.rtp.recorder;

public enum RecordFormat {
	WAV, UNKNOWN;

	public static int WAV_HEADER_SIZE = 44;
}
