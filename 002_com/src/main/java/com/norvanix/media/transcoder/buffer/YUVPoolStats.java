/*
 * Plain record of one pool's frame size and leased and allocated counts.
 */
package com.norvanix.media.transcoder.buffer;

public class YUVPoolStats {
    public int width;
    public int height;
    public int leased;
    public int allocated;
}
