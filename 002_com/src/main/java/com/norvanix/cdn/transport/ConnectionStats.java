/*
 * Records send and ACK times for one Connection: messageSent adds a sequence number to the
 * in-flight set, and ackReceived removes it and derives round-trip times, with -1 meaning nothing
 * recorded yet.
 */
package com.norvanix.cdn.transport;

import com.norvanix.cdn.message.ACK;
import com.norvanix.cdn.message.CDNMessage;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks unacknowledged sequence numbers and round-trip times for one connection. Updates are
 * synchronised.
 */
public class ConnectionStats implements IConnectionStats {
  /**
   * Cap on the in-flight set; reaching it clears the whole set rather than dropping single
   * entries, e.g. a send at 1000 entries leaves just that one.
   */
  private final static int MAX_INFLIGHT_SIZE = 1000;
  private Set<Integer> inFlightSeq = new HashSet<Integer>();
  private int lastRtt;
  private int lastSn;
  private long lastMessageSentMs;
  private long lastACKReceivedMs;
  private int maxRtt;

  public ConnectionStats() {
    this.lastRtt = -1;
    this.lastSn = -1;
    this.lastMessageSentMs = -1;
    this.lastACKReceivedMs = -1;
    this.maxRtt = lastRtt;
  }

  protected synchronized void reset() {
    this.lastRtt = -1;
    this.lastSn = -1;
    this.lastMessageSentMs = -1;
    this.lastACKReceivedMs = -1;
    this.maxRtt = lastRtt;
    inFlightSeq.clear();
  }

  protected synchronized void messageSent(CDNMessage cdnMessage) {
    lastMessageSentMs = System.currentTimeMillis();
    lastSn = cdnMessage.getCtx().getSeq();

    if (inFlightSeq.size() >= MAX_INFLIGHT_SIZE) {
      inFlightSeq.clear();
    }

    inFlightSeq.add(cdnMessage.getCtx().getSeq());
  }

  protected synchronized void ackReceived(ACK ack) {
    lastACKReceivedMs = System.currentTimeMillis();
    // Compares the low 24 bits of the clock with the timestamp in the ACK's Context, e.g. 1250 now
    // against 1000 gives 250.
    lastRtt = (int) ((System.currentTimeMillis() & 0xFFFFFF) - ack.getCtx().getTs());
    maxRtt = Math.max(lastRtt, maxRtt);
    // ACKs for unknown or already cleared sequence numbers change nothing here.
    inFlightSeq.remove(ack.getCtx().getSeq());
  }

  @Override
  public synchronized int getInFlightSize() {
    return inFlightSeq.size();
  }

  @Override
  public int getLastRtt() {
    return lastRtt;
  }

  @Override
  public int getLastSn() {
    return lastSn;
  }

  @Override
  public long getLastMessageSentMs() {
    return lastMessageSentMs;
  }

  @Override
  public long getLastACKReceivedMs() {
    return lastACKReceivedMs;
  }

  @Override
  public int getMaxRtt() {
    return maxRtt;
  }
}
