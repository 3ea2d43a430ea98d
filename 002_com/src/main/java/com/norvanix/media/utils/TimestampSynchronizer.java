/*
 * Rebases audio and video timestamps to a shared zero. The first timestamp from either stream sets
 * the origin, and a stream that starts later gets an offset so its first output equals lastDelta,
 * the latest output of either stream. Both methods are synchronized because they share this state.
 * When audio output differs from the last video output by more than 100, the audio offset is
 * shifted by that difference on the second such check that passes resetGuard's 150L throttle.
 */
package com.norvanix.media.utils;

import com.norvanix.util.Throttle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A facility for syncing audio and video timestamps
 */
public class TimestampSynchronizer {

  private static final Logger LOG = LoggerFactory.getLogger("SecondsFromRTPSynch");

  private int audioOffset = -1;
  private int videoOffset = -1;
  private int firstTimestamp = -1;
  /**
   * Latest output of either stream; a late-starting stream aligns its first output to it.
   */
  private int lastDelta = -1;
  private int lastAudioOutput = -1;
  private int lastVideoOutput = -1;
  private Throttle resetGuard = new Throttle();
  private int jumpCount = 0;


  private int storeDelta(int timestamp, int offset) {
    lastDelta = timestamp - offset;
    return lastDelta;
  }

  /**
   * Synchronizes audio timestamp
   *
   * @param timestamp       Audio timestamp
   * @return                Converted timestamp
   */
  public synchronized int synchronizeAudio(int timestamp) {
    if (firstTimestamp == -1) {
      firstTimestamp = timestamp;
    }
    if (audioOffset == -1) {
      if (videoOffset == -1) {
        audioOffset = timestamp - firstTimestamp;
      } else {
        // Example: video's last output is 500, so an audio timestamp of 8000 gives audioOffset
        // 7500, and this audio output is also 500.
        audioOffset = timestamp - lastDelta;
      }
    }
    lastAudioOutput = storeDelta(timestamp, audioOffset);
    if (lastAudioOutput != -1) {
      int delta = 0;
      if (lastVideoOutput != -1) {
        delta = lastAudioOutput - lastVideoOutput;
      }
      if (Math.abs(delta) > 100) {
        if (resetGuard.isExpired(150L)) {
          resetGuard.update();
          // correct the audio offset only after repeated jumps
          jumpCount++;
          if (jumpCount > 1) {
            // Example: audio output 1300 against video 1000 gives delta 300, and the larger offset
            // lowers later audio outputs by 300.
            audioOffset += delta;
            jumpCount = 0;
          }
        }
      } else {
        jumpCount = 0;
      }
    }

    return lastAudioOutput;

  }

  /**
   * Synchronizes video timestamp
   *
   * @param timestamp       Video timestamp
   * @return                Converted timestamp
   */
  public synchronized int synchronizeVideo(int timestamp) {
    if (firstTimestamp == -1) {
      firstTimestamp = timestamp;
    }
    if (videoOffset == -1) {
      if (audioOffset == -1) {
        videoOffset = timestamp - firstTimestamp;
      } else {
        videoOffset = timestamp - lastDelta;
      }
      resetGuard.update();
    }
    lastVideoOutput = storeDelta(timestamp, videoOffset);
    return lastVideoOutput;

  }
}
