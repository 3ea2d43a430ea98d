/*
 * Media kind of a track; APPLICATION is treated apart from audio and video.
 */
package com.norvanix.sfu.session;

public enum MediaType {
  AUDIO, VIDEO, APPLICATION;
}
