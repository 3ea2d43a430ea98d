/*
 * Two media kinds; SynchronizationComponent picks one from its id.
 */
package com.norvanix.media.sync;

public enum MediaType {
    AUDIO, VIDEO
}
