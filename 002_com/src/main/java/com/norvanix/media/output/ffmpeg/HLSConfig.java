/*
 * Holds three HLS integer settings, each zero until set, with setters but no getters.
 */
package com.norvanix.media.output.ffmpeg;

public class HLSConfig {

    private int hls_time = 0;
    private int hls_wrap = 0;
    private int hls_list_size = 0;

    public void setTime(int v) {
        hls_time = v;
    }

    public void setWrap(int v) {
        hls_wrap = v;
    }

    public void setListSize(int v) {
        hls_list_size = v;
    }

}
