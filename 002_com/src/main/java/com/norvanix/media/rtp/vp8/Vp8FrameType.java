/*
 * Classes returned by Vp8HeaderParser, where FRAME_CHUNK means a packet that does not start a
 * frame.
 */
package com.norvanix.media.rtp.vp8;

public enum Vp8FrameType {
	KEY_FRAME, INTERFRAME, FRAME_CHUNK;
}
