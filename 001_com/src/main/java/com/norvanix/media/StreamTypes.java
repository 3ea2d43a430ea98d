/*
 * String constants naming each stream type; every value is the lowercase tag shown.
 */
package com.norvanix.media;

public class StreamTypes {

	public static final String PUBLISH = "publish";
	public static final String PLAY = "play";
	public static final String PULL = "pull";
	public static final String PUSH = "push";
	public static final String PCAP = "pcap";
	public static final String MIXER = "mixer";
	public static final String TRANSCODER = "transcoder";
	public static final String SFU_RELAY = "sfu-relay";
	
}
