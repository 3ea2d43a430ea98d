/*
 * Enumerates four decoder backend constants, UNKNOW among them.
 */
package com.norvanix.media.transcoder.ffmpeg;

public enum DecoderBackend {

    UNKNOW,
    FFMPEG,
    OPENH264,
    CUDA;

}
