package com.norvanix.rtcp;

/**
 * RTCP event callback
 */
public interface TimerListener {

    /**
     * New RTCP event has occurred
     * @param key event value
     */
    void onEvent(int key);


    /**
     * RTCP timer has reached next tick
     */
    void onTick();
}
