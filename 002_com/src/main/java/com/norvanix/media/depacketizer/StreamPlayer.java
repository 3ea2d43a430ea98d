/*
 * Implemented by objects that push their frames into a given video session.
 */
package com.norvanix.media.depacketizer;

import com.norvanix.media.session.VideoSession;

public interface StreamPlayer {

    void playStream(VideoSession videoSession);

}
