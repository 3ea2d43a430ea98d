/*
 * Hands out the samples of one MP4 track in order while tracking elapsed milliseconds and the
 * current edit-list entry. Elapsed time grows by each sample's duration in the track timescale and
 * by each empty edit (media time -1) that is skipped. Media times of real edits form boundaries.
 * When the running position in timescale units equals the current boundary, nextPacket moves to
 * the next edit and raises a ready flag. takeReady returns that flag once and clears it.
 * addPackets restarts all counters.
 */
package com.norvanix.media.agent.queue;

import com.norvanix.media.mp4.container.Mp4TrackEdit;
import com.norvanix.media.mp4.container.Mp4TrackSample;
import com.norvanix.media.mp4.container.Mp4Track;
import com.norvanix.media.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Очередь пакетов, находящихся в media трэке
 */
public class SampleQueue {

  private int sampleIndex;
  private double elapsed;

  private final Mp4Track source;

  /**
   * Indexed by sampleIndex, which returns to 0 on each addPackets while this array stays as read
   * at construction.
   */
  private final long [] sampleDurations;
  private final List<Mp4TrackSample> packets;

  private final long timescale;

  private int position;
  private int boundary;

  private final List<Integer> boundaries;
  private List<Mp4TrackEdit> samples;
  private Mp4TrackEdit currentSample;
  private volatile boolean ready;

  public SampleQueue(Mp4Track source) {
    sampleIndex = 0;
    elapsed = 0;

    this.source = source;

    this.sampleDurations = source.getSampleDurations();
    this.packets = source.getSamples();

    this.timescale = source.getTimescale2();

    position = 0;
    boundary = 0;

    boundaries = new ArrayList<>();

    addPackets(null);
  }

  public synchronized void addPackets(List<Mp4TrackSample> packets) {
    if (packets != null) {
      this.packets.addAll(packets);
    }

    // Every counter returns to zero and the edits are read again from the track, so timing after a
    // refill starts from the first edit.
    boundaries.clear();
    ready = false;
    sampleIndex = 0;
    elapsed = 0;
    position = 0;

    samples = source.getEdits();
    buildBoundaries();
    currentSample = null;
    if (samples != null && !samples.isEmpty()) {
      advanceSample();
    }
  }

  private void buildBoundaries() {
    boundary = 0;

    for (Mp4TrackEdit entry : samples) {
      // Example: edits [delay, media 0, media 9000] give boundaries [9000]. Building the queue
      // skips the delay, makes the media-0 edit current and sets boundary 9000. The next edit
      // starts once position reaches exactly 9000.
      if (entry.getMediaTime() == -1 || entry.getMediaTime() == 0) {
        // just delay entry, skip it
        continue;
      }

      boundaries.add((int) entry.getMediaTime());
    }
  }

  public synchronized boolean hasPackets() {
    return !packets.isEmpty();
  }

  public boolean checkBoundary() {
    // position must land exactly on the boundary; a sample that steps past it does not trigger the
    // move.
    if (position == boundary) {
      advanceSample();
      return true;
    }
    return false;
  }

  private void advanceSample() {
    boolean skipDelay = true;

    while (skipDelay) {
      if (samples.isEmpty()) {
        return;
      }

      currentSample = samples.remove(0);
      if (currentSample.getMediaTime() == -1) {
        // The segment duration is scaled by 1000 and added to elapsed milliseconds, so leading
        // silence shifts every later sample time.
        elapsed += currentSample.getSegmentDuration() * 1000;
      } else {
        if (!boundaries.isEmpty()) {
          boundary = boundaries.remove(0);
        }

        skipDelay = false;
      }
    }

    // This is reached only when an edit with media was found; running out of edits returns without
    // raising the flag.
    ready = true;
  }

  public synchronized Mp4TrackSample nextPacket() {
    checkBoundary();

    // Callers check hasPackets before calling this.
    Mp4TrackSample packet = packets.remove(0);

    position += sampleDurations[sampleIndex];

    // Durations convert with the track timescale; 1024 at 44100 is about 23.22 ms. elapsed is a
    // double so fractions add up, and callers floor it.
    double delta = TimeUtils.toMillisExact(sampleDurations[sampleIndex], timescale);

    sampleIndex++;
    elapsed += delta;

    return packet;
  }

  public synchronized Mp4Track getSource() {
    return source;
  }

  public synchronized double getElapsed() {
    return elapsed;
  }

  public Mp4TrackEdit getCurrentSample() {
    return currentSample;
  }

  /**
   * Read-and-clear, so only the first caller after an edit change sees true.
   */
  public boolean takeReady() {
    boolean ret = ready;
    ready = false;
    return ret;
  }
}
