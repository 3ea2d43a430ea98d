/*
 * Frame progress states; the buffers treat complete and decodable alike.
 */
package com.norvanix.media.frame.timing;

public enum  FrameState {
    empty,
    incomplete,
    complete,
    decodable
}
