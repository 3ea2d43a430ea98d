/*
 * Passes outgoing messages to the session until a burst limit is reached, then diverts further
 * messages to the session's drop list until reset. The limit applies only when the stream state is
 * not on. Every send also activates or restarts an inner flush timer. For a partial stream, tick
 * lets that timer flush the flow writer's channel whenever a window expires.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.message.InSessionRequest;
import com.norvanix.server.rtmfp.message.RequestList;
import com.norvanix.server.rtmfp.message.RequestNormal;
import com.norvanix.server.rtmfp.message.RequestSpecial;
import com.norvanix.server.rtmfp.streams.TriState;
import com.norvanix.server.rtmfp.util.Clock;
import com.google.common.base.Strings;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BurstAvoidanceWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger("send.BurstAvoidanceController");

    /**
     * Counts messages passed to the connection since the last reset; dropped messages do not add
     * to it.
     */
    private volatile int packetCount = 0;
    private Session connection;
    private FlowWriter flowWriter;
    private TriState streamState;
    private FlushTimer throttle;
    /**
     * This default is replaced by BURST_AVOIDANCE_COUNT when that setting is non-empty; a
     * non-numeric value makes Integer.valueOf throw from the constructor.
     */
    private int burstCount = 6;

    public BurstAvoidanceWriter(Session connection, FlowWriter flowWriter, TriState state) {
        this.connection = connection;
        this.flowWriter = flowWriter;
        // The session's state object serves as the clock for the flush timer.
        this.throttle = new FlushTimer(connection.getState());
        this.streamState = state;
        String burstCountStr = Settings.BURST_AVOIDANCE_COUNT.getValue();
        if(!Strings.isNullOrEmpty(burstCountStr)) {
            burstCount = Integer.valueOf(burstCountStr);
        }
    }

    public boolean send(InSessionRequest m) {
        throttle.update(true);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Packet count - " + packetCount);
        }
        // With the default limit of 6, sends at counts 0 to 6 go through, so seven messages pass;
        // the eighth sees 7 > 6 and is dropped until reset sets the count back to zero. No
        // assignment outside the constructor changes streamState, so a writer built with on never
        // drops.
        if (packetCount > burstCount && streamState != TriState.on) {
            // A dropped message goes to the drop list instead of the connection, and the method
            // returns before packetCount is incremented.
            flowWriter.getSession().getDropList().add(m);
            if (LOGGER.isDebugEnabled()) {
                // The space-separated sequence numbers are collected only for the debug line.
                String throttleSn = "";
                if(m instanceof RequestList){
                    RequestList requestList = (RequestList) m;
                    Collection<InSessionRequest> messages = requestList.getMessages();
                    for (InSessionRequest message : messages) {
                        if (message instanceof RequestNormal || message instanceof RequestSpecial) {
                            throttleSn += ((RequestSpecial) message).getSequenceNumber() + " ";
                        }
                    }
                }
                if(m instanceof RequestNormal){
                    throttleSn += ((RequestSpecial) m).getSequenceNumber() + " ";
                }
                LOGGER.debug("DROP: flowWriter id:" + flowWriter.getFlowWriterId() + " SN: " + throttleSn);
            }

            return false;
        } else {
            connection.send(m);
        }
        packetCount++;
        return true;
    }

    /**
     * update(false) always takes the restart-window branch, so reset never activates the timer; it
     * only restarts the window and clears the burst count.
     */
    public void reset() {
        throttle.update(false);
        packetCount = 0;
    }

    /**
     * The flush timer advances only for a partial stream; in any other state no flush happens
     * here.
     */
    public void tick() {
        if (streamState == TriState.partial) {
            throttle.tick();
        }
    }


    /**
     * Flush timer driven by sends: once activated, each tick that finds the window expired flushes
     * the flow writer's channel and opens a new window.
     */
    private class FlushTimer {

        private final com.norvanix.util.Throttle counter = new com.norvanix.util.Throttle();
        private boolean active = false;
        private Clock source;
        private int interval;

        public FlushTimer(Clock source) {
            this.source = source;
            this.interval = source.now();
        }

        public void start() {
            if (active) {
                return;
            }
            resetWindow();
            active = true;
        }

        public void stop() {
            active = false;
        }

        /**
         * Activates the timer when it is idle, otherwise restarts its window
         */
        public void update(Boolean tensorOvf) {
            // Passing false, or passing true while already active, only restarts the window; a
            // null argument would fail when it is unboxed.
            if (tensorOvf && !active) {
                start();
            } else {
                resetWindow();
            }
        }

        /**
         * The counter restart and the interval reload happen together under the counter's lock.
         */
        private void resetWindow() {
            synchronized (counter) {
                counter.update();
                interval = source.now();
            }
        }

        public void tick() {
            if (!active) {
                return;
            }
            if (counter.isExpired(interval)) {
                flowWriter.flushFlowChannel();
                resetWindow();
            }
        }


    }
}
