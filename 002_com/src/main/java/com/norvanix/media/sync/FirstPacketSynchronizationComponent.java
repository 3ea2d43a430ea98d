/*
 * Synchronization component that needs no sender report. Its first packet sets the base RTP
 * timestamp and forces a sync point at the current time counted from 1900. From then on that
 * packet and every later one get a converted timestamp rather than -1.
 */
package com.norvanix.media.sync;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.flightrecorder.IFlightRecorder;

import org.slf4j.Logger;

/**
 * Forced sync on first packet
 */
public class FirstPacketSynchronizationComponent extends SynchronizationComponent {

    public FirstPacketSynchronizationComponent(String componentId, Logger log, IFlightRecorder recorder) {
        super(componentId, log, recorder, null);
    }

    @Override
    public synchronized void applyTimestamp(RtpPacket packet) {
        if (baseTimestamp == -1) {
            baseTimestamp = packet.getRtpTimestamp();
            forceSynchronization(System.currentTimeMillis() + SessionSynchronizer.NTP_TO_UNIX_MS);
        }
        long timestamp = convertTimestamp(packet.getRtpTimestamp());
        packet.setSyncTimestamp(timestamp);
    }
}
