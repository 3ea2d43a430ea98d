/*
 * Kinds of track an Mp4Track reports through getType.
 */
package com.norvanix.media.mp4.container;

public enum MediaType {
    AUDIO, VIDEO
}
