/*
 * Two transcoder modes, QUEUE and JNI, declared as plain constants.
 */
package com.norvanix.media.transcoder.ffmpeg;

public enum TranscoderMode {
	QUEUE, JNI;
}
