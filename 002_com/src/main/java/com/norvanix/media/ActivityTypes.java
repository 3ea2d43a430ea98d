/*
 * String constants naming seven activity kinds: publish, play, pull, push, pcap, mixer and
 * transcoder.
 */
package com.norvanix.media;

public class ActivityTypes {
    public static final String PUBLISH = "publish";
    public static final String PLAY = "play";
    public static final String PULL = "pull";
    public static final String PUSH = "push";
    public static final String PCAP = "pcap";
    public static final String MIXER = "mixer";
    public static final String TRANSCODER = "transcoder";
}
