/*
 * Media type names matched against each SDP media line; audio and video sections get their codecs
 * parsed.
 */
package com.norvanix.media.sdp;

public interface MediaTypes {

    public final static String AUDIO = "audio";
    public final static String VIDEO = "video";

}
